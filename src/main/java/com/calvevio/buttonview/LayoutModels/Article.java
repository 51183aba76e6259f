/*
 * Loads a layout document into an article. The constructor stores a path and starts with empty
 * overlay and asset lists and paging on. startParse builds an XMLParser on that path, runs parse,
 * then copies the parsed size, paging flag, overlay list and three titles into this object. Until
 * startParse runs, the size is {0, 0} and the titles are null.
 */
package com.calvevio.buttonview.LayoutModels;

import com.calvevio.buttonview.Parser.XMLParser;

import java.util.ArrayList;
import java.util.List;

public class Article {
    private XMLParser _parser;
    private String _path;
    private int _readPosition;

    private List<Overlay> _overlays;
    private List<Asset> _assets;

    private Boolean _pagingEnabled;

    /**
     * Index 0 is the width and index 1 the height, as written by setInitWidth.
     */
    private float[] _size = new float[2] ;

    public String titleArticle;
    public String titleContent;
    public String titleDescription;

    public Article(String thePath){
        _path = thePath;
        _readPosition = 0;
        _overlays = new ArrayList<>();
        _assets  = new ArrayList<>();
        _pagingEnabled = true;
    }

    public XMLParser get_parser() {
        return _parser;
    }

    public String get_path() {
        return _path;
    }

    public int get_readPosition() {
        return _readPosition;
    }

    public List<Overlay> get_overlays() {
        return _overlays;
    }

    public List<Asset> get_assets() {
        return _assets;
    }

    public Boolean get_pagingEnabled() {
        return _pagingEnabled;
    }

    public float[] get_size() {
        return _size;
    }

    public void set_parser(XMLParser _parser) {
        this._parser = _parser;
    }

    public void set_path(String _path) {
        this._path = _path;
    }

    public void set_readPosition(int _readPosition) {
        this._readPosition = _readPosition;
    }

    public void set_overlays(List<Overlay> _overlays) {
        this._overlays = _overlays;
    }

    public void set_assets(List<Asset> _assets) {
        this._assets = _assets;
    }

    public void set_pagingEnabled(Boolean _pagingEnabled) {
        this._pagingEnabled = _pagingEnabled;
    }

    public void set_size(float[] _size) {
        this._size = _size;
    }


    /**
     * Sets the height and the paging flag as well as the width. It writes into the existing array
     * in place, so an array already handed out by get_size sees the new values.
     */
    public void setInitWidth(float width, float height, Boolean pagingEnabled) {
        this._size[0] = width;
        this._size[1] = height;
        this._pagingEnabled  = pagingEnabled;
    }
    public void startParse(){
        _parser = new XMLParser(_path);
        _parser.parse();
        setInitWidth(_parser.width, _parser.height, _parser.pagingEnabled);
        // Replaces the list rather than adding to it, so overlays placed in the list before
        // startParse are dropped. _assets is left untouched.
        _overlays = _parser.getParsedOverlays();
        // The titles come from static fields of XMLParser, not from the _parser instance.
        titleArticle = XMLParser.titleArticle;
        titleContent = XMLParser.titleContent;
        titleDescription = XMLParser.titleDescription;
    }
}

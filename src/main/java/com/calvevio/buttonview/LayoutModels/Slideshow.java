/*
 * Extends Overlay with a list of Integer entries and three flags: paging, horizontal and infinite.
 */
package com.calvevio.buttonview.LayoutModels;

import java.util.List;

public class Slideshow extends Overlay {
    /**
     * Holds Integers, not OverlayAsset objects, and is null until some caller assigns it.
     */
    public List<Integer> _overlayAssets;
    /**
     * These flags are null until set. Unlike Article, which turns paging on in its constructor,
     * nothing here gives _pagingEnabled a default.
     */
    private Boolean _pagingEnabled;
    private Boolean _isHorizontal;
    private Boolean _isInfinite;

    public Boolean get_pagingEnabled() {
        return _pagingEnabled;
    }

    public Boolean get_isHorizontal() {
        return _isHorizontal;
    }

    public Boolean get_isInfinite() {
        return _isInfinite;
    }

    public void set_pagingEnabled(Boolean _pagingEnabled) {
        this._pagingEnabled = _pagingEnabled;
    }

    public void set_isHorizontal(Boolean _isHorizontal) {
        this._isHorizontal = _isHorizontal;
    }

    public void set_isInfinite(Boolean _isInfinite) {
        this._isInfinite = _isInfinite;
    }
}

/*
 * Base class for the elements placed in a layout, holding an overlay id, a parent id, separate
 * bounds for portrait and landscape, a visibility flag and an alpha. Every element type in this
 * package except Asset extends it and adds its own fields.
 */
package com.calvevio.buttonview.LayoutModels;

public class Overlay {


    public int get_overlayID() {
        return _overlayID;
    }

    public int get_parentID() {
        return _parentID;
    }

    public float[] get_portraitBounds() {
        return _portraitBounds;
    }

    public float[] get_landscapeBounds() {
        return _landscapeBounds;
    }

    public Boolean get_visible() {
        return _visible;
    }

    public float get_alpha() {
        return _alpha;
    }

    public void set_overlayID(int overlayID) {
        this._overlayID = overlayID;
    }

    public void set_parentID(int parentID) {
        this._parentID = parentID;
    }

    public void set_portraitBounds(float[] portraitBounds) {
        this._portraitBounds = portraitBounds;
    }

    public void set_landscapeBounds(float[] landscapeBounds) {
        this._landscapeBounds = landscapeBounds;
    }

    public void set_visible(Boolean visible) {
        this._visible = visible;
    }

    public void set_alpha(float alpha) {
        this._alpha = alpha;
    }

    private int _overlayID;
    private int _parentID;


    /**
     * Each bounds array starts as four zeros. The getters return the array itself, so writing into
     * it changes this overlay. The setters store whatever array they are given, without checking
     * its length.
     */
    private float[] _portraitBounds = new float[4];
    private float[] _landscapeBounds = new float[4];


    /**
     * _visible is null until set_visible runs, and _alpha starts at 0.
     */
    private Boolean _visible;
    private float _alpha;
}

/*
 * Describes one asset by its URL, a two-element size, an AssetType and a landscape flag, each with
 * a plain getter and setter.
 */
package com.calvevio.buttonview.LayoutModels;

public class Asset {

    public Boolean get_isLandscape() {
        return _isLandscape;
    }

    public AssetType get_type() {
        return _type;
    }

    public float[] get_size() {
        return _size;
    }

    public String get_assetURL() {
        return _assetURL;
    }

    public void set_isLandscape(Boolean _isLandscape) {
        this._isLandscape = _isLandscape;
    }

    public void set_type(AssetType _type) {
        this._type = _type;
    }

    public void set_size(float[] _size) {
        this._size = _size;
    }

    public void set_assetURL(String _assetURL) {
        this._assetURL = _assetURL;
    }

    /**
     * _isLandscape and _type stay null until set, while the size starts as {0, 0} and the URL as
     * an empty string.
     */
    private Boolean _isLandscape;

    private AssetType _type;
    private float[] _size = new float[2];
    private String _assetURL = "";
}

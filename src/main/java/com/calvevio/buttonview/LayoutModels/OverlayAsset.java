/*
 * Carries the same URL, size and landscape fields as Asset, without the type, but as an Overlay
 * subclass, so it also has an id, a parent and bounds.
 */
package com.calvevio.buttonview.LayoutModels;

public class OverlayAsset extends Overlay {

    public Boolean get_isLandscape() {
        return _isLandscape;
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

    public void set_size(float[] _size) {
        this._size = _size;
    }

    public void set_assetURL(String _assetURL) {
        this._assetURL = _assetURL;
    }

    private Boolean _isLandscape;

    /**
     * The size starts as {0, 0} and the URL as an empty string, while _isLandscape stays null
     * until set.
     */
    private float[] _size = new float[2];
    private String _assetURL = "";
}

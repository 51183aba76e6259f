/*
 * Extends Overlay with a number of detail levels, an original image size and an image file
 * extension.
 */
package com.calvevio.buttonview.LayoutModels;

public class Zoom extends Overlay {


    public int get_levelsOfDetail() {
        return _levelsOfDetail;
    }

    public void set_levelsOfDetail(int levelsOfDetail) {
        this._levelsOfDetail = levelsOfDetail;
    }

    public float[] get_origImageSize() {
        return _origImageSize;
    }

    public void set_origImageSize(float[] origImageSize) {
        this._origImageSize = origImageSize;
    }

    public String get_imageExtension() {
        return _imageExtension;
    }

    public void set_imageExtension(String imageExtension) {
        this._imageExtension = imageExtension;
    }

    private int _levelsOfDetail;
    /**
     * Unlike the bounds arrays that Overlay allocates up front, this array is null until
     * set_origImageSize runs. The setter stores the caller's array itself.
     */
    private float[] _origImageSize;
    private String _imageExtension;
}

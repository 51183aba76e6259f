/*
 * Extends Overlay with an image URL and a scale-to-fit flag.
 */
package com.calvevio.buttonview.LayoutModels;

public class Scroll extends Overlay {

    public String get_imageURL() {
        return _imageURL;
    }

    public Boolean get_scaleToFit() {
        return _scaleToFit;
    }

    public void set_imageURL(String _imageURL) {
        this._imageURL = _imageURL;
    }

    public void set_scaleToFit(Boolean _scaleToFit) {
        this._scaleToFit = _scaleToFit;
    }

    /**
     * Unlike InWeb's primitive flag, this is a Boolean that starts as null.
     */
    private Boolean _scaleToFit;

    private String _imageURL;
}

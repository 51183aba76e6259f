/*
 * Extends Overlay with one image URL, which is null until set_url is called.
 */
package com.calvevio.buttonview.LayoutModels;

public class Image extends Overlay {

    public String get_url() {
        return _url;
    }

    public void set_url(String url) {
        this._url = url;
    }

    private String _url;
}

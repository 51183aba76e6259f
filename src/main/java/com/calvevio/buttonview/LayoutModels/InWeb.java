/*
 * Extends Overlay with a web URL and a scale-to-fit flag. The flag is a primitive boolean, so it
 * reads false, not null, before set_scaleToFit runs.
 */
package com.calvevio.buttonview.LayoutModels;

public class InWeb extends Overlay {

    public boolean is_scaleToFit() {
        return _scaleToFit;
    }

    public void set_scaleToFit(boolean _scaleToFit) {
        this._scaleToFit = _scaleToFit;
    }

    public String get_url() {
        return _url;
    }

    public void set_url(String _url) {
        this._url = _url;
    }

    private boolean _scaleToFit;
    private String _url;


}

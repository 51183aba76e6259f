/*
 * Extends Overlay with a latitude and a longitude stored as floats. Both are 0 until set, and a
 * float keeps only about seven significant digits.
 */
package com.calvevio.buttonview.LayoutModels;

public class InMap extends Overlay {

    public float get_latitude() {
        return _latitude;
    }

    public void set_latitude(float latitude) {
        this._latitude = latitude;
    }

    public float get_longitude() {
        return _longitude;
    }

    public void set_longitude(float longitude) {
        this._longitude = longitude;
    }

    private float _latitude;
    private float _longitude;
}

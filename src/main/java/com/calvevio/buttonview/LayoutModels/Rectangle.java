/*
 * Extends Overlay with a text string and red, green and blue float channels.
 */
package com.calvevio.buttonview.LayoutModels;

public class Rectangle extends Overlay{

    public String get_text() {
        return _text;
    }

    public float get_red() {
        return _red;
    }

    public float get_green() {
        return _green;
    }

    public float get_blue() {
        return _blue;
    }

    public void set_text(String _text) {
        this._text = _text;
    }

    public void set_red(float _red) {
        this._red = _red;
    }

    public void set_green(float _green) {
        this._green = _green;
    }

    public void set_blue(float _blue) {
        this._blue = _blue;
    }

    private String _text;
    /**
     * The channels start at 0. The setters keep any float they are given without clamping it.
     */
    private float _red;
    private float _green;
    private float _blue;


}

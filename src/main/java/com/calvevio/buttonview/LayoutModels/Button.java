/*
 * Extends Overlay with a ButtonAction, an int parameter, a URL and a list of target strings. It
 * also holds the string names of the actions.
 */
package com.calvevio.buttonview.LayoutModels;

import java.util.List;

public class Button extends Overlay{

    public ButtonAction get_action() {
        return _action;
    }

    public int get_parameter() {
        return _parameter;
    }

    public String get_URL() {
        return _URL;
    }

    public void set_action(ButtonAction _action) {
        this._action = _action;
    }

    public void set_parameter(int _parameter) {
        this._parameter = _parameter;
    }

    public void set_URL(String _URL) {
        this._URL = _URL;
    }

    private ButtonAction _action;
    private int _parameter;
    private String _URL;

    /**
     * Targets are strings here, unlike the Integer ids in Animation. The list is null until some
     * caller assigns it.
     */
    public List<String> _targets;

    /**
     * These names are visible only within this package.
     */
    static String kButtonAction_NextSlide = "nextSlide";
    static String kButtonAction_PlayVideo = "playVideo";
    static String kButtonAction_Toggle = "toggle";
    static String kButtonAction_Flip = "flip";
    static String kButtonAction_Radio = "radio";
    static String kButtonAction_LinkApp = "linkApp";
    static String kButtonAction_LinkPage = "linkPage";
    static String kButtonAction_LinkWeb = "linkWeb";

}

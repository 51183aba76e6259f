/*
 * Extends Overlay with a video URL, a control style, a skin config string, an int autostart delay,
 * and flags for playing in context, autoplay, looping and starting full.
 */
package com.calvevio.buttonview.LayoutModels;

public class Video extends Overlay{

    public Boolean get_playInContext() {
        return _playInContext;
    }

    public Boolean get_shouldAutoplay() {
        return _shouldAutoplay;
    }

    public Boolean get_playInLoop() {
        return _playInLoop;
    }

    public String get_videoURL() {
        return _videoURL;
    }

    public String get_controlStyle() {
        return _controlStyle;
    }

    public int get_autostartDelay() {
        return _autostartDelay;
    }

    public String get_skinConfig() {
        return _skinConfig;
    }

    public void set_playInContext(Boolean _playInContext) {
        this._playInContext = _playInContext;
    }

    public void set_shouldAutoplay(Boolean _shouldAutoplay) {
        this._shouldAutoplay = _shouldAutoplay;
    }

    public void set_playInLoop(Boolean _playInLoop) {
        this._playInLoop = _playInLoop;
    }

    public void set_videoURL(String _videoURL) {
        this._videoURL = _videoURL;
    }

    public void set_controlStyle(String _controlStyle) {
        this._controlStyle = _controlStyle;
    }

    public void set_autostartDelay(int _autostartDelay) {
        this._autostartDelay = _autostartDelay;
    }

    public void set_skinConfig(String _skinConfig) {
        this._skinConfig = _skinConfig;
    }

    public Boolean get_startFull() {
        return _startFull;
    }

    public void set_startFull(Boolean _startFull) {
        this._startFull = _startFull;
    }

    /**
     * The four Boolean flags, including _startFull, start null, so each must be set before it is
     * unboxed.
     */
    private Boolean _playInContext;
    private Boolean _shouldAutoplay;
    private Boolean _playInLoop;

    /**
     * The three strings start empty rather than null, so calling String methods on them is safe
     * even before their setters run.
     */
    private String _videoURL = "";
    private String _controlStyle = "";

    /**
     * Starts at 0 until set_autostartDelay runs.
     */
    private int _autostartDelay;
    private String _skinConfig = "";
    private Boolean _startFull;

}

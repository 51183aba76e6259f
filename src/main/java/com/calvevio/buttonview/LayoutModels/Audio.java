/*
 * Extends Overlay with an audio URL and flags for autoplay and looping.
 */
package com.calvevio.buttonview.LayoutModels;

public class Audio extends Overlay {

    public Boolean get_shouldAutoplay() {
        return _shouldAutoplay;
    }

    public Boolean get_playInLoop() {
        return _playInLoop;
    }

    public String get_audioURL() {
        return _audioURL;
    }

    public void set_shouldAutoplay(Boolean _shouldAutoplay) {
        this._shouldAutoplay = _shouldAutoplay;
    }

    public void set_playInLoop(Boolean _playInLoop) {
        this._playInLoop = _playInLoop;
    }

    public void set_audioURL(String _audioURL) {
        this._audioURL = _audioURL;
    }

    /**
     * These fields start null. Unboxing get_shouldAutoplay() or get_playInLoop() into a boolean
     * before the setters run throws NullPointerException.
     */
    private Boolean _shouldAutoplay;
    private Boolean _playInLoop;
    private String _audioURL;
}

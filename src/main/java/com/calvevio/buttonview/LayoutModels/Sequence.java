package com.calvevio.buttonview.LayoutModels;

import java.util.List;

/**
 * Extends Overlay with playback flags for autoplay, looping, reverse play, swipe to change and tap
 * to play, plus a float time and a list of target strings.
 */
public class Sequence  extends Overlay {

    public Boolean get_autoPlay() {
        return _autoPlay;
    }

    public void set_autoPlay(Boolean autoPlay) {
        this._autoPlay = autoPlay;
    }

    public Boolean get_loop() {
        return _loop;
    }

    public void set_loop(Boolean loop) {
        this._loop = loop;
    }

    public Boolean get_playReverse() {
        return _playReverse;
    }

    public void set_playReverse(Boolean playReverse) {
        this._playReverse = playReverse;
    }

    public Boolean get_swipeToChange() {
        return _swipeToChange;
    }

    public void set_swipeToChange(Boolean swipeToChange) {
        this._swipeToChange = swipeToChange;
    }

    public Boolean get_tapToPlay() {
        return _tapToPlay;
    }

    public void set_tapToPlay(Boolean tapToPlay) {
        this._tapToPlay = tapToPlay;
    }

    /**
     * The time is a float here, while Animation stores its time as an int.
     */
    public float get_time() {
        return _time;
    }

    public void set_time(float time) {
        this._time = time;
    }

    /**
     * Public and null until some caller assigns it. Like Button, it holds string targets, not
     * Integer ids.
     */
    public List<String> _targets;

    /**
     * Each flag is a Boolean wrapper that stays null until its setter runs, so unboxing it early
     * throws NullPointerException.
     */
    private Boolean _autoPlay;
    private Boolean _loop;
    private Boolean _playReverse;
    private Boolean _swipeToChange;
    private Boolean _tapToPlay;

    private float _time;
}

/*
 * Holds the settings of one animation as plain fields: int codes for the type and mapping type, a
 * time, a page, Boolean flags, an easing string, and public lists of per-frame values plus the ids
 * of the overlays it moves. Two nested enums turn their constants into int codes through static
 * getType switches. Every getter returns its stored value as is, and every setter replaces it. No
 * method reads one field to work out another.
 */
package com.calvevio.buttonview.LayoutModels;

import java.util.List;

public class Animation extends Overlay{

    public int get_type() {
        return _type;
    }

    public int get_time() {
        return _time;
    }

    public int get_page() {
        return _page;
    }

    /**
     * _isOn and the other Boolean fields are wrappers that start as null, so unboxing one into a
     * boolean before its setter runs throws NullPointerException.
     */
    public Boolean get_isOn() {
        return _isOn;
    }

    public Boolean get_loop() {
        return _loop;
    }

    public Boolean get_alreadyDone() {
        return _alreadyDone;
    }

    public Boolean get_valuesRelativeToParent() {
        return _valuesRelativeToParent;
    }

    public Boolean get_autoRangeToPage() {
        return _autoRangeToPage;
    }

    public int get_mappingType() {
        return _mappingType;
    }

    public String get_easing() {
        return _easing;
    }

    public enum AnimationType
    {
        AnimationInitial,
        AnimationVertical;

        /**
         * Maps AnimationInitial to 1 and AnimationVertical to 2. Every constant has a case, so the
         * -1 default is reached only if a constant is added without one. Passing null throws
         * NullPointerException at the switch.
         */
        public static int getType(AnimationType type)
        {
            int result;
            switch (type){
                case AnimationInitial:{
                    result = 1;
                    break;
                }
                case AnimationVertical:{
                    result = 2;
                    break;
                }
                default:{
                    result = -1;
                    break;
                }
            }
            return result;
        }
    }
    public enum AnimationMappingType
    {
        AnimationMapToKeyframe,
        AnimationMapToLength;

        /**
         * Maps AnimationMapToKeyframe to 3 and AnimationMapToLength to 4. These codes don't
         * overlap the 1 and 2 from AnimationType. As in that enum, -1 is reached only for a
         * constant with no case, and null throws at the switch.
         */
        public static int getType(AnimationMappingType type)
        {
            int result;
            switch (type){
                case AnimationMapToKeyframe:{
                    result = 3;
                    break;
                }
                case AnimationMapToLength:{
                    result = 4;
                    break;
                }
                default:{
                    result = -1;
                    break;
                }
            }
            return result;
        }
    }


    private int _type;

    private int _time;
    private int _page;

    private Boolean _isOn;

    private Boolean _loop;

    private Boolean _alreadyDone;

    private Boolean _valuesRelativeToParent;

    private Boolean _autoRangeToPage;

    private int _mappingType;

    public void set_type(int _type) {
        this._type = _type;
    }

    public void set_time(int _time) {
        this._time = _time;
    }

    public void set_page(int _page) {
        this._page = _page;
    }

    public void set_isOn(Boolean _isOn) {
        this._isOn = _isOn;
    }

    public void set_loop(Boolean _loop) {
        this._loop = _loop;
    }

    public void set_alreadyDone(Boolean _alreadyDone) {
        this._alreadyDone = _alreadyDone;
    }

    public void set_valuesRelativeToParent(Boolean _valuesRelativeToParent) {
        this._valuesRelativeToParent = _valuesRelativeToParent;
    }

    public void set_autoRangeToPage(Boolean _autoRangeToPage) {
        this._autoRangeToPage = _autoRangeToPage;
    }

    public void set_mappingType(int _mappingType) {
        this._mappingType = _mappingType;
    }

    public void set_easing(String _easing) {
        this._easing = _easing;
    }

    private String _easing;

    /**
     * The public lists below are null until some caller assigns them. Nothing here keeps their
     * lengths in step, so code that indexes several of them together must check each size.
     */
    public List<Float> _alphas;
    public List<float[]> _frames;
    public List<float[]> _anchors;
    public List<float[]> _leftDirs;
    public List<float[]> _rightDirs;
    public List<float[]> _framesOriginal;
    public List<float[]> _anchorsOriginal;
    public List<float[]> _leftDirsOriginal;
    public List<float[]> _rightDirsOriginal;

    public List<Float> _curveLengthWeight;

    /**
     * Ids of the overlays that this animation moves.
     */
    public List<Integer> _targets;

}

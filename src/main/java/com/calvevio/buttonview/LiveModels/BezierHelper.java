package com.calvevio.buttonview.LiveModels;

/**
 * Held by VerticalScrollView for its Bezier work; the curves themselves are BezierLiveModel.
 */
public class BezierHelper {
}

package com.calvevio.buttonview.LayoutModels;

/**
 * An overlay that only holds others: VerticalScrollView turns it into the container that the
 * overlays naming it as their parent move into.
 */
public class Group extends Overlay {
}

package com.calvevio.buttonview.LayoutModels;

/**
 * The kind of an Asset. Nothing in the app names a kind yet.
 */
public enum AssetType {
}

package com.ixtalor.core.image;

/**
 * How ImageManagerImpl shows an image: the drawable (by resource name) shown while it loads, for
 * an empty url and when loading fails.
 */
public class ImageOptions {
    /**
     * Resolved by name when an image loads, so a drawable with this name must exist.
     */
    private final String placeholder = "ic_launcher";

    public String getPlaceholder() {
        return placeholder;
    }
}

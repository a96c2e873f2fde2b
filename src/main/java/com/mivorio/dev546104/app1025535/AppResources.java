/*
 * Re-exports two generated R.styleable arrays as public constants, so views read their custom
 * attributes through these fields by index.
 */
package com.mivorio.dev546104.app1025535;

/**
 * The app's resource tables that the views read by index.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class StyleableAttrs {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        public static final int[] TintableImageView = R.styleable.TintableImageView;

        private StyleableAttrs() {
        }
    }
}

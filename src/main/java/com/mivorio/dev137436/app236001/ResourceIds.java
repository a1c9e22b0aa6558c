package com.mivorio.dev137436.app236001;

/**
 * The resource ids that the views read, pointing at R.
 */
final class ResourceIds {

    static final class StyleableIds {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}

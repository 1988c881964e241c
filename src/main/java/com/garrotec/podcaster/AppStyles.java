package com.garrotec.podcaster;

import com.garrotec.tomleykis.R;

/**
 * The app's styleable attribute arrays, for the custom views that read their XML attributes.
 */
public class AppStyles {
    public static class Styleables {
        public static final int[] LogoButton = R.styleable.LogoButton;
        public static final int[] MaxSizeMeasureSpec = R.styleable.MaxSizeMeasureSpec;
    }
}

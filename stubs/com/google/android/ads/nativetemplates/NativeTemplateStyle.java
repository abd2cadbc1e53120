package com.google.android.ads.nativetemplates;

/**
 * Stand-in for the native-ad template style: the default style, no options.
 */
public class NativeTemplateStyle {
    private NativeTemplateStyle() {
    }

    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}

package app.res.attrs;

import android.util.AttributeSet;

/**
 * Reads android: attributes from inflation attributes.
 */
public class AttrUtils {
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    /**
     * The resource id an android: attribute names (e.g. android:text="@string/x"); 0 when the
     * value is a literal, the attribute is absent or there are no attributes.
     */
    public static int getResourceId(AttributeSet attrs, String name) {
        if (attrs == null) {
            return 0;
        }
        return attrs.getAttributeResourceValue(ANDROID_NAMESPACE, name, 0);
    }
}

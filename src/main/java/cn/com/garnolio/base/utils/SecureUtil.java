/*
 * Static bridge to the native library "nss". It gives a signature for a path and encrypts or
 * decrypts bytes, and each native call is passed the application context. The String variants wrap
 * the byte calls in Base64. The remaining methods return fixed values.
 */
package cn.com.garnolio.base.utils;

import android.widget.Toast;

import androidx.annotation.Keep;

import app.util.AppContext;

/**
 * Keep stops shrinking from renaming this class and its native methods, which JNI binds by name.
 */
@Keep
public class SecureUtil {

    private static native String getSign(android.content.Context context, String path);
    public static String getSign(String path) {
        return getSign(AppContext.getContext(), path);
    }

    private static native byte[] decryptData(android.content.Context context, byte[] path);
    public static byte[] decryptData(byte[] path) {
        return decryptData(AppContext.getContext(), path);
    }

    private static native byte[] encryptData(android.content.Context context, byte[] path);
    public static byte[] encryptData(byte[] path) {
        return encryptData(AppContext.getContext(), path);
    }

    static {
        // Runs at class initialization, so the library is loaded before any native method can be
        // called.
        System.loadLibrary("nss");
    }

    public static void showToast(String message) {
        Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Decodes Base64 with flag 0 (DEFAULT), decrypts, and builds the String with the platform
     * default charset.
     */
    public static synchronized String decryptData(String value) {
        byte[] md5Sign = decryptData(android.util.Base64.decode(value, 0));
        return new String(md5Sign);
    }

    public static synchronized String encryptData(String value) {
        // getBytes uses the default charset, and the encrypted bytes come back Base64-encoded with
        // DEFAULT flags.
        byte[] renew = encryptData(value.getBytes());
        return new String(android.util.Base64.encode(renew, 0));
    }

    /**
     * These return constant values and read no configuration.
     */
    public static boolean isDebug() {
        return false;
    }

    public static String getAppVersion() {
        return "1.0";
    }

    public static String getChannel() {
        return "huawei";
    }

    public static String getDeviceId() {
        return "deviceId";
    }
}

package app.media2;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.palette.graphics.Palette;

public class BitmapUtils {
    /**
     * 获取 Bitmap 的主色调 int
     * @param bitmap bitmap 原图
     * @return 返回 color 的 int color
     */
    public static int getDominantColor(Bitmap bitmap) {
        // This method keeps nothing between calls; each call builds a new palette.
        Palette colorPalette = Palette.from(bitmap).generate();
        return colorPalette.getDominantColor(Color.WHITE);
    }
}

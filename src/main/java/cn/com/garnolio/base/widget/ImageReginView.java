/*
 * An image view that, after drawing the image, paints maskColor over everything except clipRect.
 * Flip flags first mirror the canvas about the view centre. Nothing extra is drawn while clipRect
 * is null. The clip-out step runs only on Oreo or later, so on earlier versions the mask covers
 * the whole view.
 */
package cn.com.garnolio.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.util.AppContext;

/**
 * @fileName: ImageReginView.java
 * @description: (剪切并选中指定区域展示)
 */
public class ImageReginView extends AppCompatImageView{
    private int viewWidth, viewHeight, maskColor;
    private boolean flipHorizontal, flipVertical;
    private Rect clipRect;

    public ImageReginView(Context context) {
        super(context);
    }

    public ImageReginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageReginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        viewWidth = getWidth();
        viewHeight = getHeight();
        if (clipRect != null) {
            // save and restore keep the scale and clip from leaking into later drawing on the same
            // canvas.
            canvas.save();
            if (flipHorizontal || flipVertical) {
                // Mirroring happens before clipping, so the hole is mirrored too. In a view 100 px
                // wide with flipHorizontal set, a rect spanning x 10 to 30 leaves the hole at x 70
                // to 90.
                canvas.scale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1, viewWidth / 2f, viewHeight / 2f);
            }
            if (AppContext.isOreoOrLater()) {
                canvas.clipOutRect(clipRect);
            }
            // drawColor fills the current clip, which is the whole view minus clipRect when
            // clipOutRect ran.
            canvas.drawColor(maskColor);
            canvas.restore();
        }
    }
}

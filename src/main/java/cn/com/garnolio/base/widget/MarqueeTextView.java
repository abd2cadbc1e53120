/*
 * A text view whose isFocused returns its own flag instead of real focus. setTextExt sets the text
 * and, 200 ms later, measures it against the view width; only when the text is wider does it set
 * the flag and request focus. The delay gives layout time to assign a width.
 */
package cn.com.garnolio.base.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * @fileName: MarqueeTextView.java
 * @description:文字超出控件宽度时才获取焦点以启动跑马灯
 */
public class MarqueeTextView extends AppCompatTextView {
    private boolean focusedFlag = false;

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        // Before the flag is set, this returns false even if the view really holds focus.
        return focusedFlag;
    }

    private void startMarqueeIfNeeded() {
        postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // The measuring Paint gets only the text size, not the view's typeface. A
                        // label measuring 300 px with 16 px padding on each side totals 332, which
                        // exceeds a 320 px view and sets the flag.
                        float textMeasureLength = getTextSize();
                        Paint paint = new Paint();
                        paint.setTextSize(textMeasureLength);
                        float measureLength = paint.measureText(getText().toString()) + getPaddingLeft() + getPaddingRight();
                        int viewLength = getWidth();
                        if (measureLength > viewLength) {
                            // The flag is never cleared here, so later shorter text still reports
                            // focused.
                            focusedFlag = true;
                            requestFocus();
                        }
                    }
                },200);
    }

    public void setTextExt(String txt) {
        setText(txt);
        startMarqueeIfNeeded();
    }
}

/*
 * A radio button that draws its button drawable and label together, centred horizontally. The
 * first draw caches the button drawable through CompoundButtonCompat and calls onDraw again. From
 * then on, if the drawable and label fit, it swaps the real button for a transparent one and draws
 * the cached drawable and the text itself. If they do not fit, it puts the drawable back and draws
 * normally.
 */
package cn.com.garnolio.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;

import java.util.Arrays;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.radiobutton.MaterialRadioButton;

public class RadioButtonCenter extends MaterialRadioButton {

    Drawable buttonDrawable;

    public RadioButtonCenter(Context context) {
        super(context);
    }


    public RadioButtonCenter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButtonCenter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (buttonDrawable != null) {
            final int drawableHeight = buttonDrawable.getIntrinsicHeight();
            final int drawableWidth = buttonDrawable.getIntrinsicWidth();
            int width = getWidth();
            // Total width of padding, drawable, gap and text. With width 200, text 60, padding 10
            // + 10, drawable 24 and gap 6, the total is 110, so left = 45, right = 69, and the
            // text starts at x 75.
            float textLength = getPaint().measureText(getText().toString()) + getPaddingLeft() + getPaddingRight() + drawableWidth + getCompoundDrawablePadding();
            if (textLength >= width) {
                // Puts the cached drawable back as the real button so the standard layout draws
                // it.
                setButtonDrawable(buttonDrawable);
                super.onDraw(canvas);
                return;
            }
            final int height = getHeight();
            int left = (int) ((width - textLength) / 2f);
            int right = left + drawableWidth;
            int top = 0;
            // Any vertical gravity other than centre or bottom leaves the drawable at top 0.
            switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    top = (height - drawableHeight) / 2;
                    break;
                case Gravity.BOTTOM:
                    top = height - drawableHeight;
                    break;
            }
            int bottom = top + drawableHeight;
            // The view's own button becomes transparent while the cached drawable is drawn by
            // hand.
            setButtonDrawable(android.R.color.transparent);
            // Copying the view's state makes the drawable show the checked or pressed look that
            // the view currently has.
            buttonDrawable.setState(getDrawableState());
            buttonDrawable.setBounds(left, top, right, bottom);
            buttonDrawable.draw(canvas);
            Log.i("RadioButtonCenter", "getDrawableState()==" + Arrays.toString(getDrawableState()));
            // Vertically centres the text. height / 2 is integer division; with height 48, ascent
            // -28 and descent 7 this gives 24 + 10.5 = 34.5.
            float textY = height / 2 - (getPaint().descent() + getPaint().ascent()) / 2;

            canvas.drawText(getText().toString(), right + getCompoundDrawablePadding(), textY, getPaint());
        } else {
            // The drawable is cached once here; the recursive call then takes the branch above.
            buttonDrawable = CompoundButtonCompat.getButtonDrawable(this);
            if (buttonDrawable != null) {
                onDraw(canvas);
            } else {
                super.onDraw(canvas);
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }

    @Override
    public void toggle() {
        // Unlike the platform RadioButton, toggling a checked button here unchecks it.
        setChecked(!isChecked());
    }
}

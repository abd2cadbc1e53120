/*
 * Same single-value slider as SliderHolder, inflated from a different layout.
 */
package app.video.tools;

import cn.com.garnolio.tailor.R;

public class SliderCardHolder extends SliderHolder {
    @Override
    protected int getLayoutId() {
        return R.layout.ta_slide_holder_card;
    }
}

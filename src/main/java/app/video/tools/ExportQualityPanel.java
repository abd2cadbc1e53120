/*
 * Hosts one slider in its own layout, wraps it in a SliderHolder during findViews and exposes it
 * so callers can configure range and listeners; setupViews adds nothing.
 */
package app.video.tools;

import app.list.ViewComponent;

import cn.com.garnolio.tailor.R;

public class ExportQualityPanel extends ViewComponent {

    private SliderHolder sliderHolder;

    @Override
    protected void setupViews() {

    }

    @Override
    protected void findViews() {
        sliderHolder = createForView(SliderHolder.class, view.findViewById(R.id.slideHolder), getContext());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_tools_export_pic_quality;
    }

    public SliderHolder getSliderHolder() {
        return sliderHolder;
    }

    /**
     * Forwards to the holder, so findViews must have run first.
     */
    public ExportQualityPanel setSliderEnabled(boolean enable) {
        sliderHolder.setControlsEnabled(enable);
        return this;
    }
}

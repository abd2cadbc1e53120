/*
 * Lets the user choose an export resolution with width and height sliders or preset height
 * buttons, keeping the base video's aspect ratio. setupViews sets the slider limits (from the work
 * type), installs the slider listeners, and installs the preset handler. setBaseSize then fixes
 * aspectRatio and hides presets that would fall outside the limits. Every path (width slider,
 * height slider, preset) derives the other side from aspectRatio, clamps it to the limits,
 * notifies OnSizeChangedListener and writes both sliders back, so the two sliders stay in
 * proportion.
 */
package app.video.tools;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.list.ViewComponent;
import app.util.AnalyticsHelper;
import app.video.VideoUtils;

import cn.com.garnolio.tailor.R;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

/**
 * 视频导出分辨率选择fragment
 */
public class ExportSizeFragment extends ViewComponent {
    private RadioGroup frameRadioGroup;
    private SliderHolder widthSlider;
    private SliderHolder heightSlider;
    private OnSizeChangedListener listener;
    /**
     * Filled in setupViews; until then all four are 0, and the clamping and the preset visibility
     * checks compare against those zeros.
     */
    private int maxWidth, maxHeight, minWidth, minHeight;
    private int baseWidth;
    private int baseHeight;
    /**
     * Width divided by height, set by setBaseSize; the default of 1 treats the video as square
     * until a base size is given.
     */
    private float aspectRatio = 1f;
    /**
     * Kept in a field so clearSelection can detach it and then reattach the same instance.
     */
    private RadioGroup.OnCheckedChangeListener checkedListener;

    @Override
    protected void findViews() {
        frameRadioGroup = view.findViewById(R.id.rbFrameRoot);
        widthSlider = createForView(SliderHolder.class, view.findViewById(R.id.widthHolder),
                getContext());
        heightSlider = createForView(SliderHolder.class, view.findViewById(R.id.heightHolder),
                getContext());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_tools_export_wh;
    }

    /**
     * 清除按钮选择状态
     */
    public ExportSizeFragment clearSelection() {
        // Detached while clearing so that clearCheck does not run the preset handler and report a
        // size change.
        frameRadioGroup.setOnCheckedChangeListener(null);
        frameRadioGroup.clearCheck();
        frameRadioGroup.setOnCheckedChangeListener(checkedListener);
        return this;
    }

    /**
     * 初始化滑块监听器
     * 处理宽度和高度滑块的值变化
     * 根据宽高比自动调整另一项的值
     */
    @SuppressLint("RestrictedApi")
    public ExportSizeFragment initSliderListeners() {
        widthSlider.setChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                // Only user drags are handled, so the setValue calls at the end of this method,
                // which are not from the user, are not recomputed again.
                if (!fromUser) return;
                int width = (int) value;
                // Height follows width through the ratio. If it falls outside the height limits,
                // height is clamped and width is derived again from it. For 16:9 (ratio about
                // 1.778), a width of 1000 gives a height of (int)(1000 / 1.778) = 562.
                int height = (int) (value / aspectRatio);
                if (height > maxHeight) {
                    height = maxHeight;
                    width = (int) (height * aspectRatio);
                } else if (height < minHeight) {
                    height = minHeight;
                    width = (int) (height * aspectRatio);
                }
                if (listener != null) {
                    // The listener is told before the sliders are moved, and it gets the clamped
                    // pair, which may differ from the value dragged.
                    listener.onSizeChanged(width, height);
                }
                setHeightSliderValue(height);
                setWidthSliderValue(width);
            }
        });
        heightSlider.setChangeListener(new Slider.OnChangeListener() {

            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                if (!fromUser) return;
                // Mirror of the width handler, with width as the clamped side. For 16:9 with
                // maxWidth 4096, a height of 3000 gives a width of 5333, which is clamped to 4096,
                // so the height becomes (int)(4096 / 1.778) = 2304.
                int width = (int) (value * aspectRatio);
                int height = (int) value;
                if (width > maxWidth) {
                    width = maxWidth;
                    height = (int) (width / aspectRatio);
                } else if (width < minWidth) {
                    width = minWidth;
                    height = (int) (width / aspectRatio);
                }
                if (listener != null) {
                    listener.onSizeChanged(width, height);
                }
                setHeightSliderValue(height);
                setWidthSliderValue(width);
            }
        });
        return this;
    }
    public ExportSizeFragment setBaseSize(int baseWidth, int baseHeight) {
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        // baseHeight must be non-zero for a finite ratio. The preset buttons are refreshed here
        // because their visibility depends on the ratio, and they are checked against the limits
        // that setupViews sets, so this belongs after setupViews.
        aspectRatio = baseWidth * 1f / baseHeight;
        refreshButtons();
        return this;
    }

    public ExportSizeFragment setControlsEnabled(boolean checked) {
        widthSlider.setControlsEnabled(checked);
        heightSlider.setControlsEnabled(checked);
        frameRadioGroup.setEnabled(checked);
        // Every child of the group is cast to RadioButton, so the group must hold only
        // RadioButtons.
        for (int i = 0; i < frameRadioGroup.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) frameRadioGroup.getChildAt(i);
            radioButton.setEnabled(checked);
        }
        return this;
    }

    public ExportSizeFragment setHeightSliderValue(int height) {
        heightSlider.setValue(height);
        return this;
    }

    public ExportSizeFragment setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.listener = listener;
        return this;
    }

    public ExportSizeFragment setWidthSliderValue(int width) {
        widthSlider.setValue(width);
        return this;
    }

    @Override
    protected void setupViews() {
        LabelFormatter formatter = new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The slider label drops the fraction, so 719.6 shows as "719".
                return "" + (int) value;
            }
        };
        widthSlider.setFormatter(formatter);
        heightSlider.setFormatter(formatter);
        int work = context.getInt("ARG_WORK_TYPE");
        minHeight = VideoUtils.minHeight;
        minWidth = VideoUtils.minWidth;
        // Work types 105 and 106 use the VideoUtils maximums; any other type, including a missing
        // argument read as some other int, gets 4096 for both sides.
        if (work != 106 && work != 105) {
            maxHeight = 4096;
            maxWidth = 4096;
        } else {
            maxHeight = VideoUtils.maxHeight;
            maxWidth = VideoUtils.maxWidth;
        }
        widthSlider.setRange(minWidth, maxWidth, 1);
        heightSlider.setRange(minHeight, maxHeight, 1);
        widthSlider.setLabelRes(R.string.base_width);
        heightSlider.setLabelRes(R.string.base_height);
        widthSlider.setStep(1f);
        heightSlider.setStep(1f);
        // Installed after the ranges are set, so any clamping in the listeners uses the real
        // limits.
        initSliderListeners();
        checkedListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int height = getResolutionHeight(checkedId);
                // clearCheck calls this handler with -1, which ends here, so the clearCheck below
                // does not loop.
                if (height < 0) return;
                // A preset fixes the height and derives the width: 1080 at 16:9 gives (int)(1080 *
                // 1.778) = 1920.
                int width = (int) (height * aspectRatio);
                if (width > maxWidth || width < minWidth) {
                    // A width outside the limits is logged and the choice is undone, so neither
                    // the sliders nor the listener see it.
                    AnalyticsHelper.logEvent("width error: " + width + " : " + maxWidth + "-" + minWidth);
                    group.clearCheck();
                    return;
                }
                setWidthSliderValue(width);
                setHeightSliderValue(height);
                if (listener != null) {
                    listener.onSizeChanged(width, height);
                }
            }
        };

        frameRadioGroup.setOnCheckedChangeListener(checkedListener);
    }

    private void refreshButtons() {
        for (int i = 0; i < frameRadioGroup.getChildCount(); i++) {
            // Buttons are found by child id, so each button's id must be one of those handled in
            // getResolutionHeight.
            hideIfOutOfRange(frameRadioGroup.getChildAt(i).getId());
        }
    }

    /**
     * 宽高超出允许范围时隐藏按钮
     */
    private void hideIfOutOfRange(int id) {
        int height = getResolutionHeight(id);
        // For 4K at 16:9 this gives 3840 by 2160, which is visible under the 4096 limits. An
        // unknown id gives a height of -1, so the result is below any non-negative minimum and the
        // button is hidden.
        int width = (int) (height * aspectRatio);
        if (maxWidth < width || maxHeight < height || width < minWidth || height < minHeight) {
            frameRadioGroup.findViewById(id).setVisibility(View.GONE);
        } else {
            frameRadioGroup.findViewById(id).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据分辨率按钮id获取对应高度，未知id返回-1
     */
    private int getResolutionHeight(int id) {
        switch (id) {
            case R.id.rb240:
                return 240;
            case R.id.rb360:
                return 360;
            case R.id.rb480:
                return 480;
            case R.id.rb720:
                return 720;
            case R.id.rb1080:
                return 1080;
            case R.id.rb2k:
                // The 2k and 4k buttons map to 1440 and 2160 lines of height.
                return 1440;
            case R.id.rb4k:
                return 2160;
            default:
                return -1;
        }
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

}

/*
 * Lets the user pick a crop rectangle inside a container of known pixel size, using a ratio radio
 * group, a scale slider and two range sliders. The crop edges and size live in fields that each
 * handler updates, pushes back into the range sliders and reports to the optional CropListener. In
 * free mode the ranges move independently. With a fixed ratio, the ratio handler finds the largest
 * box of that ratio that fits the container, the scale slider sizes the crop as a fraction of that
 * box, and the range sliders only slide the box. setContainerSize and bindListeners must come
 * before ratio changes, since the handlers read that state.
 */
package app.video.tools;

import android.annotation.SuppressLint;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import app.list.ViewComponent;

import cn.com.garnolio.tailor.R;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;

public class VideoCropPanel extends ViewComponent {

    /**
     * Callbacks report pixel values in container coordinates, except onScaleChanged, which gets
     * the raw slider fraction, and onRatioChanged, which gets the checked radio button id.
     */
    public interface CropListener {

        void onWidthChanged(int width);

        void onHeightChanged(int height);

        void onHorizontalRangeChanged(float start, float end);

        void onVerticalRangeChanged(float start, float end);

        void onRatioChanged(@IdRes int id);

        void onScaleChanged(float value);

    }

    private RadioGroup ratioGroup;
    private SliderHolder scaleHolder;
    private RangeSliderHolder horizontalHolder;
    private RangeSliderHolder verticalHolder;
    private TextView titleView;
    /**
     * Set only by setContainerSize. The ratio handler, both crop helpers and the fixed-ratio range
     * handlers use these as the bounds the crop is fitted or clamped to.
     */
    private int containerWidth;
    private int containerHeight;
    @Nullable private CropListener cropListener;
    private float containerRatio = 1.0f;

    /**
     * Stays negative while an unmapped id is checked; both range-slider handlers branch on its
     * sign.
     */
    private float aspectRatio = -1.0f; //非Free时的等比例宽高比

    /**
     * Largest box of the chosen ratio that fits the container; the scale fraction is applied to
     * these, not to the container.
     */
    private int maxWidth;
    private int maxHeight;

    private int cropTop;
    private int cropBottom;

    private int cropLeft;
    private int cropRight;

    private int cropWidth;
    private int cropHeight;

    /**
     * Sizes the crop as ratio times the maximum box and centers it in the container, discarding
     * the previous position. Example: a 1920x1080 container with 1:1 gives a 1080x1080 maximum; at
     * 0.5 the crop is 540x540, with left 690, right 1230, top 270 and bottom 810.
     */
    private void fitCropToRatio(float ratio) {
        cropWidth = (int)(maxWidth * ratio);
        cropHeight = (int)(maxHeight * ratio);

        cropLeft = (containerWidth - cropWidth) / 2;
        cropRight = cropLeft + cropWidth;

        horizontalHolder.setValues(cropLeft, cropRight);

        cropTop = (containerHeight - cropHeight) / 2;
        cropBottom = cropTop + cropHeight;

        verticalHolder.setValues(cropTop, cropBottom);

        if (cropListener != null) {
            cropListener.onWidthChanged(cropWidth);
            cropListener.onHeightChanged(cropHeight);
        }
    }

    /**
     * Resizes the crop around its center by splitting the size change evenly between both sides,
     * then clamps so the box stays between 0 and the container edge. Example: a 540-wide crop at
     * left 690 in a 1920 container, scaled to 1080 wide, moves left by 270 to 420, and right
     * becomes 1500.
     */
    private void scaleCropAboutCenter(float ratio) {
        final int oldCropWidth = cropWidth;
        final int oldCropHeight = cropHeight;

        cropWidth = (int)(maxWidth * ratio);
        cropHeight = (int)(maxHeight * ratio);
        int l = Math.max(0, Math.min(cropLeft - (cropWidth - oldCropWidth) / 2, containerWidth - cropWidth));
        cropLeft = l;

        int r = l + cropWidth;
        cropRight = r;

        horizontalHolder.setValues(l, r);

        int t = Math.max(0, Math.min(cropTop - (cropHeight - oldCropHeight) / 2, containerHeight - cropHeight));
        cropTop = t;

        int b = t + cropHeight;
        cropBottom = b;

        verticalHolder.setValues(t, b);

        if (cropListener != null) {
            cropListener.onWidthChanged(cropWidth);
            cropListener.onHeightChanged(cropHeight);
        }
    }

    /**
     * Wires the four controls to the crop state. It reads the holders created in findViews, so it
     * must be called after those exist and before ratio or range changes are expected to reach the
     * fields and the listener.
     */
    @SuppressLint("RestrictedApi")
    public VideoCropPanel bindListeners() {
        ratioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Any id not matched below leaves -1, which selects free mode.
                float ratio = -1.0f;
                switch (checkedId) {
                    case R.id.rb11:
                        ratio = 1.0f;
                        break;
                    case R.id.rb32:
                        ratio = 1.5f;
                        break;
                    case R.id.rb43:
                        ratio = (4.0f / 3);
                        break;
                    case R.id.rb169:
                        ratio = (16.0f / 9);
                        break;
                    case R.id.rb916:
                        ratio = (9.0f / 16);
                        break;
                    case R.id.rb23:
                        ratio = (2.0f / 3);
                        break;
                    case R.id.rb34:
                        ratio = (3.0f / 4);
                        break;
                }
                aspectRatio = ratio;
                // The scale slider is usable only with a fixed ratio; in free mode the ranges are
                // reset instead of resized.
                scaleHolder.setControlsEnabled(ratio > 0);
                if (ratio < 0) {
                    horizontalHolder.resetRange();
                    verticalHolder.resetRange();
                } else {
                    // Starts from the full container width and derives the height; if that is too
                    // tall, it takes the full height and derives the width. Example: 9:16 in
                    // 1920x1080 first gives 3413 high, so the height becomes 1080 and the width
                    // becomes 1080 times 0.5625, truncated to 607.
                    maxWidth = containerWidth;
                    maxHeight = (int) (maxWidth / ratio);
                    if (maxHeight > containerHeight) {
                        maxHeight = containerHeight;
                        maxWidth = (int) (maxHeight * ratio);
                    }

                    // Reapplies the current scale fraction, so switching ratio keeps the chosen
                    // scale but recenters the crop.
                    fitCropToRatio(scaleHolder.getCurrentValue());
                }
                if (cropListener != null) {
                    cropListener.onRatioChanged(checkedId);
                }
            }
        });

        horizontalHolder.addChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
                if (aspectRatio < 0) {
                    cropLeft = (int) slider.getValues().get(0).floatValue();
                    cropRight = (int) slider.getValues().get(1).floatValue();
                    // Free mode: a span of 0..1920 is 1920 wide.
                    cropWidth = cropRight - cropLeft;
                    //不受比例控制
                    if (cropListener != null) {
                        cropListener.onWidthChanged(cropWidth);
                    }
                } else {
                    //受比例控制
                    int start = (int) slider.getValues().get(0).floatValue();
                    // Compares the reported value with the start thumb to tell which thumb moved;
                    // the box then slides with that thumb while its width stays fixed.
                    boolean startThumbMoved = Math.abs(value - start) < 0.001f;
                    if (startThumbMoved) {
                        final int shiftedEnd = start + cropWidth;
                        // Clamps at the right edge. Example: with width 540 in a 1920 container,
                        // dragging the start to 1500 would end at 2040, so the box settles at 1380
                        // to 1920.
                        if (shiftedEnd <= containerWidth) {
                            cropLeft = start;
                            cropRight = shiftedEnd;
                        } else {
                            cropRight = containerWidth;
                            cropLeft = cropRight - cropWidth;
                        }
                    } else {
                        final int end = (int) slider.getValues().get(1).floatValue();
                        final int shiftedStart = end - cropWidth;
                        // Clamps at the left edge. Example: with width 540, dragging the end to
                        // 300 would put the start at -240, so the box becomes 0 to 540.
                        if (shiftedStart <= 0) {
                            cropLeft = 0;
                            cropRight = cropWidth;
                        } else {
                            cropRight = end;
                            cropLeft = shiftedStart;
                        }
                    }
                    horizontalHolder.setValues(cropLeft, cropRight);
                }
                if (cropListener != null) {
                    cropListener.onHorizontalRangeChanged(cropLeft, cropRight);
                }
            }
        });
        verticalHolder.addChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
                // Mirrors the horizontal handler using top, bottom, height and the container
                // height as the limit.
                if (aspectRatio < 0) {
                    cropTop = (int) slider.getValues().get(0).floatValue();
                    cropBottom = (int) slider.getValues().get(1).floatValue();
                    cropHeight = cropBottom - cropTop;
                    //不受比例控制
                    if (cropListener != null) {
                        cropListener.onHeightChanged(cropHeight);
                    }
                } else {
                    //受比例控制
                    int start = (int) slider.getValues().get(0).floatValue();
                    boolean startThumbMoved = Math.abs(value - start) < 0.001f;
                    if (startThumbMoved) {
                        final int shiftedEnd = start + cropHeight;
                        if (shiftedEnd <= containerHeight) {
                            cropTop = start;
                            cropBottom = shiftedEnd;
                        } else {
                            cropBottom = containerHeight;
                            cropTop = cropBottom - cropHeight;
                        }
                    } else {
                        final int end = (int) slider.getValues().get(1).floatValue();
                        final int shiftedStart = end - cropHeight;
                        if (shiftedStart <= 0) {
                            cropTop = 0;
                            cropBottom = cropHeight;
                        } else {
                            cropBottom = end;
                            cropTop = shiftedStart;
                        }
                    }
                    verticalHolder.setValues(cropTop, cropBottom);
                }
                if (cropListener != null) {
                    cropListener.onVerticalRangeChanged(cropTop, cropBottom);
                }
            }
        });

        scaleHolder.setChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                // The scale is reported before the crop changes, so the width and height callbacks
                // follow it.
                if (cropListener != null) {
                    cropListener.onScaleChanged(value);
                }
                // User drags resize around the current center; changes not flagged as from the
                // user recenter through fitCropToRatio.
                if (fromUser) {
                    scaleCropAboutCenter(value);
                } else {
                    fitCropToRatio(value);
                }
            }
        });

        return this;
    }

    /**
     * The ratio uses float division, so a zero height gives an infinite or NaN ratio instead of
     * throwing.
     */
    public VideoCropPanel setContainerSize(int width, int height) {
        containerWidth = width;
        containerHeight = height;
        containerRatio = 1.0f * width / height;
        return this;
    }

    public VideoCropPanel setHorizontalInterval(int start, int end, int step) {
        horizontalHolder.setRange(start, end, step);
        return this;
    }

    public VideoCropPanel setHorizontalValues(float start, float end) {
        horizontalHolder.setValues(start, end);
        return this;
    }

    public VideoCropPanel setCropListener(CropListener cropListener) {
        this.cropListener = cropListener;
        return this;
    }

    /**
     * Checking goes through the group, so once bindListeners has run, this triggers the same ratio
     * handling as a tap.
     */
    public VideoCropPanel setRatioChecked(@IdRes int checkedId) {
        ratioGroup.check(checkedId);
        return this;
    }

    public VideoCropPanel setScaleValue(float value) {
        scaleHolder.setValue(value);
        return this;
    }

    public VideoCropPanel setVerticalInterval(int start, int end, int step) {
        verticalHolder.setRange(start, end, step);
        return this;
    }

    @Override
    protected void setupViews() {
        // Range labels show the pixel value truncated toward zero, with no unit.
        LabelFormatter labelFormatter = new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int i = (int) value;
                return i + "";
            }
        };

        verticalHolder.setFormatter(labelFormatter);
        horizontalHolder.setFormatter(labelFormatter);

        verticalHolder.setLabelRes(R.string.ta_video_crop_height_interval);
        horizontalHolder.setLabelRes(R.string.ta_video_crop_width_interval);
        scaleHolder.setLabelRes(R.string.ta_video_crop_scale);

        verticalHolder.setStep(1.0f);
        horizontalHolder.setStep(1.0f);

        scaleHolder.setStep(0.01f);
        // The scale runs from 0.01 to 1.0 of the maximum box in 0.01 steps, starts at 1.0 and
        // stays disabled until a fixed ratio is picked.
        scaleHolder.setRange(0.01f, 1.0f, 1.0f * 0.01f);
        LabelFormatter labelFormatter2 = new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format("%.2f", value);
            }
        };
        scaleHolder.setFormatter(labelFormatter2);
        scaleHolder.setValue(1.0f);
        scaleHolder.setControlsEnabled(false);
    }

    public VideoCropPanel setVerticalValues(float start, float end) {
        verticalHolder.setValues(start, end);
        return this;
    }

    @Override
    protected void findViews() {
        titleView = view.findViewById(R.id.title);
        verticalHolder = createForView(RangeSliderHolder.class, view.findViewById(R.id.verHolder), getContext());
        horizontalHolder = createForView(RangeSliderHolder.class, view.findViewById(R.id.horHolder), getContext());
        scaleHolder = createForView(SliderHolder.class, view.findViewById(R.id.scaleHolder), getContext());
        ratioGroup = view.findViewById(R.id.rbFrameRoot);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_tools_crop;
    }
}

/*
 * Offers a rotate button and a two-button horizontal/vertical flip toggle group, and reports user
 * actions through RotateFlipListener. setupViews wires the group so each change reports the full
 * current flip state, and wires the rotate button to onRotateClick. The setters update the
 * controls: setRotateEnabled and setRotationDegrees post their work to the view's message queue,
 * while the others change the views directly.
 */
package app.video.tools;

import android.view.View;
import android.widget.TextView;

import app.list.ViewComponent;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.List;

/**
 * 翻转旋转fragment
 */
public class RotateFlipFragment extends ViewComponent {
    private MaterialButton rotateButton;
    private MaterialButton horizontalButton;
    private MaterialButton verticalButton;
    private MaterialButtonToggleGroup flipGroup;
    private RotateFlipListener listener;
    private TextView title;

    @Override
    protected void findViews() {
        rotateButton = view.findViewById(R.id.btnRotate);
        horizontalButton = view.findViewById(R.id.btnHor);
        verticalButton = view.findViewById(R.id.btnVer);
        flipGroup = view.findViewById(R.id.flipGroup);
        title = view.findViewById(R.id.title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_tools_rotate_flip;
    }

    /**
     * Posted so it runs on the UI thread after pending messages. It may be called from any thread.
     * It enables the fragment's root view and its rotate button.
     */
    public RotateFlipFragment setRotateEnabled(boolean checked) {
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(checked);
                rotateButton.setEnabled(checked);
            }
        });
        return this;
    }

    public RotateFlipFragment setFlipState(boolean horChecked, boolean verChecked) {
        if (horChecked) {
            // Checking or unchecking here goes through the group's checked listener whenever the
            // state actually changes, so the listener hears about states set from code too.
            flipGroup.check(R.id.btnHor);
        } else {
            flipGroup.uncheck(R.id.btnHor);
        }
        if (verChecked) {
            flipGroup.check(R.id.btnVer);
        } else {
            flipGroup.uncheck(R.id.btnVer);
        }
        return this;
    }

    public RotateFlipFragment setListener(RotateFlipListener listener) {
        this.listener = listener;
        return this;
    }

    public RotateFlipFragment setRotationDegrees(int degrees) {
        rotateButton.post(new Runnable() {
            @Override
            public void run() {
                // 90 is shown as "90°"; the value is not normalised to 0 to 359.
                rotateButton.setText(degrees + "°");
            }
        });
        return this;
    }

    public RotateFlipFragment setRotateVisible(Boolean visible) {
        // The parameter is a boxed Boolean, so passing null throws when it is unboxed.
        rotateButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    @Override
    protected void setupViews() {
        flipGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (listener != null) {
                    // The listener gets both flags from the group's current checked ids, not only
                    // the button that changed, so a single toggle reports both flags.
                    List<Integer> ids = group.getCheckedButtonIds();
                    listener.onFlipChanged(ids.contains(R.id.btnHor), ids.contains(R.id.btnVer));
                }
            }
        });
        rotateButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) {
                    listener.onRotateClick();
                }
            }
        });
    }

    public interface RotateFlipListener {
        void onRotateClick();

        void onFlipChanged(boolean horizontal, boolean vertical);
    }

}

/*
 * Keeps export settings for a dialog: size changes from the size panel and bitrate changes from a
 * slider are stored, the bitrate is also written to the edit params, and both trigger a debounced
 * message 2 carrying the current width and height.
 */
package cn.com.garnolio.tailor.video.dlg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.media.VideoEditParam;
import app.video.tools.ExportSizeFragment;

import com.google.android.material.slider.Slider;

public class CapExportBottomDlg extends BaseFullExportBottomDlg implements ExportSizeFragment.OnSizeChangedListener, Slider.OnChangeListener {
    //编辑参数
    private VideoEditParam editParams;
    //码率与帧率
    private int bitrate = 20, frameRate = 30;
    //尺寸
    private int width, height;

    private Handler handler;

    public CapExportBottomDlg(Context context) {
        super(context);
    }

    /**
     * Drops any queued resize before posting the new one, so only the last change within 100 ms is
     * delivered.
     */
    private void scheduleResize() {
        handler.removeMessages(2);
        Message message = Message.obtain();
        message.arg1 = width;
        message.arg2 = height;
        message.what = 2;
        handler.sendMessageDelayed(message, 100);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        scheduleResize();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onValueChange(Slider slider, float value, boolean fromUser) {
        bitrate = (int) value;
        editParams.setBitrate(bitrate);
        scheduleResize();
    }

    public CapExportBottomDlg(Context context, int themeResId) {
        super(context, themeResId);
    }

}

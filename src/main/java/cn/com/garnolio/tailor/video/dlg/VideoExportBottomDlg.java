/*
 * Export dialog that turns size and bitrate changes into a delayed progress message on a Handler.
 * Both listener callbacks go through sendProgressMessage, which drops any pending message of the
 * same kind before queuing a new one.
 */
package cn.com.garnolio.tailor.video.dlg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.media.VideoEditParam;
import app.video.tools.ExportSizeFragment;

import com.google.android.material.slider.Slider;

import java.util.List;

public class VideoExportBottomDlg extends BaseFullExportBottomDlg implements ExportSizeFragment.OnSizeChangedListener, Slider.OnChangeListener {

    private Handler handler;

    private List<VideoEditParam> items;
    private int progressCurrent;
    private int progressTotal;

    public VideoExportBottomDlg(Context context) {
        super(context);
    }

    public VideoExportBottomDlg(Context context, int theme) {
        super(context, theme);
    }

    private void sendProgressMessage() {
        // Removing the pending message first groups rapid calls together: three calls within 100
        // ms deliver a single message with the last values.
        handler.removeMessages(2);
        Message msg = Message.obtain();
        msg.arg1 = progressCurrent;
        msg.arg2 = progressTotal;
        msg.what = 2;
        handler.sendMessageDelayed(msg, 100);
    }

    @Override
    public void onSizeChanged(int current, int total) {
        progressCurrent = current;
        progressTotal = total;
        sendProgressMessage();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onValueChange(Slider slider, float v, boolean b) {
        int len = items.size();
        for (int i = 0; i < len; i++) {
            VideoEditParam item = items.get(i);
            // The slider value is cast to int, dropping any fractional part, and the same bitrate
            // is applied to every item.
            item.setBitrate((int) v);
        }
        sendProgressMessage();
    }
}

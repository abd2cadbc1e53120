/*
 * Holds the output-size callback for a frame export dialog: each size from ExportSizeFragment is
 * stored and sent to the handler as a delayed message 2.
 */
package cn.com.garnolio.tailor.video.dlg;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.video.tools.ExportSizeFragment;

public  class VideoFrameExportBottomDlg extends BaseFullExportBottomDlg implements ExportSizeFragment.OnSizeChangedListener  {
    private Handler handler;
    private int previewWidth;
    private int previewHeight;

    /**
     * Removes any pending message 2 first, so changes within 100 ms collapse into one message with
     * the last size.
     */
    private void scheduleSizeUpdate() {
        handler.removeMessages(2);
        Message msg = Message.obtain();
        msg.arg1 = previewWidth;
        msg.arg2 = previewHeight;
        msg.what = 2;
        handler.sendMessageDelayed(msg, 100);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        scheduleSizeUpdate();
    }

    public VideoFrameExportBottomDlg(Context context) {
        super(context);
    }

    public VideoFrameExportBottomDlg(Context context, int themeResId) {
        super(context, themeResId);
    }


}

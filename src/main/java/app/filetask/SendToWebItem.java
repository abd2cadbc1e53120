/*
 * Menu action that sends the selected clipboard value as a JSON message through
 * DownloadManager.send.
 */
package app.filetask;

import android.view.View;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.task.DownloadManager;
import app.transfer.FileTransferActions;

import cn.com.garnolio.tailor.R;

import org.json.JSONObject;

public class SendToWebItem extends FileActionItem {
    public SendToWebItem(ActivityDelegate delegate, ViewGroup parent) {
        super(delegate, parent);
    }

    @Override
    protected int getLabelResId() {
        return R.string.ta_send_2_web;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        try {
            // If the transfer service can't be made to run, nothing is sent.
            if(!FileTransferActions.ensureServiceRunning(delegate)){
                return;
            }
            // For pair.second "hi" the message is {"type":"clipboard","content":"hi"}; any
            // exception, a null pair included, is printed and dropped.
            JSONObject object = new JSONObject();
            object.put("type","clipboard");
            object.put("content",pair.second);
            DownloadManager.getInstance().send(object.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

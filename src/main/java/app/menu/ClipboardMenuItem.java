/*
 * A list item bound to a ClipboardInputPage that sends the page's text to the transfer service as
 * a JSON message of type clipboard. If the service cannot be started for the host, nothing is
 * sent. Errors while building or sending are only logged.
 */
package app.menu;

import org.json.JSONObject;

import adapter.BaseItem;

import app.task.DownloadManager;

import app.transfer.FileTransferActions;

import ui.ftp.ClipboardInputPage;

public class ClipboardMenuItem extends BaseItem<ClipboardInputPage> implements ClipboardInputPage.SendListener {

    public ClipboardMenuItem() {
        super(ClipboardInputPage.class);
    }

    @Override
    public void onSend() {
        try {
            boolean start = FileTransferActions.ensureServiceRunning(host);
            if (!start)
                return;
            JSONObject jobj = new JSONObject();
            jobj.put("type", "clipboard");
            jobj.put("content", data.getText());
            DownloadManager.getInstance().send(jobj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void bind(ClipboardInputPage view, int pos, int viewType) {
        super.bind(view, pos, viewType);
        // The item registers itself as the page's send listener on every bind.
        view.setSendListener(this);
    }
}

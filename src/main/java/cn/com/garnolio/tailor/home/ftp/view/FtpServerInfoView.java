/*
 * Shows FTP server settings in a bottom sheet. bindViews finds the root card in the
 * ta_ftp_server_info_dlg layout, and initData wraps that card in an FtpSettingsCard that uses the
 * presenter.
 */
package cn.com.garnolio.tailor.home.ftp.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import app.filetask.FtpSettingsCard;
import cn.com.garnolio.base.widget.BaseBottomSheetView;
import cn.com.garnolio.tailor.R;

public class FtpServerInfoView extends BaseBottomSheetView {

    private CardView rootCard;

    public FtpServerInfoView(Context context) {
        super(context);
    }

    @Override
    protected void initData() {
        // The card is not kept after refreshState runs, and refreshState fills the card with the
        // current server state.
        new FtpSettingsCard(presenter, rootCard).refreshState();
    }

    @Override
    protected void bindViews() {
        rootCard = findViewById(R.id.frameRoot);
    }

    public FtpServerInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FtpServerInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getContentId() {
        return R.layout.ta_ftp_server_info_dlg;
    }
}

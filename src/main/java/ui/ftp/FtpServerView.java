/*
 * Lays out the server panel: a title, the server text, two switches, a tips card and a float view.
 * It wires no behaviour itself. Callers fetch the switches, the card and the float view through
 * the getters and attach their own handling, and setServer fills in the server text.
 */
package ui.ftp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.garnolio.tailor.R;

import app.list.ViewComponent;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

public class FtpServerView extends ViewComponent {

    private TextView titleView, serverView;
    private MaterialSwitch smartSwitch, floatSwitch;
    private MaterialCardView tipsCard;

    private View floatView;

    @Override
    protected void setupViews() {

    }

    @Override
    protected void findViews() {
        titleView = view.findViewById(R.id.title);
        serverView = view.findViewById(R.id.tvServer);
        smartSwitch = view.findViewById(R.id.smRadio);
        floatSwitch = view.findViewById(R.id.floatRadio);
        tipsCard = view.findViewById(R.id.cardTips);
        floatView = view.findViewById(R.id.vFloat);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_ftp_server;
    }

    /**
     * Returned as a ViewGroup, so callers get the container but not the card-specific methods.
     */
    public ViewGroup getTipsCard() {
        return tipsCard;
    }

    public MaterialSwitch getFloatSwitch() {
        return floatSwitch;
    }

    public MaterialSwitch getSmartSwitch() {
        return smartSwitch;
    }

    public View getFloatView() {
        return floatView;
    }

    public FtpServerView setServer(String server) {
        serverView.setText(server);
        return this;
    }

}

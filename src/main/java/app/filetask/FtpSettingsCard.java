/*
 * A settings panel that lets the user start and stop a local FTP server and a floating control
 * through the DownloadManager singleton, and keeps two switches in step with what that manager
 * reports. Switch clicks go to setFtpEnabled and setFloatEnabled, which only call into
 * DownloadManager. The switches are then updated by the FtpListener callbacks, by Wi-Fi change
 * events from EventBus, and by refreshState on demand. Off Wi-Fi, the server switch is disabled
 * and a connect-to-Wi-Fi prompt replaces the address. The constructor registers with EventBus and
 * DownloadManager, and onDestroy must run to undo both registrations.
 */
package app.filetask;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import app.base.ActivityDelegate;
import app.data.model.WifiChangedEvent;
import app.dialog.AlertDialogBuilder;
import app.task.DownloadManager;
import app.list.ViewComponent;
import app.locale.BaseAction;
import app.panel.BasePanel;
import app.util.AppContext;
import app.util.NetworkUtil;
import app.util.PermissionHelper;
import ui.ftp.FtpServerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FtpSettingsCard extends BasePanel {
    /**
     * Created and attached in the constructor; every handler and callback reaches the switches and
     * the address label through it.
     */
    private FtpServerView binding;
    /**
     * Kept as a field so onDestroy can remove the same instance that was passed to addListener.
     */
    private DownloadManager.FtpListener ftpListener;

    public FtpSettingsCard(ActivityDelegate activityDelegate, ViewGroup contentContainer) {
        super(activityDelegate);
        // Paired with the unregister in onDestroy; onFtpWifiChangedEvent reads binding, which is
        // assigned on the next line.
        EventBus.getDefault().register(this);
        binding = ViewComponent.createAndAddView(FtpServerView.class, contentContainer, true, activityDelegate);
        // The smart switch drives the server and the float switch drives the float. Each passes
        // its own checked state as it stands after the click has toggled it.
        binding.getFloatSwitch().setOnClickListener(v->setFloatEnabled(binding.getFloatSwitch().isChecked()));
        binding.getSmartSwitch().setOnClickListener(v->setFtpEnabled(binding.getSmartSwitch().isChecked()));
        // Shows the tips dialog only; the OK button has a null listener, so it just dismisses.
        binding.getTipsCard().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                new AlertDialogBuilder(delegate.getActivity())
                        .setTitle(R.string.base_tips)
                        .setMessage(R.string.ta_local_service_float_tips)
                        .setPositiveButton(AppContext.getString(R.string.base_ok), null)
                        .show();
            }
        });
        // Shows the same message as the tips card, but here confirming also toggles the float and
        // hides this entry for good.
        binding.getFloatView().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                new AlertDialogBuilder(delegate.getActivity())
                        .setTitle(R.string.base_tips)
                        .setMessage(R.string.ta_local_service_float_tips)
                        .setPositiveButton(AppContext.getString(R.string.base_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming clicks the float switch, so the float is started or
                                // stopped just as if the user had tapped it.
                                binding.getFloatSwitch().performClick();
                                // Stored with apply(), which writes asynchronously; the
                                // constructor check below reads the same key on the next
                                // construction.
                                AppContext.getCommonPrefs().edit().putBoolean("SP_SHOW_FLOAT_TIPS", true).apply();
                                binding.getFloatView().setVisibility(View.GONE);
                            }
                        })
                        .setNegativeButton(AppContext.getString(R.string.base_cancel), null)
                        .show();
            }
        });

        // The tips entry is hidden once the user has confirmed it
        if (AppContext.getCommonPrefs().getBoolean("SP_SHOW_FLOAT_TIPS", false)) {
            binding.getFloatView().setVisibility(View.GONE);
        }
        // Callbacks that move the switches to match the manager's real state. onStarted posts its
        // work to the main thread and re-enables the switch, because refreshState or the Wi-Fi
        // handler may have disabled it.
        ftpListener = new DownloadManager.FtpListener() {
            @Override
            public void onStarted() {
                AppContext.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        binding.getSmartSwitch().setEnabled(true);
                        binding.getSmartSwitch().setChecked(true);
                        binding.setServer(DownloadManager.getInstance().getServerAddress());
                    }
                });
            }

            @Override
            public void onStopped() {
                // Only unchecks the switch; the address label and the enabled state are left as
                // they were.
                binding.getSmartSwitch().setChecked(false);
            }

            @Override
            public void onFloatChanged(boolean started) {
                // Mirrors the float state into the float switch.
                binding.getFloatSwitch().setChecked(started);
            }
        };
        DownloadManager.getInstance().addListener(ftpListener);
        // Runs when the language changes, so the Wi-Fi prompt is read again in the new locale; on
        // Wi-Fi the label is left alone.
        delegate.addLanguageListener(new BaseAction(delegate) {
            @Override
            public void perform() {
                if (!NetworkUtil.isWifiConnected()) {
                    binding.setServer(AppContext.getString(R.string.ta_ftp_please_connect_wifi));
                }
            }
        });
    }

    /**
     * Only asks the manager to start or stop; the switch is confirmed later through the
     * ftpListener callbacks.
     */
    private void setFtpEnabled(boolean enabled) {
        if (enabled) {
            DownloadManager.getInstance().startServer(delegate.getActivity());
        } else {
            DownloadManager.getInstance().stopServer();
        }
    }

    /**
     * Turning the float off never needs permission. Turning it on goes through a
     * notification-permission request on newer versions, and a denial starts nothing.
     */
    private void setFloatEnabled(boolean enabled) {
        if (enabled) {
            // Notification permission is only requested on Android 13 and later
            if (AppContext.isTiramisuOrLater()) {
                delegate.requestPermissions(3, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted(int requestCode) {
                        DownloadManager.getInstance().startFloat();
                    }

                    @Override
                    public void onDenied(int requestCode, String[] permissions, String[] deniedPermissions) {
                    }
                }, Manifest.permission.POST_NOTIFICATIONS);
            } else {
                DownloadManager.getInstance().startFloat();
            }
        } else {
            DownloadManager.getInstance().stopFloat();
        }
    }

    /**
     * Pulls the current state from DownloadManager instead of waiting for callbacks. Off Wi-Fi,
     * the server switch is disabled and unchecked whatever isRunning says. On Wi-Fi, it is not
     * re-enabled here; that happens in onStarted and the Wi-Fi handler. The float switch is set in
     * both cases.
     */
    public void refreshState() {
        if (NetworkUtil.isWifiConnected()) {
            binding.setServer(DownloadManager.getInstance().getServerAddress());
            binding.getSmartSwitch().setChecked(DownloadManager.getInstance().isRunning());
        } else {
            binding.setServer(AppContext.getString(R.string.ta_ftp_please_connect_wifi));
            binding.getSmartSwitch().setEnabled(false);
            binding.getSmartSwitch().setChecked(false);
        }
        binding.getFloatSwitch().setChecked(DownloadManager.getInstance().isFloatRunning());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without these two calls, the DownloadManager singleton and EventBus would keep
        // references to this panel and its views after it is destroyed.
        DownloadManager.getInstance().removeListener(ftpListener);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread. setChecked does not fire the switches' OnClickListener, so
     * going off Wi-Fi only changes the switch and never calls stopServer. On Wi-Fi, the checked
     * state is left as is. Any exception is caught and printed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFtpWifiChangedEvent(WifiChangedEvent event) {
        try {
            if (NetworkUtil.isWifiConnected()) {
                binding.getSmartSwitch().setEnabled(true);
                binding.setServer(DownloadManager.getInstance().getServerAddress());
            } else {
                binding.setServer(AppContext.getString(R.string.ta_ftp_please_connect_wifi));
                binding.getSmartSwitch().setEnabled(false);
                binding.getSmartSwitch().setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

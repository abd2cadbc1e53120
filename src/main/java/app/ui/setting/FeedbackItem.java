/*
 * Adds a feedback row to a settings list; tapping it opens an email draft whose subject is the app
 * name plus the feedback title and whose body lists the app version, device and display details.
 * It first tries a mailto send-to intent and, if that throws, retries with a plain send intent
 * shown through a chooser.
 */
package app.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import cn.com.garnolio.tailor.R;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.util.AppContext;
import app.panel.BasePanel;
import widget.SettingItemView;

public class FeedbackItem extends BasePanel {

    private SettingItemView itemView;

    public FeedbackItem(ActivityDelegate activity, ViewGroup parent) {
        super(activity);

        // The row is created under parent and given the feedback title; the click handler is its
        // only action.
        itemView = ViewComponent.createAndAddView(SettingItemView.class, parent, true, activity);
        itemView.setTitle(R.string.ta_setting_feedback)
                .setOnItemClickListener(new SettingItemView.OnItemClickListener() {
                    @Override
                    public void onClick(View rootView) {
                        sendEmail();
                    }
                });
    }

    private String buildDeviceInfo() {
        // Board, model, product and OS release joined by commas on one line, followed by lines for
        // screen density and screen size.
        String prefix = Build.BOARD + "," + Build.MODEL + "," + Build.PRODUCT + "," + Build.VERSION.RELEASE + "";
        DisplayMetrics displayMetrics = AppContext.getResources().getDisplayMetrics();
        String prefix2 = "xdpi : " + displayMetrics.xdpi + ", ydpi : " + displayMetrics.ydpi + "";
        String prefix3 = "width : " + AppContext.getScreenWidth() + ", height : " + AppContext.getScreenHeight() + "";
        // The version shown in the body is this literal, not a value read from the installed
        // package.
        String version = "2.5.0720";

        String ret = "App Version: " + version + "\n" + prefix + "\n" + prefix2 + "\n" + prefix3 + "\n";
        return ret;
    }

    private String buildEmailSubject() {
        String name = AppContext.getString(R.string.ta_app_name);
        String title = AppContext.getString(R.string.ta_setting_feedback);
        // Joined with a double dash, e.g. app name "Notes" and title "Feedback" give
        // "Notes--Feedback".
        String ret = name + "--" + title;
        return ret;
    }

    private void sendEmail() {
        // Any exception from building or starting the send-to intent, such as no app handling it,
        // sends control to the fallback below.
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("text/plain");
            intent.setData(Uri.parse("mailto:support@mail.example"));
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "" + buildEmailSubject());
            intent.putExtra(android.content.Intent.EXTRA_TEXT, buildDeviceInfo());
            delegate.getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            // Fall back to a chooser with a plain send intent
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // A send intent carries no mailto data, so the recipient goes in EXTRA_EMAIL as a
            // one-element array.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "" + buildEmailSubject());
            intent.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo());
            delegate.getActivity().startActivity(Intent.createChooser(intent, AppContext.getString(R.string.ta_setting_feedback)));
        }
    }
}

/*
 * Adds a language row to a settings list that shows the current choice and opens a popup list of
 * languages on tap. The list is built once from a bundled JSON file mapping language codes to
 * display names, with a system-default entry placed first. Picking a different entry stores the
 * name and code in the SP_LANGUAGE preferences and sends a locale-switch broadcast; a language
 * listener registered with the delegate refreshes the row's text.
 */
package app.ui.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.ListPopupWindow;

import com.google.android.material.color.MaterialColors;

import cn.com.garnolio.tailor.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.locale.BaseAction;
import app.util.AppContext;
import app.util.ResultTask;
import app.panel.BasePanel;
import widget.SettingItemView;

public class LanguageItem extends BasePanel {

    /**
     * Popup position of the current language: 0 is the system entry, position p above 0 maps to
     * languageCodes index p-1, and -1 means the stored name is not in the list.
     */
    private int selectedIndex = 0;
    private int selectedColor;
    private ColorStateList unselectedColor;
    /**
     * Parallel lists filled from the JSON keys and values in iteration order; they hold no system
     * entry, so each is one shorter than the popup list.
     */
    private List<String> languageCodes = new ArrayList<>();
    private List<String> languageNames = new ArrayList<>();

    private ListPopupWindow popup;
    private SettingItemView itemView;

    /**
     * With nothing stored, the default for language_code is the system label rather than
     * "default", so the code reads language, whose default is also the system label; an unset
     * preference therefore shows the system label.
     */
    private String getCurrentLanguage() {
        SharedPreferences sharedPreferences = AppContext.getPrefs("SP_LANGUAGE");
        String languageCode = sharedPreferences.getString("language_code", AppContext.getString(R.string.ta_setting_system));
        if (TextUtils.equals(languageCode, "default")) {
            return AppContext.getString(R.string.ta_setting_system);
        }

        String language = sharedPreferences.getString("language", AppContext.getString(R.string.ta_setting_system));

        return language;
    }

    public LanguageItem(ActivityDelegate activity, ViewGroup parent) {
        super(activity);

        itemView = ViewComponent.createAndAddView(SettingItemView.class, parent, true, activity);
        itemView.setTitle(R.string.base_switch_language)
                .setValueText(getCurrentLanguage())
                .setOnItemClickListener(new SettingItemView.OnItemClickListener() {
                    @Override
                    public void onClick(View rootView) {
                        setupPopup();
                        popup.show();

                        // Scrolling is posted to the row's queue so it runs after show, bringing
                        // the highlighted row into view.
                        rootView.post(new ResultTask() {

                            @Override
                            public void execute() {

                                popup.getListView().smoothScrollToPosition(selectedIndex);
                            }

                        });
                    }
                });

        // Both colors are resolved once here and read by the popup adapter for every row it binds.
        unselectedColor = AppCompatResources.getColorStateList(activity.getActivity(), R.color.material_on_surface_emphasis_medium);
        selectedColor = MaterialColors.getColor(itemView.getItemView(), R.attr.colorPrimary);

        // Refreshes the value text from preferences whenever the delegate reports a language
        // change.
        delegate.addLanguageListener(new BaseAction(delegate) {

            @Override
            public void perform() {
                itemView.setValueText(getCurrentLanguage());
            }
        });
    }

    private void setupPopup() {
        // The popup is built only once, which also keeps the code and name lists from being
        // appended to on later taps.
        if (popup != null) {
            return;
        }

        try {
            List<String> languages = new ArrayList<>();

            String cfg = AppContext.readAssetText("locale/lan_support.json");
            JSONObject json = new JSONObject(cfg);
            // For {"en":"English","de":"Deutsch"} this yields codes [en, de], names [English,
            // Deutsch] and popup entries [system label, English, Deutsch].
            Iterator ks = json.keys();
            while (ks.hasNext()) {
                String key = (String) ks.next();
                languageCodes.add(key);
                languageNames.add(json.optString(key));
            }

            languages.addAll(languageNames);
            // Index 0 is the system default entry
            languages.add(0, AppContext.getString(R.string.ta_setting_system));

            // Matched by display name, since the preferences store the name and this list holds
            // names.
            selectedIndex = languages.indexOf(getCurrentLanguage());

            popup = new ListPopupWindow(delegate.getActivity(), null, R.attr.listPopupWindowStyle);
            // Height is the shorter screen side minus 48dp; on non-large screens the width is that
            // side minus 56dp, while large screens keep the default width and anchor to the wide
            // anchor view.
            popup.setHeight(AppContext.getShorterSide() - AppContext.dpToPx(48));

            if (!AppContext.isLargeScreen()) {
                popup.setAnchorView(itemView.getAnchorView());
                popup.setWidth(AppContext.getShorterSide() - AppContext.dpToPx(56));
            } else {
                popup.setAnchorView(itemView.getWideAnchorView());
            }

            ArrayAdapter adapter = new ArrayAdapter<String>(delegate.getActivity(), R.layout.ta_media_folder_popup_item, languages) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View retView = super.getView(position, convertView, parent);
                    // The item layout must have a TextView root, both for this cast and for
                    // ArrayAdapter to set the text.
                    TextView v = (TextView) retView;
                    v.setGravity((Gravity.CENTER_VERTICAL | Gravity.RIGHT));
                    if (selectedIndex == position) {
                        v.setTextColor(selectedColor);
                    } else {
                        v.setTextColor(unselectedColor);
                    }
                    return retView;
                }
            };

            popup.setAdapter(adapter);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adpView, View item, int position, long id) {
                    if (position != selectedIndex) {
                        selectedIndex = position;
                        // In the example above, position 2 saves ("Deutsch", "de"); position 0
                        // saves the system label with code "default", which getCurrentLanguage
                        // maps back to the system label.
                        saveLanguage(languages.get(position),  position > 0 ? languageCodes.get(position -1) : "default");

                        Intent intent = new Intent();
                        intent.setAction("ACTION_SWITCH_LOCALE_LANGUAGE");
                        // The broadcast goes out only when the choice changed; reselecting the
                        // current entry just dismisses the popup.
                        delegate.getActivity().sendBroadcast(intent);
                    }

                    popup.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveLanguage(String language, String languageCode) {
        SharedPreferences sharedPreferences = AppContext.getPrefs("SP_LANGUAGE");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getCurrentLanguage sees the new values right away.
        sharedPreferences.edit()
                .putString("language", language)
                .putString("language_code", languageCode)
                .apply();
    }

}

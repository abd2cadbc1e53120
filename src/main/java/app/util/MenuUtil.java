/*
 * Gives popup menus titles looked up through LocaleManager in place of the strings set at
 * inflation. The menu XML is parsed a second time to collect each item's title resource id in
 * document order, with submenu items following their parent. The inflated MenuBuilder is then
 * walked in step with that flat list, and countItems moves the index past submenu entries so that
 * top-level items stay aligned. The two show methods inflate a PopupMenu, make its icons visible
 * and rewrite its titles; one of them also tints icons and marks a focused item.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.drawable.DrawableCompat;

import app.locale.LocaleManager;
import app.res.ids.ColorResIds;
import app.res.ids.LayoutResIds;
import app.res.ids.StyleableIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.google.android.material.color.MaterialColors;

public class MenuUtil {

    /**
     * Returns the title string ids of every item in the menu resource, nested ones included, in
     * XML order, with -1 for an item without a title. A parse error is logged and whatever was
     * collected up to that point is returned; the parser is always closed.
     */
    @SuppressLint("ResourceType")
    public static List<Integer> getMenuItemIds(Context context, int menuId) {
        List<Integer> ids = new ArrayList<>();
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getLayout(menuId);
            AttributeSet attrs = Xml.asAttributeSet(parser);
            parseMenuIds(context, parser, attrs, ids);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if(parser != null){
                parser.close();
            }
        }
        return ids;
    }

    @SuppressLint("ResourceType")
    public static void setMenuTitles(Context context, MenuBuilder menuBuilder, int menuId){
        List<Integer> ids = getMenuItemIds(context, menuId);
        int index = 0;
        for(int i = 0; i < menuBuilder.size(); i++){
            MenuItem menuItem = menuBuilder.getItem(i);
            menuItem.setTitle(LocaleManager.INSTANCE.getString(ids.get(index++)));
            if (menuItem.hasSubMenu()) {
                index += countItems(menuItem.getSubMenu());
            }
        }
    }

    /**
     * Counts items at every depth, matching the way parseMenuIds flattens nested items.
     */
    private static int countItems(Menu menu) {
        int count = menu.size();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).hasSubMenu()) {
                count += countItems(menu.getItem(i).getSubMenu());
            }
        }
        return count;
    }

    // Collects the title string resource ids of all menu items, including those in submenus.
    private static void parseMenuIds(Context context, XmlPullParser parser, AttributeSet attrs, List<Integer> ids)
            throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        String tagName;
        boolean lookingForEndOfUnknownTag = false;
        String unknownTagName = null;

        // This loop skips to the start of the top-level menu tag.
        do {
            // The first start tag must be menu; any other tag throws, so only menu resources are
            // accepted.
            if (eventType == XmlPullParser.START_TAG) {
                tagName = parser.getName();
                if (tagName.equals("menu")) {
                    // Go to next tag.
                    eventType = parser.next();
                    break;
                }

                throw new RuntimeException("Expecting menu, got " + tagName);
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        boolean reachedEndOfMenu = false;
            while (!reachedEndOfMenu) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Inside an unrecognised element, everything is skipped until its matching
                        // end tag.
                        if (lookingForEndOfUnknownTag) {
                            break;
                        }
                        tagName = parser.getName();
                        // Group tags are transparent: the items inside them are still collected in
                        // order.
                        if (tagName.equals("group")) {
                        } else if (tagName.equals("item")) {
                            // attrs follows the parser, so the title is read while the parser sits
                            // on this item's start tag; -1 means the item has no title.
                            ids.add(context.obtainStyledAttributes(attrs, StyleableIds.menuItemAttrs).getResourceId(StyleableIds.menuItemTitle, -1));
                        } else if (tagName.equals("menu")) {
                            // A menu start tag denotes a submenu for an item
                            parseMenuIds(context, parser, attrs, ids);
                        } else {
                            lookingForEndOfUnknownTag = true;
                            unknownTagName = tagName;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        if (lookingForEndOfUnknownTag && tagName.equals(unknownTagName)) {
                            lookingForEndOfUnknownTag = false;
                            unknownTagName = null;
                        } else if (tagName.equals("group")) {
                        } else if (tagName.equals("item")) {
                        } else if (tagName.equals("menu")) {
                            // Ends the current level; a nested call returns here, and its caller's
                            // loop continues.
                            reachedEndOfMenu = true;
                        }
                        break;

                    case XmlPullParser.END_DOCUMENT:
                        // A document that ends before the closing menu tag is rejected.
                        throw new RuntimeException("Unexpected end of document");
                }

                eventType = parser.next();
            }
    }


    //适用于xml中对menuitem设置android:icon
    @SuppressLint("RestrictedApi")
    public static void showHighlightedPopupMenu(View anchor, int menuRes, int focusMenuItemId, PopupMenu.OnMenuItemClickListener listener) {
        // Tints each item's icon and rewrites its localized title. The item whose id equals
        // focusMenuItemId gets the highlight colour on both icon and title, and every other item
        // gets the popup icon tint list.
        Context context = anchor.getContext();
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.inflate(menuRes);
        if (popupMenu.getMenu() instanceof MenuBuilder) {
            MenuBuilder menuBuilder = (MenuBuilder) popupMenu.getMenu();
            // Makes the item icons show in the popup, which MenuBuilder does not do by default.
            menuBuilder.setOptionalIconsVisible(true);
            ColorStateList colorStateList = AppCompatResources.getColorStateList(context, ColorResIds.popupMenuIconTint);
            int highlightedColor = MaterialColors.getColor(anchor, LayoutResIds.resId);
            List<Integer> ids = getMenuItemIds(context, menuRes);
            CharSequence title;
            int index = 0;
            for (int i = 0; i < menuBuilder.size(); i++) {
                MenuItem item = menuBuilder.getItem(i);
                // Same index alignment as setMenuTitles: the id is taken before the index skips
                // this item's submenu entries.
                int titleId = ids.get(index++);
                if (item.hasSubMenu()) {
                    index += countItems(item.getSubMenu());
                }
                if (item.getItemId() == focusMenuItemId) {
                    DrawableCompat.setTint(item.getIcon(), highlightedColor);
                    SpannableString spannableString = new SpannableString(LocaleManager.INSTANCE.getString(titleId));
                    // The span covers the whole title, so all of its text takes the highlight
                    // colour.
                    spannableString.setSpan(new ForegroundColorSpan(highlightedColor), 0, spannableString.length(), 0);
                    title = spannableString;
                }
                else {
                    DrawableCompat.setTintList(item.getIcon(), colorStateList);
                    title = LocaleManager.INSTANCE.getString(titleId);
                }

                item.setTitle(title);
            }
        }
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
    }


    @SuppressLint("RestrictedApi")
    public static void showColoredPopupMenu(View anchor, int menuRes, PopupMenu.OnMenuItemClickListener listener) {
        // Plain variant: icons are shown and titles are localized, with no tinting and no
        // highlight.
        Context context = anchor.getContext();
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.inflate(menuRes);
        if (popupMenu.getMenu() instanceof MenuBuilder) {
            MenuBuilder menuBuilder = (MenuBuilder) popupMenu.getMenu();
            menuBuilder.setOptionalIconsVisible(true);
            setMenuTitles(context, menuBuilder, menuRes);
        }
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
    }
}

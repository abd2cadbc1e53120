/*
 * A reusable app bar that inflates its own layout and installs its toolbar as the host activity's
 * support action bar. The toolbar's own title is blanked so that the custom title text shows
 * instead. By default the navigation button calls the activity's back handling through a
 * DebouncedClickListener. Callers can replace that handler, set the title from a resource or a
 * string, and set up an optional more button and right-hand text.
 */
package cn.com.garnolio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;

import app.base.BaseActivity;
import app.locale.LocaleManager;
import app.util.AppContext;

public class TitleBarView extends RelativeLayout {

    private MaterialToolbar toolbar;
    private CardView rootCard;
    private AppBarLayout appBarLayout;
    private TextView titleText;
    private MaterialCardView moreCard;
    private TextView rightText;
    private ImageView moreIcon;

    public TitleBarView(Context context) {
        super(context);
        initViews();
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TitleBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.com_view_app_title_bar, this, true);

        rootCard = findViewById(R.id.cardRoot);
        appBarLayout = findViewById(R.id.appbarlayout);
        toolbar = findViewById(R.id.toolbar);
        titleText = findViewById(R.id.tvTitle);
        moreCard = findViewById(R.id.cardMore);
        moreIcon = findViewById(R.id.iconMore);
        rightText = findViewById(R.id.tvRight);

        // The host must be a BaseActivity, because the action bar and the back handling are bound
        // to it while this view is being built.
        BaseActivity activity = AppContext.findHostContext(this);
        // Cleared so that only titleText shows a title.
        toolbar.setTitle("");
        activity.setSupportActionBar(toolbar);

        // setBackClick replaces this default listener entirely.
        toolbar.setNavigationOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    public void setBackClick(View.OnClickListener listener) {
        // This replaces the default back behaviour instead of adding to it.
        toolbar.setNavigationOnClickListener(listener);
    }

    public void setTitle(int resId) {
        // Resource titles go through LocaleManager, while the String overload below sets the text
        // directly.
        LocaleManager.INSTANCE.setTextAlways(titleText, resId);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setMoreClick(OnClickListener listener) {
        // The more button is made visible only when a click handler is supplied.
        moreCard.setVisibility(VISIBLE);
        moreCard.setOnClickListener(listener);
    }

    public void setMoreEnable(boolean enable) {
        // The card and the icon are toggled together so that their states stay in step.
        moreCard.setEnabled(enable);
        moreIcon.setEnabled(enable);
    }

    public void setMoreIconRes(int resId) {
        moreIcon.setImageResource(resId);
    }

    public void setRightText(String text) {
        rightText.setText(text);
    }

    public void setRightTextAndColor(int color, String text) {
        // The colour argument comes first, unlike setRightText, and both text and colour are
        // applied through LocaleManager.
        LocaleManager.INSTANCE.setTextAlways(rightText, color, text);
    }
}

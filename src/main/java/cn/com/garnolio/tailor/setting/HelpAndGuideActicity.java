/*
 * Shows a help screen with a list of guide entries and a native ad. The list is read from the
 * remote config key "help_video_list". loadGuideList parses that key's "video_list" array with
 * Gson into GuideInfo objects, wraps each one in a GuideItem, and hands the finished list to the
 * expandable recycler view. initData depends on the views that initView looks up, and it binds the
 * ad template to AdManager. releaseResources releases that same template.
 */
package cn.com.garnolio.tailor.setting;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.BaseItem;

import app.base.BaseActivity;
import app.util.AppContext;
import app.util.RemoteConfigHelper;

import ads.AdManager;

import guide.GuideItem;

import cn.com.garnolio.base.widget.BaseRecyclerViewExpand;
import cn.com.garnolio.common.widget.TitleBarView;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.GuideInfo;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.gson.Gson;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import app.rx.Schedulers;
import app.rx.SimpleObserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpAndGuideActicity extends BaseActivity {

    private TitleBarView titleBar;
    private TemplateView adTemplate;
    private BaseRecyclerViewExpand recyclerView;

    public static void start(Activity activity) {
        Intent it = new Intent(activity, HelpAndGuideActicity.class);
        activity.startActivity(it);
    }

    /**
     * The parsing runs inside Observable.create, and the stream is composed with
     * Schedulers.ioToMain() before subscribing. A malformed JSON string throws JSONException from
     * subscribe, and RxJava delivers it as an error instead of a list.
     */
    private void loadGuideList() {
        Observable.create(new ObservableOnSubscribe<List<BaseItem>>() {
            @Override
            public void subscribe(ObservableEmitter<List<BaseItem>> emitter) throws JSONException {
                String json = RemoteConfigHelper.getInstance().
                        getString("help_video_list");
                List<BaseItem> list = new ArrayList<>();
                // If the config string is empty, or "video_list" is missing, len is 0. An empty
                // list is still emitted, so the view is given no items.
                if (!TextUtils.isEmpty(json)) {
                    JSONObject rootJson = new JSONObject(json);
                    JSONArray jsonArray = rootJson.optJSONArray("video_list");
                    int len = jsonArray != null ? jsonArray.length() : 0;
                    Gson gson = new Gson();
                    for (int i = 0; i < len; i++) {
                        GuideInfo info = gson.fromJson(jsonArray.optJSONObject(i).toString(),
                                GuideInfo.class);
                        list.add(new GuideItem(info));
                    }
                }
                emitter.onNext(list);
                emitter.onComplete();
            }
        })
                .compose(Schedulers.ioToMain())
                .subscribe(new SimpleObserver<List<BaseItem>>() {
                    @Override
                    public void onSuccess(List<BaseItem> list) {
                        super.onSuccess(list);
                        recyclerView.setItems(list, true);
                    }
                });
    }

    @Override
    public void initData() {
        titleBar.setTitle(R.string.ta_help_guide);
        // In landscape the ad template is limited to half of its constraint width. The layout
        // params are reassigned so the change is applied.
        if (!AppContext.isPortrait()) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) adTemplate.getLayoutParams();
            params.matchConstraintPercentWidth = 0.5f;
            adTemplate.setLayoutParams(params);
        }
        AdManager.getInstance().bindView(adTemplate);
        recyclerView.getRecyclerview().setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        loadGuideList();
    }

    @Override
    protected void initView() {
        titleBar = findViewById(R.id.cardAppbar);
        adTemplate = findViewById(R.id.adTemplate);
        recyclerView = findViewById(R.id.baseRecyclerviewExpand);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_act_help_gudie;
    }

    @Override
    protected boolean useLocaleWrapper() {
        return false;
    }

    /**
     * cancelView releases the template bound in initData, so each bindView has a matching release.
     */
    @Override
    protected void releaseResources() {
        super.releaseResources();
        AdManager.getInstance().cancelView(adTemplate);
    }
}

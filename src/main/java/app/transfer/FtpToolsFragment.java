/*
 * Builds a fragment with a settings card at the top and three pages in a ViewPager2 joined to a
 * TabLayout, plus an ad template in landscape. loadData looks up the views that initViews then
 * uses, so it has to run first. Tab titles come from tabTitles by position and are set again when
 * the language changes. onDestroyView cancels the ad template whatever the orientation.
 */
package app.transfer;

import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import ads.AdManager;
import adapter.BaseRecyclerAdapter;
import app.filetask.FtpSettingsCard;
import app.locale.BaseAction;
import app.menu.ProcessMenuItem;
import app.menu.ProgressMenuItem;
import app.menu.StatusMenuItem;
import app.ui.base.BaseFragment;
import app.util.AppContext;
import cn.com.garnolio.tailor.R;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

public class FtpToolsFragment extends BaseFragment {
    private BaseRecyclerAdapter pagerAdapter;

    private ViewGroup adViewRoot;
    private ViewGroup topRoot;
    private FtpSettingsCard ftpPresenter;

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private TabLayoutMediator tabMediator;
    /**
     * Three titles for the three pages added in initViews; the mediator and language listener
     * index this array by tab position, so both lists must stay the same length.
     */
    private int[] tabTitles = new int[]{R.string.ta_file_upload_web, R.string.ta_clipboard, R.string.ta_file_download_web};

    @Override
    public void initViews() {
        ftpPresenter = new FtpSettingsCard(presenter, topRoot);
        ftpPresenter.refreshState();
        pagerAdapter = new BaseRecyclerAdapter<>(presenter);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 keeps all three pages alive while switching tabs.
        viewPager.setOffscreenPageLimit(3);
        List items = new ArrayList<>();
        items.add(new ProcessMenuItem());
        items.add(new StatusMenuItem());
        items.add(new ProgressMenuItem());
        // The pager adapter gets its pages before the mediator attaches, so the tabs are created
        // from three pages.
        pagerAdapter.replaceAll(items, true);
        viewPager.setCurrentItem(0);

        tabMediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(tabTitles[position]);
            }
        });
        tabMediator.attach();
        presenter.addLanguageListener(new BaseAction(presenter) {
            @Override
            public void perform() {
                // Re-applies the title resources so existing tabs pick up strings of the new
                // language.
                int count = tabLayout.getTabCount();
                for (int i = 0; i < count; i++) {
                    tabLayout.getTabAt(i).setText(tabTitles[i]);
                }
            }
        });
        if (!AppContext.isPortrait()) {
            TemplateView smallTemplate = adViewRoot.findViewById(R.id.adTemplate);
            AdManager.getInstance().bindView(smallTemplate);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TemplateView smallTemplate = adViewRoot.findViewById(R.id.adTemplate);
        AdManager.getInstance().cancelView(smallTemplate);
    }

    @Override
    protected void loadData() {
        topRoot = rootView.findViewById(R.id.topRoot);
        viewPager = rootView.findViewById(R.id.viewpaper);
        tabLayout = rootView.findViewById(R.id.tablayout);
        adViewRoot = rootView.findViewById(R.id.adViewRoot);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_home_frag_ftp_tools;
    }
}

/*
 * PagerAdapter whose pages are the root views of a fixed list of fragments. instantiateItem adds a
 * fragment to the FragmentManager if it is not already added, and runs the transaction at once so
 * its view exists. It then attaches that view to the pager and returns it as the page key.
 * isViewFromObject can therefore compare by identity. destroyItem only detaches the view and
 * leaves the fragment in the manager, so a page shown again reuses the same fragment and view.
 */
package adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class BaseV4PagerAdapter extends PagerAdapter {
    public String tag = "BaseV4PagerAdapter";

    private FragmentManager fragmentManager;

    private List<Fragment> fragments;
    private List<String> pageTitles;

    public BaseV4PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        this.fragmentManager = fm;
        this.fragments = fragments;
    }

    @Override
    public synchronized void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view leaves the container; the fragment stays added.
        container.removeView(fragments.get(position).getView());
    }

    @Override
    public synchronized int getCount() {
        // A null list means no pages.
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Without titles every page gets an empty title.
        return pageTitles == null ? "" : pageTitles.get(position);
    }

    // 未添加的fragment先加入FragmentManager并立即执行事务，以便拿到其view
    @Override
    public synchronized Object instantiateItem(ViewGroup container, int position) {
        Fragment f = fragments.get(position);
        if (!f.isAdded()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Each fragment is tagged with its class's simple name.
            ft.add(f, f.getClass().getSimpleName());
            ft.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();//下面的getView依赖于这里立即执行的事务
        }
        // A view that already has a parent is not added again, since adding a child that has a
        // parent throws in Android.
        if (f.getView() != null && f.getView().getParent() == null) {
            container.addView(f.getView());
        }
        return fragments.get(position).getView();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}

/*
 * Supplies the shared lifecycle for fragments hosted by a BaseActivity. onCreate fetches the
 * host's ActivityDelegate, and onCreateView builds the root from the subclass's layout, registers
 * the fragment with ActivityRegistry, then runs loadData and initViews in that order. onDestroy
 * drops the delegate and root view before notifying the registry. Subclasses supply the layout id,
 * data loading and view setup, and may override createView or getCacheKey.
 */
package app.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import activity.ActivityRegistry;
import app.base.ActivityDelegate;
import app.base.BaseActivity;

public abstract class BaseFragment extends Fragment implements VisibilityListener {

    public String tag = getClass().getSimpleName();
    protected ActivityDelegate presenter;
    protected View rootView;

    private ActivityDelegate obtainPresenter() {
        // The host activity must be a BaseActivity; any other host makes this cast throw.
        return ((BaseActivity) (getActivity())).getActivityDelegate();
    }

    protected boolean visible;

    @Override
    public void setVisible(boolean value) {
        visible = value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = obtainPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createView(inflater);
        // Empty listener keeps clicks on the root from falling through
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Records getCacheKey under the fragment's runtime class name each time the view is built.
        ActivityRegistry.getInstance().putValue(getClass().getName(), getCacheKey());

        // rootView is assigned before both calls, and loadData runs before initViews, so state set
        // while loading is already in place when views are set up.
        loadData();
        initViews();

        return rootView;
    }

    protected View inflateContent(LayoutInflater inflater) {
        // Inflated with no parent, so nothing is attached here; the returned view becomes the
        // fragment's view once onCreateView returns.
        return inflater.inflate(getLayoutId(), null);
    }

    /**
     * Subclasses override this to change the value registered in onCreateView.
     */
    public String getCacheKey() {
        return "";
    }

    protected View createView(LayoutInflater inflater) {
        return inflateContent(inflater);
    }

    @Override
    public void onDestroy() {
        // Both references are cleared before super.onDestroy, so the fragment holds neither the
        // delegate nor its view afterwards; the registry is told last, keyed by the host
        // activity's toString.
        presenter = null;
        rootView = null;

        super.onDestroy();
        ActivityRegistry.getInstance().dispatchEventTo(this, getActivity().toString());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    protected abstract void loadData();

    public abstract void initViews();

    public abstract int getLayoutId();

}

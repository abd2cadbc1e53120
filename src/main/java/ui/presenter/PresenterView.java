package ui.presenter;

import android.view.View;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.menu2.MenuTextItem;
import app.panel.BasePanel;

/**
 * Panel that adds one MenuTextItem to the container and routes its clicks to this object.
 */
public class PresenterView extends BasePanel implements MenuTextItem.ClickListener {
    protected MenuTextItem presenter;


    public PresenterView(ActivityDelegate delegate, ViewGroup container) {
        super(delegate);
        presenter = ViewComponent.createView(MenuTextItem.class, container, delegate);
        container.addView(presenter.getView());
        // getLabelResId and showsDivider run from the constructor, so overrides run before
        // subclass fields are initialised.
        presenter.setClickListener(this)
                .setDescription(getLabelResId())
                .setDividerVisible(showsDivider());
    }

    // Subclasses supply the value; the base class has none.
    protected int getLabelResId() {
        throw null;
    }

    protected boolean showsDivider() {
        return true;
    }

    /**
     * Clicks do nothing unless a subclass overrides this.
     */
    @Override
    public void onClick(View view) {

    }


}

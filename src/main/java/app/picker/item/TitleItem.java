/*
 * Shows one fixed title string in a title view, using the span given to the base item.
 */
package app.picker.item;

import adapter.BaseItem;

import views.TitleView;

public class TitleItem extends BaseItem<TitleView> {
    private String title;

    public TitleItem(String title, int span) {
        super(TitleView.class, span);
        this.title = title;
    }

    @Override
    public void bind(TitleView x, int p, int count) {
        super.bind(x, p, count);
        x.setTitle(title);
    }
}

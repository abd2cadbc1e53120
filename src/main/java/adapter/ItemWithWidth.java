/*
 * Spacer row that sets its SpaceWidthView's width to the given value on every bind.
 */
package adapter;

import app.list.SpaceWidthView;

public class ItemWithWidth extends BaseItem<SpaceWidthView> {
    private int width;

    public ItemWithWidth(int width) {
        super(SpaceWidthView.class);
        this.width = width;
    }

    @Override
    public void bind(SpaceWidthView view, int position, int total) {
        super.bind(view, position, total);
        view.setWidth(width);
    }
}

/*
 * Spacer row that sets its SpaceHeightView's height to count on every bind; the no-argument
 * constructor uses 1.
 */
package adapter;

import app.list.SpaceHeightView;

/**
 * 按指定值设置SpaceHeightView高度的item
 */
public class ItemWithCount extends BaseItem<SpaceHeightView> {

    private int count;

    public ItemWithCount() {
        this(1);
    }

    @Override
    public void bind(SpaceHeightView data, int iOffset, int iCount) {
        super.bind(data, iOffset, iCount);
        // Runs after super.bind, so the height is applied on each rebind as well.
        data.setHeight(count);
    }

    public ItemWithCount(int count) {
        super(SpaceHeightView.class);
        this.count = count;
    }
}

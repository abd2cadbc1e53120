package ui.list;

import adapter.BaseItem;
import item.ItemView;

public class ItemAdapter extends BaseItem<ItemView> {

	private int itemWidth;
	public ItemAdapter(int width, int i) {
		super(ItemView.class, i);
		itemWidth = width;
	}

	@Override
	public void bind(ItemView object, int position, int total) {
		super.bind(object, position, total);
		// Every bound view gets the same width given to the constructor.
		object.setItemWidth(itemWidth);
	}
}

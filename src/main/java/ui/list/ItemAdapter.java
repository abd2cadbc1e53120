package ui.list;

import adapter.BaseItem;
import item.ItemView;

public class ItemAdapter extends BaseItem<ItemView> {

	private int titleRes;
	public ItemAdapter(int titleRes, int i) {
		super(ItemView.class, i);
		this.titleRes = titleRes;
	}

	@Override
	public void bind(ItemView object, int position, int total) {
		super.bind(object, position, total);
		// Every bound header shows the title given to the constructor.
		object.setTitle(titleRes);
	}
}

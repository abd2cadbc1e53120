/*
 * A row of exactly three SubtitleSelectItemHolder instances, each built over its own child root of
 * this layout. They can be reached by index through the items array or by their own getters, and
 * bulk setters apply check states, check-card visibility or thumbnails to them. The layout
 * switches on the context's "alignRight" flag.
 */
package app.preview;

import cn.com.garnolio.tailor.R;

import app.list.ViewComponent;

public class SubtitleSelectionHolder extends ViewComponent {
    private SubtitleSelectItemHolder preview0;
    private SubtitleSelectItemHolder preview1;
    private SubtitleSelectItemHolder preview2;
    private SubtitleSelectItemHolder[] items;

    @Override
    protected void setupViews() {
    }

    @Override
    protected void findViews() {
        preview0 = ViewComponent.createForView(SubtitleSelectItemHolder.class,
                view.findViewById(R.id.preview0Root), getContext());
        preview1 = ViewComponent.createForView(SubtitleSelectItemHolder.class,
                view.findViewById(R.id.preview1Root), getContext());
        preview2 = ViewComponent.createForView(SubtitleSelectItemHolder.class,
                view.findViewById(R.id.preview2Root), getContext());
        // The array order fixes the index used by getItem and setCheckedStates: 0, 1, 2.
        this.items = new SubtitleSelectItemHolder[] {preview0, preview1, preview2};
    }

    @Override
    protected int getLayoutId() {
        if(context.getBoolean("alignRight")) {
            return R.layout.ta_item_subtitle_sel_v;
        }
        return R.layout.ta_item_subtitle_sel;
    }

    public SubtitleSelectItemHolder getItem(int index) {
        // Valid indexes are 0 to 2; any other index throws ArrayIndexOutOfBoundsException.
        return this.items[index];
    }

    public SubtitleSelectItemHolder getPreview0() {
        return preview0;
    }

    public SubtitleSelectItemHolder getPreview1() {
        return preview1;
    }

    public SubtitleSelectItemHolder getPreview2() {
        return preview2;
    }

    public SubtitleSelectionHolder setCheckedStates(boolean[] checkStates) {
        // Goes by the array's length: a shorter array such as {true, false} sets only items 0 and
        // 1, and one longer than three throws at index 3.
        for (int i = 0; i < checkStates.length; i++) {
            getItem(i).setChecked(checkStates[i]);
        }
        return this;
    }

    /**
     * Shows or hides the check card on all three items and leaves their checked state alone.
     */
    public SubtitleSelectionHolder setAllChecked(final boolean checked) {
        int count = items.length;
        for (int i = 0; i < count; i++) {
            getItem(i).setCardVisible(checked);
        }
        return this;
    }

    public SubtitleSelectionHolder setPreview0Image(String thumbnailImage, int expectWidth, int expectHeight) {
        // A null or empty path leaves this slot invisible but still sized.
        this.preview0.setImage(thumbnailImage, expectWidth, expectHeight);
        return this;
    }

    public SubtitleSelectionHolder setPreview1Image(String thumbnailImage, int expectWidth, int expectHeight) {
        this.preview1.setImage(thumbnailImage, expectWidth, expectHeight);
        return this;
    }

    public SubtitleSelectionHolder setPreview2Image(String thumbnailImage, int expectWidth, int expectHeight) {
        this.preview2.setImage(thumbnailImage, expectWidth, expectHeight);
        return this;
    }
}

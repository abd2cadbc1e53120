package views;

import item.ItemView;

/**
 * Header row of a grid showing a ready-made title text (the section header with a plain string).
 */
public class TitleView extends ItemView {

    public TitleView setTitle(String title) {
        titleText.setText(title);
        return this;
    }
}

/*
 * Maps an integer type constant to a drawable resource id; 100 to 103 and 105 have entries, and
 * any other value, including 104, returns 0.
 */
package app.resource;

import cn.com.garnolio.tailor.R;

public class DrawableMapper {
    public static int toDrawableRes(int typeConst) {
        switch (typeConst) {
            case 100:
                return R.drawable.ta_base_ic_img_holder;
            case 101:
                return R.drawable.ta_base_ic_subtitles2;
            case 102:
                return R.drawable.ta_base_ic_gif;
            case 103:
                return R.drawable.ta_base_ic_video_2_img;
            case 105:
                return R.drawable.ta_base_ic_play;
            default:
                return 0;
        }
    }
}

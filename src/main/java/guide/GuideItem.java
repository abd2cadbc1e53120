/*
 * Binds one help-video entry to a GuideView row and, as that row's listener, turns a tap into
 * navigation keyed by the entry's video id.
 */
package guide;

import adapter.BaseItem;

import app.router.core.Router;

import cn.com.garnolio.tailor.model.GuideInfo;

/**
 * A help video from the remote config; a tap opens it through the "/youtube/:video_id" route.
 */
public class GuideItem extends BaseItem<GuideView> implements GuideView.Listener {
    private final GuideInfo info;

    public GuideItem(GuideInfo info) {
        super(GuideView.class);
        this.info = info;
    }

    @Override
    public void bind(GuideView view, int position, int size) {
        super.bind(view, position, size);
        // Setting this item as the listener lets GuideView's click callback reach onClick below;
        // the chained setters fill the row, and the thumbnail address is built from the same video
        // id.
        view.setListener(this)
                .setTitle(info.getTitle())
                .setDuration(info.getDur_label())
                .setThumbnail("https://img.youtube.com/vi/" + info.getVideo_id() + "/mqdefault.jpg");
    }

    @Override
    public void onClick() {
        // The activity comes from host, which BaseItem provides, and is passed to Router as the
        // navigation context.
        Router.getInstance().navigate(host.getActivity(), "/youtube/" + info.getVideo_id());
    }
}

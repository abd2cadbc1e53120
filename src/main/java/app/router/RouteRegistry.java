/*
 * Registers three path handlers on the Router singleton: a video id route, the help-and-guide
 * screen, and a web page route that takes its target from a url parameter. Each handler returns
 * true once it has launched something.
 */
package app.router;

import android.app.Activity;
import android.text.TextUtils;

import app.router.core.Request;
import app.router.core.Router;

import app.util.YouTubeLauncher;

import cn.com.garnolio.common.web.WebViewActivity;
import cn.com.garnolio.tailor.setting.HelpAndGuideActicity;

import java.net.URLDecoder;

public class RouteRegistry {

    public static void registerRoutes() {
        // The :video_id segment is read back with getParam("video_id") and passed to
        // YouTubeLauncher.openVideo.
        Router.getInstance().register("/youtube/:video_id", new Router.Handler() {
            @Override
            public boolean handle(Activity activity, Request request) {
                String videoId = request.getParam("video_id");
                YouTubeLauncher.openVideo(activity, videoId);
                return true;
            }
        });
        Router.getInstance().register("/act/guide", new Router.Handler() {
            @Override
            public boolean handle(Activity activity, Request request) {
                HelpAndGuideActicity.start(activity);
                return true;
            }
        });
        Router.getInstance().register("/web", new Router.Handler() {
            @Override
            public boolean handle(Activity activity, Request request) {
                String url = request.getParam("url");
                if(TextUtils.isEmpty(url)){
                    return false;
                }
                try {
                    // URLDecoder turns %XX escapes and + into characters, e.g. "a%20b+c" becomes
                    // "a b c"; if decoding throws, the error is printed and the raw value is used.
                    url = URLDecoder.decode(url,"utf-8");
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(TextUtils.isEmpty(url)){
                    return false;
                }
                WebViewActivity.start(activity,url);
                return true;
            }
        });
    }
}

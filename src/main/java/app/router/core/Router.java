/*
 * Matches in-app urls against registered path patterns and runs the handler of the first match.
 * navigate splits the url at its first '?' and tries each pattern in registration order. match
 * compares the slash-separated segments and fills the placeholders. The query pairs are then
 * added, and the Request goes to the handler.
 */
package app.router.core;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-app url router, one for the process. Patterns are paths whose segments may be ":name"
 * placeholders, e.g. "/youtube/:video_id"; "/web?url=..." matches "/web" and carries the query.
 */
public class Router {

    public interface Handler {
        boolean handle(Activity activity, Request request);
    }

    /**
     * volatile, so the double-checked lazy creation in getInstance publishes a fully built Router.
     */
    private static volatile Router instance;

    /**
     * Registration order decides which pattern wins. Registering a pattern again replaces its
     * handler but keeps its place.
     */
    private final Map<String, Handler> routes = new LinkedHashMap<>();

    public static Router getInstance() {
        if (instance == null) {
            synchronized (Router.class) {
                if (instance == null) {
                    instance = new Router();
                }
            }
        }
        return instance;
    }

    private Router() {
    }

    public synchronized void register(String pattern, Handler handler) {
        routes.put(pattern, handler);
    }

    /**
     * Runs the handler of the first pattern that matches the url's path. Returns false when none
     * matches or the handler declines.
     */
    public boolean navigate(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String path = url;
        String query = null;
        int q = url.indexOf('?');
        if (q >= 0) {
            path = url.substring(0, q);
            query = url.substring(q + 1);
        }
        Map<String, Handler> current;
        // Copied under the lock, so a handler may register routes while this loop runs.
        synchronized (this) {
            current = new LinkedHashMap<>(routes);
        }
        for (Map.Entry<String, Handler> route : current.entrySet()) {
            Request request = match(route.getKey(), path, url);
            if (request != null) {
                addQuery(request, query);
                // The first match ends the search. Its handler's answer is returned even when
                // false, and later patterns are not tried.
                return route.getValue().handle(activity, request);
            }
        }
        Log.w("Router", "no route for " + url);
        return false;
    }

    private static String[] segments(String path) {
        String trimmed = path;
        // Strips every leading and trailing slash, e.g. "/youtube/abc/" gives [youtube, abc]. "/"
        // becomes "", which splits to one empty segment.
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed.split("/");
    }

    private static Request match(String pattern, String path, String url) {
        String[] expected = segments(pattern);
        String[] actual = segments(path);
        if (expected.length != actual.length) {
            return null;
        }
        Request request = new Request(url);
        for (int i = 0; i < expected.length; i++) {
            if (expected[i].startsWith(":")) {
                // A placeholder rejects an empty segment, such as the middle one of "a//b".
                if (actual[i].isEmpty()) {
                    return null;
                }
                request.putParam(expected[i].substring(1), actual[i]);
            } else if (!expected[i].equals(actual[i])) {
                return null;
            }
        }
        return request;
    }

    /**
     * Runs after match, so a query key named like a placeholder replaces the path value. Each pair
     * splits at its first '=', e.g. "url=a=b&full" gives url="a=b" and full="". Empty pairs are
     * skipped.
     */
    private static void addQuery(Request request, String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.putParam(pair.substring(0, eq), pair.substring(eq + 1));
            } else if (!pair.isEmpty()) {
                request.putParam(pair, "");
            }
        }
    }
}

package app.router.core;

import java.util.HashMap;
import java.util.Map;

/**
 * One navigation request: the url, the values of the pattern's ":name" segments and the query
 * values. Query values are kept as they appear in the url (not decoded).
 */
public class Request {
    private final String url;
    private final Map<String, String> params = new HashMap<>();

    public Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    void putParam(String name, String value) {
        params.put(name, value);
    }

    /**
     * Path parameter or query value; null when absent.
     */
    public String getParam(String name) {
        return params.get(name);
    }
}

package transfer;

import android.text.TextUtils;
import android.util.Pair;

import app.task.TaskRegistry;
import app.util.AppContext;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the tokens of the web UI assets, one line at a time. {{name}} is the app string of that
 * name in the current language (HTML-escaped in the page, a quoted string literal in scripts);
 * fileupload.js also gets {{chunkSize}} and filedownload.js {{files}}, the queued files as JSON.
 */
public class PageTemplates {

    /** Bytes per upload chunk. */
    public static final int CHUNK_SIZE = 2 * 1024 * 1024;

    private static final Pattern TOKEN = Pattern.compile("\\{\\{(\\w+)\\}\\}");

    public static String fillIndexPage(String line) {
        return fillStrings(line, false);
    }

    public static String fillUploadScript(String line) {
        return fillStrings(line.replace("{{chunkSize}}", String.valueOf(CHUNK_SIZE)), true);
    }

    public static String fillDownloadScript(String line) {
        if (line.contains("{{files}}")) {
            line = line.replace("{{files}}", queuedFiles());
        }
        return fillStrings(line, true);
    }

    private static String fillStrings(String line, boolean script) {
        Matcher matcher = TOKEN.matcher(line);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            int id = AppContext.getContext().getResources().getIdentifier(matcher.group(1), "string", AppContext.getPackageName());
            String text = id != 0 ? AppContext.getString(id) : "";
            text = script ? JSONObject.quote(text) : TextUtils.htmlEncode(text);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String queuedFiles() {
        JSONArray array = new JSONArray();
        List<Pair<String, File>> tasks = TaskRegistry.getInstance().getTasks();
        try {
            for (Pair<String, File> task : tasks) {
                JSONObject object = new JSONObject();
                object.put("fileId", task.first);
                object.put("name", task.second.getName());
                object.put("size", task.second.length());
                array.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }
}

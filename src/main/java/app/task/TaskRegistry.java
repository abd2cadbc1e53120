package app.task;

import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the transfer server holds for the browser: the clipboard texts received (id = receive time
 * in millis) and the files queued for download (key = "length_lastModified"). Lists come newest
 * first. Shared by the server thread and the UI, so every method locks.
 */
public class TaskRegistry {

    private static final TaskRegistry INSTANCE = new TaskRegistry();

    private final LinkedHashMap<String, String> entries = new LinkedHashMap<>();
    private final LinkedHashMap<String, File> tasks = new LinkedHashMap<>();

    public static TaskRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register(String id, String content) {
        entries.put(id, content);
    }

    public synchronized List<Pair<String, String>> getPairs() {
        List<Pair<String, String>> pairs = new ArrayList<>();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            pairs.add(0, new Pair<>(entry.getKey(), entry.getValue()));
        }
        return pairs;
    }

    public synchronized void removeEntry(String id) {
        entries.remove(id);
    }

    public synchronized void add(String key, File file) {
        tasks.put(key, file);
    }

    /**
     * Null when nothing is queued under the key.
     */
    public synchronized String getFilePath(String key) {
        File file = tasks.get(key);
        return file != null ? file.getAbsolutePath() : null;
    }

    public synchronized List<File> getFiles() {
        List<File> files = new ArrayList<>();
        for (File file : tasks.values()) {
            files.add(0, file);
        }
        return files;
    }

    /**
     * The queued keys with their files, newest first.
     */
    public synchronized List<Pair<String, File>> getTasks() {
        List<Pair<String, File>> list = new ArrayList<>();
        for (Map.Entry<String, File> entry : tasks.entrySet()) {
            list.add(0, new Pair<>(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    public synchronized void removeTask(String key) {
        tasks.remove(key);
    }
}

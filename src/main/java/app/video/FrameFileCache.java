/*
 * Caches frame image File objects per key, which getFrameFiles treats as a video path, in three
 * maps guarded by the instance lock. getFrameFiles builds and memoizes an ordered list of
 * "<time>.png" files for a video, reusing any File already in that key's name-to-file map.
 * scanDirectory fills that map and the name set from a directory listing, and addFile records one
 * file in both. hasName reads only the name set and getFile only the map, so a File created by
 * getFrameFiles is returned by getFile while hasName stays false until it is scanned or added.
 * Calling getFrameFiles first creates the map for its path, after which scanDirectory for that key
 * returns without listing anything.
 */
package app.video;

import app.util.FileUtil;

import cn.com.garnolio.tailor.model.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 帧缓存
 */
public class FrameFileCache {

    /**
     * Volatile so the double-checked lock in getInstance never exposes a partly built instance.
     */
    private volatile static FrameFileCache instance;

    /*
     * frame lists of each video
     */
    private HashMap<String, List<File>> frameLists;
    /**
     * Names known to exist per key, filled only by scanDirectory and addFile.
     */
    private HashMap<String, HashSet<String>> namesByKey;
    /**
     * Per key, file name to File; its presence also marks the key as done for scanDirectory.
     */
    private HashMap<String, HashMap<String,File>> filesByKey;


    private FrameFileCache() {
        frameLists = new HashMap<>();
        filesByKey = new HashMap<>();
        namesByKey = new HashMap<>();
    }

    /** 获取单例 */
    public static FrameFileCache getInstance() {
        // The outer test skips the lock once the instance exists; the inner test stops two threads
        // that both saw null from creating two instances.
        if (instance == null) {
            synchronized (FrameFileCache.class) {
                if (instance == null) {
                    instance = new FrameFileCache();
                }
            }
        }
        return instance;
    }

    /**
     * Creates the inner map on first use of a key; a later file with the same name replaces the
     * earlier entry.
     */
    private synchronized void putFile(HashMap<String, HashMap<String, File>> hashMap, String key, File file) {
        HashMap<String, File> files = hashMap.get(key);
        if (files == null) {
            files = new HashMap<>();
            hashMap.put(key, files);
        }
        files.put(file.getName(), file);
    }

    /** 包含文件 */
    public synchronized boolean hasName(String key, String name) {
        HashSet<String> hashSet = namesByKey.get(key);
        return hashSet != null && hashSet.contains(name);
    }

    /** 获取文件 */
    public synchronized File getFile(String key, String name) {
        HashMap<String, File> hashMap = filesByKey.get(key);
        if (hashMap != null) {
            return hashMap.get(name);
        } else {
            return null;
        }
    }

    /** 查给定视频列表的路径,原文件不一定存在 */
    public synchronized List<File> getFrameFiles(VideoInfo videoInfo, String videoPath) {
        // Returns the memoized list itself, so callers share one list and later changes to the
        // video's time list are not picked up.
        List<File> files = frameLists.get(videoPath);
        if (files != null) {
            return files;
        }
        List timeList = videoInfo.getFrameTimeList();
        files = new ArrayList<File>();
        int len = timeList.size();
        String root = FileUtil.getExternalDirPath(videoPath);
        HashMap<String, File> hm = filesByKey.get(videoPath);
        if (hm == null) {
            hm = new HashMap<>();
            filesByKey.put(videoPath, hm);
        }
        for (int i = 0; i < len; i++) {
            // Each time value becomes a name by string concatenation, e.g. 1500 gives "1500.png";
            // root and name are joined with no separator added.
            String name = timeList.get(i) + ".png";
            File f = hm.get(name);
            if (f == null) {
                f = new File(root + name);
                hm.put(name, f);
            }
            files.add(f);
        }
        frameLists.put(videoPath, files);
        return files;
    }

    /** 扫描文件夹 */
    public synchronized void scanDirectory(String key) {
        HashMap<String, File> files = filesByKey.get(key);
        // An existing map means the key was scanned already or filled by getFrameFiles, so the
        // directory is not listed again.
        if (files != null) return;

        File dir = FileUtil.getExternalDir(key);
        // A missing directory or failed listing gives a count of zero, yet the empty maps are
        // still stored, marking the key as scanned.
        File[] dirFiles = dir != null ? dir.listFiles() : null;
        int count = dirFiles != null ? dirFiles.length : 0;

        if (files == null) {
            files = new HashMap<>();
            filesByKey.put(key, files);
        }

        HashSet<String> hashSet = namesByKey.get(key);
        if (hashSet == null) {
            hashSet = new HashSet<>();
            namesByKey.put(key, hashSet);
        }

        for (int i = 0; i < count; i++) {
            files.put(dirFiles[i].getName(), dirFiles[i]);
            hashSet.add(dirFiles[i].getName());
        }
    }

    /** 添加缓存 */
    public synchronized void addFile(String key, File file) {
        // Null files are ignored rather than recorded.
        if (file == null) return;
        putFile(filesByKey, key, file);
        HashSet<String> hashSet = namesByKey.get(key);
        if (hashSet == null) {
            hashSet = new HashSet<>();
            namesByKey.put(key, hashSet);
        }
        hashSet.add(file.getName());
    }
}

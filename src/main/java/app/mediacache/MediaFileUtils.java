/*
 * Static helpers for files whose names begin with a millisecond timestamp: they list a directory's
 * regular files or subdirectories, sort them by the number parsed from the name, and read a width
 * and height encoded as timestamp_WIDTHxHEIGHT.ext. Every sort parses names with Long.parseLong
 * inside its comparator, so one name that does not start with digits makes the sort throw.
 * listFilesOrdered, and listFiles through it, delete zero-length files while listing.
 */
package app.mediacache;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaFileUtils {

    /**
     * Returned as is, not copied, for every unreadable name, so a caller that writes into the
     * result changes it for all later callers.
     */
    public static final int[] defaultSize = {0,0};


    /**
     * 获取 ts开头毫秒值，用于排序
     */
    public static long parseLeadingTimestamp(File file) {
        // Parses the text before the first underscore, or the whole name when there is none or the
        // name starts with one; 1234_ab gives 1234, while 1234.png throws NumberFormatException.
        String name = file.getName();
        int index = name.indexOf("_");
        long ret = 0;
        if (index > 0) {
            ret = Long.parseLong(name.substring(0, index));
        } else {
            ret = Long.parseLong(name);
        }
        return ret;
    }

    public static String fileSignature(File file) {
        // Concatenates the length in bytes and the last-modified milliseconds as decimal text with
        // no separator, e.g. 12 and 345 give 12345.
        return "" + file.length() + file.lastModified();
    }

    public static long fileTimestamp(File file) {
        final String name = file.getName();
        return nameTimestamp(name);
    }

    /**
     * Cuts at the first underscore if it is past index 0, else at the first dot: 123_640x480.png
     * and 123.png both give 123; a name with neither makes indexOf return -1 and substring throw.
     */
    public static long nameTimestamp(String fileName) {
        int tail = fileName.indexOf("_");
        if (tail <= 0) {
            // 没有_时，取.之前的部分
            tail = fileName.indexOf(".");
        }
        return  Long.parseLong(fileName.substring(0, tail));
    }

    public static String[] splitFileNameParts(File file) {
        String fileName = file.getName();
        return splitNameParts(fileName);
    }

    public static String[] splitNameParts(String fileName) {
        // Drops everything from the first dot, then splits on underscores: 123_640x480.png gives
        // [123, 640x480].
        return fileName.split("\\.")[0].split("_");
    }

    public static long fileTimestampOf(File file) {
        final String name = file.getName();
        return nameTimestampOf(name);
    }

    /**
     * Same parsing as nameTimestamp; listFilesByFileTimestamp and sortByFileTimestamp use this
     * pair.
     */
    public static long nameTimestampOf(String fileName) {
        int tail = fileName.indexOf("_");
        if (tail <= 0) {
            // 没有_时，取.之前的部分
            tail = fileName.indexOf(".");
        }
        return  Long.parseLong(fileName.substring(0, tail));
    }

    /**
     * 从图片文件名中获取宽度和高度
     * @param file 文件名格式为 时间戳_宽度x高度.扩展名
     * @return 宽度和高度的数组
     */
    public static int[] readImageSize(File file) {
        try {
            if (file == null) {
                return defaultSize;
            }
            // For 123_640x480.jpg, parts[1] is 640x480.jpg, sizes becomes [640, 480.jpg], the
            // extension is cut and {640, 480} is returned; a name missing either separator throws
            // inside the try and falls back to defaultSize.
            String[] parts = file.getName().split("_");
            String[] sizes = parts[1].split("x");
            int dot = sizes[1].indexOf(".");
            if (dot > 0) {
                sizes[1] = sizes[1].substring(0, dot);
            }
            return new int[] { Integer.parseInt(sizes[0]), Integer.parseInt(sizes[1]) };
        }
        catch (Exception e) {
            Log.i("zl", "==getImgFileWH==" + file.getName());
            e.printStackTrace();
        }
        return defaultSize;
    }

    public static List<File> listFiles(File root) {
        return listFilesOrdered(root, false);
    }

    /**
     * 获取目录下所有文件(按时间排序)
     */
    public static List<File> listFilesOrdered(File root, boolean asc) {
        // Keeps only regular files longer than zero bytes, deleting the empty ones, then orders by
        // fileTimestamp, oldest first when asc is true and newest first otherwise; a missing or
        // unreadable root gives an empty list.
        File[] files = root.listFiles();
        List<File> filterFiles = new ArrayList<>();
        int filesLength = files != null ? files.length : 0;
        for (int i = 0; i < filesLength; i++) {
            if (files[i].isFile()) {
                //排除空文件
                if (files[i].length() > 0) {
                    filterFiles.add(files[i]);
                } else {
                    //删除空文件
                    files[i].delete();
                }
            }
        }
        // The comparators return the sign of the long difference instead of casting it to int,
        // which would wrap for gaps over about 24 days.
        Collections.sort(filterFiles, asc ? new Comparator<File>() {
            public int compare(File arg0, File arg1) {
                long diff =  fileTimestamp(arg0) - fileTimestamp(arg1);
                return diff > 0 ? 1 : diff == 0 ? 0 : -1;
            }
        } : new Comparator<File>() {
            public int compare(File arg0, File arg1) {
                long diff = fileTimestamp(arg0) - fileTimestamp(arg1);
                return diff > 0 ? -1 : diff == 0 ? 0 : 1;
            }
        });
        return filterFiles;
    }

    public static List<File> listDirectories(File root) {
        return listDirectoriesExcluding(root,"");
    }

    /**
     * A null or empty excludingSubstr keeps every subdirectory; otherwise names containing it are
     * dropped. Results are sorted newest first by parseLeadingTimestamp, so each kept directory
     * name must be a number, optionally followed by an underscore and more text.
     */
    public static List<File> listDirectoriesExcluding(File root, String excludingSubstr) {
        File[] files = root.listFiles();
        List<File> filterFiles = new ArrayList<>();
        int filesLength = files != null ? files.length : 0;
        if (TextUtils.isEmpty(excludingSubstr)) {
            for (int i = 0; i < filesLength; i++) {
                if (files[i].isDirectory()) {
                    filterFiles.add(files[i]);
                }
            }
        } else {
            //排除包含excludingSubstr的目录
            for (int i = 0; i < filesLength; i++) {
                File file = files[i];
                if (file.isDirectory() && !file.getName().contains(excludingSubstr)) {
                    filterFiles.add(files[i]);
                }
            }
        }

        Collections.sort(filterFiles, new Comparator<File>() {
            public int compare(File arg0, File arg1) {
                long diff =  parseLeadingTimestamp(arg0) - parseLeadingTimestamp(arg1);
                return diff > 0 ? -1 : diff == 0 ? 0 : 1;
            }
        });
        return filterFiles;
    }

    // 按开头时间戳降序
    public static List<File> sortByLeadingTimestamp(List<File> files) {
        // Sorts the given list in place, newest first, and returns that same list.
        Collections.sort(files, new Comparator<File>() {
            public int compare(File arg0, File arg1) {
                long diff = parseLeadingTimestamp(arg0) - parseLeadingTimestamp(arg1);
                return diff > 0 ? -1 : diff == 0 ? 0 : 1;
            }
        });
        return files;
    }

    // 按文件名时间戳降序
    public static List<File> sortByNameTimestamp(List<File> files) {
        Collections.sort(files, new Comparator<File>() {
            public int compare(File arg0, File arg1) {
                long diff = fileTimestamp(arg0) - fileTimestamp(arg1);
                return diff > 0 ? -1 : diff == 0 ? 0 : 1;
            }
        });
        return files;
    }

    /**
     * 获取目录下所有文件(按文件名时间戳升序)
     */
    public static List<File> listFilesByFileTimestamp(File dir) {
        // Unlike listFilesOrdered, keeps zero-length files, deletes nothing and orders oldest
        // first.
        File[] files = dir.listFiles();
        List<File> filterFiles = new ArrayList<>();
        int filesLength = files != null ? files.length : 0;
        for (int i = 0; i < filesLength; i++) {
            if (files[i].isFile()) {
                filterFiles.add(files[i]);
            }
        }

        Collections.sort(filterFiles, new Comparator<File>() {
            public int compare(File arg0, File arg1) {
                long diff =  fileTimestampOf(arg0) - fileTimestampOf(arg1);
                return diff > 0 ? 1 : diff == 0 ? 0 : -1;
            }
        });
        return filterFiles;
    }

    public static ArrayList<String> listFilePaths(File dir) {
        List<File> fileList = listFilesByFileTimestamp(dir);
        int size = fileList.size();
        ArrayList<String> filePathList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            filePathList.add(fileList.get(i).getAbsolutePath());
        }
        return filePathList;
    }

    //按文件名时间戳排序
    public static List<File> sortByFileTimestamp(List<File> files, final boolean orderByDesc) {
        // Sorts in place: with orderByDesc true a larger timestamp returns 1 and goes later, so
        // the oldest comes first; with false, timestamps 5 and 9 give diff -4, return 1, and 9 is
        // placed first.
        Collections.sort(files, new Comparator<File>() {
            public int compare(File arg0, File arg1) {
                final long diff =  fileTimestampOf(arg0) - fileTimestampOf(arg1);
                if (orderByDesc) {
                    //升序:早期的排在前面
                    return diff > 0 ? 1 : diff == 0 ? 0 : -1;
                }
                //降序:最新的排在前面
                return diff > 0 ? -1 : diff == 0 ? 0 : 1;
            }
        });
        return files;
    }

}

package app.mediacache;

import app.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import of.c_2;
import of.d_2;
import of.e_2;
import qe.a_2;

public class MediaFileLoader {

    public static c_2<ArrayList<a_2>> listMediaFiles(final String folder){
        return c_2.d(new e_2<ArrayList<a_2>>() {
            @Override
            public void a(d_2<ArrayList<a_2>> emitter) {
                ArrayList<a_2> mfList = new ArrayList<>();
                final File root = new File(folder);
                final List<File> files = MediaFileUtils.listFiles(root);
                // For folders ending in "bmpedit", files from every gif subdirectory are merged
                // in. The whole list is then re-sorted with the newest name timestamp first.
                if (folder.endsWith("bmpedit")) {
                    //同时加入gif目录下各子目录的文件
                    final File gifDir = FileUtil.getExternalDir("gif/");
                    final File[] gifFiles = gifDir.listFiles();
                    int gifFilesLength = gifFiles != null ? gifFiles.length : 0;
                    for (int i = 0; i < gifFilesLength; i++) {
                        files.addAll(MediaFileUtils.listFilesByFileTimestamp(gifFiles[i]));
                    }
                    MediaFileUtils.sortByFileTimestamp(files, false);
                }
                long mediaType = -2L;
                // Entries get type -3 when the path contains "/videoframe/", else -2.
                if (folder.contains("/videoframe/")) {
                    mediaType = -3L;
                }

                a_2 mf = null;
                File file = null;
                for (int i = 0, len = files.size(); i < len; i++) {
                    mf = new a_2();
                    file = files.get(i);
                    mf.X(mediaType);
                    mf.o0(file.getName());
                    mf.A0(files.get(i).getAbsolutePath());
                    mf.y0(files.get(i).getAbsolutePath());
                    mfList.add(mf);
                }
                // Emits exactly one list, possibly empty, then completes.
                emitter.a(mfList);
                emitter.onComplete();
            }
        });
    }

    public static c_2<ArrayList<a_2>> listVideoEditFiles(){
        return c_2.d(new e_2<ArrayList<a_2>>() {
            @Override
            public void a(d_2<ArrayList<a_2>> emitter) {
                final File videoEditDir = FileUtil.getExternalDir("videoedit/");
                final File[] dirs = videoEditDir.listFiles();
                List<File> files = new ArrayList<>();
                int dirsLength = dirs != null ? dirs.length : 0;
                for (int i = 0; i < dirsLength; i++) {
                    List<File> filesInDir = MediaFileUtils.listFiles(dirs[i]);
                    if (filesInDir.size() > 0) {
                        files.addAll(filesInDir);
                    } else {
                        //删除空目录
                        dirs[i].delete();
                    }
                }
                //添加videocap目录下的文件
                List<File> archiveFiles = MediaFileUtils.listFiles(FileUtil.getExternalDir("videocap/"));
                if (archiveFiles.size() > 0) {
                    files.addAll(archiveFiles);
                }
                // Entries from both sources are ordered with the newest name timestamp first. A
                // name without a numeric prefix throws here.
                MediaFileUtils.sortByNameTimestamp(files);
                ArrayList<a_2> mediaFileEntries = new ArrayList<>();

                a_2 fileEntry = null;
                for (int i = 0, len = files.size(); i < len; i++) {
                    fileEntry = new a_2();
                    fileEntry.X(-2L);
                    fileEntry.A0(files.get(i).getAbsolutePath());
                    fileEntry.y0(files.get(i).getAbsolutePath());
                    mediaFileEntries.add(fileEntry);
                }
                emitter.a(mediaFileEntries);
                emitter.onComplete();
            }
        });
    }
}

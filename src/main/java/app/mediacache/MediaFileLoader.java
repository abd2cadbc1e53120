/*
 * Wraps directory scans in RxJava Observables: nothing is read until subscription, and each
 * subscription rescans the disk, builds one FileEntry per file and emits the whole list in a
 * single onNext before onComplete. listMediaFiles scans one given folder and, for bmpedit folders,
 * adds files from the gif subfolders. listVideoEditFiles merges the videoedit subfolders with the
 * videocap folder. Both rely on MediaFileUtils for listing and for ordering by the timestamp at
 * the start of each file name.
 */
package app.mediacache;

import app.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import app.file.FileEntry;

public class MediaFileLoader {

    public static Observable<ArrayList<FileEntry>> listMediaFiles(final String folder){
        return Observable.create(new ObservableOnSubscribe<ArrayList<FileEntry>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<FileEntry>> emitter) {
                ArrayList<FileEntry> mfList = new ArrayList<>();
                final File root = new File(folder);
                // Non-empty regular files of the folder, newest name timestamp first; zero-length
                // files are deleted by this call, and a missing folder yields an empty list.
                final List<File> files = MediaFileUtils.listFiles(root);
                if (folder.endsWith("bmpedit")) {
                    //同时加入gif目录下各子目录的文件
                    final File gifDir = FileUtil.getExternalDir("gif/");
                    final File[] gifFiles = gifDir.listFiles();
                    int gifFilesLength = gifFiles != null ? gifFiles.length : 0;
                    for (int i = 0; i < gifFilesLength; i++) {
                        // Each gif subfolder is listed oldest first, so the merged list is
                        // re-sorted below with false, which puts the newest name timestamp first
                        // across all sources.
                        files.addAll(MediaFileUtils.listFilesByFileTimestamp(gifFiles[i]));
                    }
                    MediaFileUtils.sortByFileTimestamp(files, false);
                }
                long mediaType = -2L;
                if (folder.contains("/videoframe/")) {
                    mediaType = -3L;
                }

                FileEntry mf = null;
                File file = null;
                for (int i = 0, len = files.size(); i < len; i++) {
                    mf = new FileEntry();
                    file = files.get(i);
                    mf.setBucketId(mediaType);
                    mf.setFileName(file.getName());
                    mf.setPath(files.get(i).getAbsolutePath());
                    mf.setRealPath(files.get(i).getAbsolutePath());
                    mfList.add(mf);
                }
                // Exceptions thrown above, such as a NumberFormatException while sorting a file
                // name without a leading number, reach subscribers through onError instead of this
                // list.
                emitter.onNext(mfList);
                emitter.onComplete();
            }
        });
    }

    public static Observable<ArrayList<FileEntry>> listVideoEditFiles(){
        return Observable.create(new ObservableOnSubscribe<ArrayList<FileEntry>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<FileEntry>> emitter) {
                final File videoEditDir = FileUtil.getExternalDir("videoedit/");
                final File[] dirs = videoEditDir.listFiles();
                List<File> files = new ArrayList<>();
                int dirsLength = dirs != null ? dirs.length : 0;
                for (int i = 0; i < dirsLength; i++) {
                    List<File> filesInDir = MediaFileUtils.listFiles(dirs[i]);
                    // A subfolder with no non-empty regular files is deleted once listFiles has
                    // removed its zero-length files; File.delete only removes an empty directory
                    // and its false result is ignored, so a subfolder that still holds subfolders
                    // stays.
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
                // Sorts the merged list newest first by the leading name timestamp.
                MediaFileUtils.sortByNameTimestamp(files);
                ArrayList<FileEntry> mediaFileEntries = new ArrayList<>();

                FileEntry fileEntry = null;
                for (int i = 0, len = files.size(); i < len; i++) {
                    fileEntry = new FileEntry();
                    // Unlike listMediaFiles, entries here always get bucket id -2 and no file
                    // name.
                    fileEntry.setBucketId(-2L);
                    fileEntry.setPath(files.get(i).getAbsolutePath());
                    fileEntry.setRealPath(files.get(i).getAbsolutePath());
                    mediaFileEntries.add(fileEntry);
                }
                emitter.onNext(mediaFileEntries);
                emitter.onComplete();
            }
        });
    }
}

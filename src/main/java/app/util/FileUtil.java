/*
 * Static helpers for files in the app's external files directory and in the public media folders.
 * Bitmaps are written as PNG or JPEG through getAppFile, which creates the subdirectory under
 * getExternalFilesDir first. Saved files can then be published to the gallery: before Android Q by
 * a byte copy into DCIM, and from Q on by a MediaStore insert, a stream copy and an IS_PENDING
 * update. Copying, recursive deletion, renaming, sharing, size formatting and URI existence checks
 * complete the set. The bulk delete and the URI check report raw counts through ProgressCallback,
 * and their Observable wrappers turn those counts into percentages.
 */
package app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.config.AppFlags;
import app.res.ids.ActionLabelIds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

public class FileUtil {
    /**
     * Binary units where each step is 1024 times the previous one, so MEGABYTE is 1,048,576 bytes
     * and GIGABYTE is 1,073,741,824; formatFileSize picks its unit by comparing against them.
     */
    public static final Long KILOBYTE = 1024L;
    public static final Long MEGABYTE = KILOBYTE * KILOBYTE;
    public static final Long GIGABYTE = MEGABYTE * KILOBYTE;

    /**
     * Renames within the same parent directory and replaces any file that already has the new
     * name. The returned File points at the new name whether or not renameTo succeeded, so callers
     * that need certainty must check exists(). When the name is unchanged, nothing on disk is
     * touched.
     */
    public static File renameFile(File file, String newName){
        File newFile = new File(file.getParent(), newName);
        if(!newFile.equals(file)){
            if(newFile.exists()){
                if(newFile.delete()){
                    Log.d("FileUtil", "Delete old " + newName + " file");
                }
            }
            if(file.renameTo(newFile)){
                Log.d("FileUtil", "Rename file to " + newName);
            }
        }
        return newFile;
    }

    /**
     * Path form of saveBitmapAsPng; null means writing failed.
     */
    public static String saveBitmapAsPngPath(String dir, String filename, Bitmap bitmap, boolean overrideExisting){
        File file = saveBitmapAsPng(dir, filename, bitmap, overrideExisting);
        return file != null ? file.getAbsolutePath() : null;
    }

    /**
     * Writes the bitmap as PNG into dir under the app's external files directory. PNG is lossless,
     * so the quality value of 100 has no effect on the output. Returns null if opening,
     * compressing or closing the stream throws.
     */
    public static File saveBitmapAsPng(String dir, String filename, Bitmap bitmap, boolean overrideExisting){
        File file = getAppFile(dir, filename);

        // FileOutputStream truncates an existing file anyway, so overrideExisting only adds an
        // explicit delete beforehand; with false the file is still rewritten.
        if(overrideExisting && file.exists()){
            file.delete();
        }
        try{
            FileOutputStream ostream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            ostream.flush();
            ostream.close();
        }
        catch(Exception e){
            e.printStackTrace();
            Log.i("zl", "======saveBitmap error=======");
            return null;
        }
        return file;
    }

    /**
     * Same as saveBitmapAsJpeg but returns the absolute path, or null on failure; quality runs
     * from 0 to 100, as Bitmap.compress expects.
     */
    public static String saveBitmapAsJpegPath(String dir, String filename, Bitmap bitmap, int quality, boolean overrideExisting){
        File file = getAppFile(dir, filename);
        if(overrideExisting && file.exists()){
            file.delete();
        }
        try{
            FileOutputStream ostream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, ostream);
            ostream.flush();
            ostream.close();
        }
        catch(Exception e){
            e.printStackTrace();
            Log.i("zl", "======saveBitmap error=======");
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * JPEG variant of saveBitmapAsPng with a quality chosen by the caller; lower values give
     * smaller, lossier files. Returns null when any stream step throws.
     */
    public static File saveBitmapAsJpeg(String dir, String filename, Bitmap bitmap, int quality, boolean overrideExisting){
        File file = getAppFile(dir, filename);
        if(overrideExisting && file.exists()){
            file.delete();
        }

        try{
            FileOutputStream ostream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, ostream);
            ostream.flush();
            ostream.close();
            Log.i("zl", "======saveBitmap=======" + file.getAbsolutePath());

        }
        catch(Exception e){
            e.printStackTrace();
            Log.i("zl", "======saveBitmap error=======");
            return null;
        }
        return file;
    }

    /**
     * 保存图片到相册
     */
    public static boolean saveImageToAlbum(String path, String fileName){
        // Below Android Q the file is byte-copied into public DCIM; from Q on it goes through a
        // MediaStore insert, which scoped storage requires.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            return copyToAlbumBeforeQ(path, fileName);
        }
        else{
            return insertMediaToAlbum(path, fileName, false);
        }
    }

    /**
     * 保存视频到相册
     */
    public static boolean saveVideoToAlbum(String path, String fileName){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            return copyToAlbumBeforeQ(path, fileName);
        }
        else{
            return insertMediaToAlbum(path, fileName, true);
        }
    }

    /**
     * 推送媒体文件至相册
     * @param path 要插入文件的原路径
     */
    private static boolean insertMediaToAlbum(String path, String fileName, boolean isVideo){
        // Declared outside the try so that the catch can delete a MediaStore row inserted before a
        // later step failed; this keeps an empty entry out of the gallery.
        Uri uri = null;
        try{
            Context context = AppContext.getContext();
            ContentResolver resolver = context.getContentResolver();
            File srcFile = new File(path);
            //设置文件参数到ContentValues中
            ContentValues values = isVideo ?
                                   videoContentValues(context, srcFile, System.currentTimeMillis(), fileName) :
                                   imageContentValues(context, srcFile, System.currentTimeMillis(), fileName);
            //执行insert操作，向系统文件夹中添加文件
            uri = resolver.insert(isVideo ?
                                      MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                                      MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // 使用流将原始内容复制给uri
            // The copy needs a stream over the descriptor; copyFileToStream leaves the stream
            // open, so it is closed here together with the descriptor.
            try(ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "w");
                FileOutputStream fos = new FileOutputStream(descriptor.getFileDescriptor())){
                // A false result (missing source, or a read or write error) is turned into an
                // exception so that the cleanup in the catch runs.
                if(!copyFileToStream(srcFile, fos)){
                    throw new IOException("Copy to " + uri + " failed");
                }
            }

            // The same ContentValues is reused for the update, so it is cleared first and carries
            // only IS_PENDING=0, which makes the finished item visible to other apps. For videos,
            // whose values set no pending flag, the update only writes 0.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
            //发送广播，通知刷新图库的显示
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return true;
        }
        catch(Exception e){
            e.printStackTrace();
            if(uri != null){
                try{
                    AppContext.getContext().getContentResolver().delete(uri, null, null);
                }
                catch(Exception deleteError){
                    deleteError.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * 小于Android Q版本时使用的保存相册方式
     */
    private static boolean copyToAlbumBeforeQ(String path, String fileName){
        // Pre-Q path: copies into the public DCIM directory and keeps the source file's own name.
        Context context = AppContext.getContext();
        File sourceFile = new File(path);
        String dstDirPath = getDcimPath(fileName);
        File dstFile = copyFile(sourceFile, dstDirPath, sourceFile.getName());
        // copyFile returns the destination File even after an IOException, so comparing lengths is
        // what detects a failed or partial copy. For example, a 5000-byte source that stopped
        // after 4096 bytes gives false.
        if(dstFile == null || dstFile.length() != sourceFile.length()){
            return false;
        }
        Log.i("zl", dstDirPath + "==saveVideoToAlbumBeforeQ===" + sourceFile.getName());
        // The DCIM path ends with a separator, so concatenation yields DCIM/<name>; the scan
        // broadcast asks the media scanner to index the new file.
        Uri uri = Uri.fromFile(new File(dstDirPath + sourceFile.getName()));
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        return true;
    }

    /**
     * Opens the system chooser to send a single file; a null or missing file makes the call a
     * no-op.
     */
    public static void shareFile(Activity activity, File file) {
        if(file != null && file.exists()){
            Intent intentShare = new Intent(Intent.ACTION_SEND);
            Uri imageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                           ? FileProvider.getUriForFile(
                    AppContext.getContext(),
                    AppContext.getPackageName(),
                    file)
                           : Uri.fromFile(file);
            intentShare.putExtra(Intent.EXTRA_STREAM, imageUri);
            intentShare.setType(MimeTypeUtil.getMimeType(file));//此处可发送多种文件
            intentShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//FLAG_ACTIVITY_NEW_TASK，作用新开一个Task
            // Gives the receiving app temporary read access to the content URI; without this flag
            // the target cannot open the FileProvider URI.
            intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(Intent.createChooser(intentShare, AppContext.getString(ActionLabelIds.shareTitle)));
        }
    }

    /**
     * Returns only the regular files in dir, newest first. Subdirectories are skipped, and a dir
     * that is not a directory or cannot be read gives an empty list, because listFiles then
     * returns null.
     */
    public static List<File> listFilesSortedByModified(File dir){
        File[] array = dir.listFiles();
        int size = array != null ? array.length : 0;
        List<File> list = new ArrayList<>();
        for(int i = 0; i < size; i++){
            if(array[i].isFile()){
                list.add(array[i]);
            }
        }
        Collections.sort(list, new Comparator<File>(){
            @Override
            public int compare(File f1, File f2){
                // The long difference is reduced to its sign rather than cast to int, because a
                // cast would truncate gaps longer than about 24.8 days in milliseconds and could
                // flip the order. Subtracting f1 from f2 puts later timestamps first.
                long diff = f2.lastModified() - f1.lastModified();
                if(diff > 0){
                    return 1;
                }
                else if(diff == 0){
                    return 0;
                }
                else{
                    return -1;
                }
            }
        });
        return list;
    }

    /**
     * Byte-copies srcFile to dstPath + dstFileName, so dstPath must end with a separator. Returns
     * null only when the source is missing; after an I/O error the partly written destination File
     * is still returned.
     */
    public static File copyFile(File srcFile, String dstPath, String dstFileName){
        if(!srcFile.exists()){
            if(AppFlags.enabled){
                Log.e("copyFile", "copyFile: src file does not exist! -" + srcFile.getAbsolutePath());
            }
            return null;
        }
        // Missing destination directories, parents included, are created before the output stream
        // opens.
        File dir = new File(dstPath);
        if(!dir.exists()){
            Log.d("copyFile", "copyFile: dir does not exist!");
            dir.mkdirs();
        }
        File newFile = new File(dstPath + dstFileName);
        try(FileInputStream fis = new FileInputStream(srcFile);
            FileOutputStream fos = new FileOutputStream(newFile)){
            byte[] buffer = new byte[1024];
            int len;
            while((len = fis.read(buffer)) != -1){
                fos.write(buffer, 0, len);
            }
            fos.flush();
        }
        catch(IOException e){
            e.printStackTrace();
            Log.e("copyFile", "copyFile: Exception!");
        }
        return newFile;
    }

    /**
     * Streams srcFile into a stream the caller has already opened, in 1 KB chunks. False means the
     * source was missing or a read or write threw, in which case part of the data may already be
     * in fos.
     */
    public static boolean copyFileToStream(File srcFile, FileOutputStream fos){
        if(!srcFile.exists()){
            if(AppFlags.enabled){
                Log.e("copyFile", "copyFile: src file does not exist! -" + srcFile.getAbsolutePath());
            }
            return false;
        }
        try(FileInputStream fis = new FileInputStream(srcFile)){
            byte[] buffer = new byte[1024];
            int len;
            while((len = fis.read(buffer)) != -1){
                fos.write(buffer, 0, len);
            }
            // 输出流由调用方负责flush和close
        }
        catch(IOException e){
            e.printStackTrace();
            Log.e("copyFile", "copyFile: Exception!");
            return false;
        }
        return true;
    }

    /**
     * Copies file into the public Downloads directory without overwriting anything. If a.txt
     * exists, the names tried are a(0).txt, a(1).txt and so on, until one is free.
     */
    public static void copyToDownloads(File file) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+ File.separator;
        String fileName = file.getName();
        File dstFile = new File(path + fileName);
        if(dstFile.exists()){
            // Starts at -1 so that the first increment tests index 0; after the loop, i is the
            // first free index, and the final name is rebuilt from it.
            int i = -1;
            while(dstFile.exists()){
                i++;
               dstFile = new File(path + indexedFileName(fileName, i));
            }
            fileName = indexedFileName(fileName, i);
        }
        FileUtil.copyFile(file, path, fileName);
    }

    /**
     * Creates dir under the app-specific external files directory if it is absent. getAppFile and
     * the path getters call this first, so writes to the location they return find their directory
     * in place.
     */
    private static void ensureExternalDir(String dir){
        File dirFile = new File(AppContext.getContext().getExternalFilesDir(null), dir);
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }
    }

    public static void deleteFile(File srcFile){
        if(srcFile.exists()){
            srcFile.delete();
        }
    }

    /**
     * Deletes a single file or a whole directory tree at path; a path that does not exist is
     * ignored.
     */
    public static void deletePath(String path){
        File file = new File(path);
        if(file.exists()){
            if(file.isFile()){
                file.delete();
            }
            else if(file.isDirectory()){
                deleteRecursively(file);
            }
        }
    }

    /**
     * Deletes depth-first: children go first because File.delete cannot remove a directory that is
     * not empty, then the directory itself goes. Non-directories and null are ignored, and
     * failures of individual deletes are not reported.
     */
    public static void deleteRecursively(File file){
        if(file != null && file.exists() && file.isDirectory()){
            for(File son : file.listFiles()){
                if(son.isFile()){
                    son.delete();
                }
                else if(son.isDirectory()){
                    deleteRecursively(son);
                }
            }
            file.delete();
        }
    }

    /**
     * Deletes files in list order and reports the running count after each one (1, 2, 3 and so on,
     * not a percentage). Only an exception puts a file in the failed list, which stays null when
     * nothing failed. onCompleted is called once at the end, even for a null or empty list.
     */
    public static void deleteFilesWithProgress(List<File> files, ProgressCallback<File> callback){
        // Holds the current file outside the try so that the catch can record which file threw.
        File file = null;
        List<File> failedFosems = null;
        int count = files != null ? files.size() : 0;
        int completed = 0;
        for(int i = 0; i < count; i++){
            try{
                file = files.get(i);
                FileUtil.deleteFile(files.get(i));
                completed++;
                if(callback != null){
                    callback.onProgress(completed);
                }
            }
            catch(Exception e){
                e.printStackTrace();
                if(failedFosems == null){
                    failedFosems = new LinkedList<>();
                }
                failedFosems.add(file);
            }
        }
        if(callback != null){
            callback.onCompleted(failedFosems);
        }
    }

    /**
     * Cold Observable: each subscription reruns the deletion synchronously on the subscribing
     * thread and emits percentages; after 3 of 4 files, progress*100/size gives 75. onComplete is
     * emitted before the caller's callback receives the failed list, and the caller's onProgress
     * is never invoked.
     */
    public static Observable<Integer> deleteFilesObservable(List<File> files, ProgressCallback<File> callback){
        return Observable.create(new ObservableOnSubscribe<Integer>(){
            @Override
            public void subscribe(ObservableEmitter<Integer> e){
                // size is read once per subscription. Progress is reported only when the list is
                // non-empty, so the division never sees zero.
                final int size = files.size();
                FileUtil.deleteFilesWithProgress(files, new FileUtil.ProgressCallback<File>(){
                    @Override
                    public void onProgress(int progress){
                        e.onNext(progress * 100 / size);
                    }

                    @Override
                    public void onCompleted(List<File> items){
                        e.onComplete();
                        if(callback != null){
                            callback.onCompleted(items);
                        }
                    }
                });
            }
        });
    }

    /**
     * Inserts "(index)" before the last extension. With index 2, "photo.jpg" becomes
     * "photo(2).jpg" and "archive.tar.gz" becomes "archive.tar(2).gz"; a name without a dot gets
     * the suffix at the end.
     */
    private static String indexedFileName(String name, int index){
        int dot = name.lastIndexOf(".");
        String base, extension;
        if(dot >= 0){
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        else{
            base = name;
            extension = "";
        }
        return base + "(" + index + ")" + extension;
    }

    /**
     * Formats a byte count with binary units and at most two decimals, dropping trailing zeros.
     * 1023 gives "1023B", 1024 gives "1KB", 1536 gives "1.5KB" and 1572864 gives "1.5MB"; a
     * negative count gives an empty string.
     */
    public static String formatFileSize(Long fileS) {//传入的是文件大小的字节数
        String fileSStr;
        DecimalFormat df = new DecimalFormat("#.##");
        if(fileS < 0){
            fileSStr = "";
        }
        else if(fileS == 0){
            fileSStr = 0 + "B";
        }
        else if(fileS < KILOBYTE){
            fileSStr = df.format((double)fileS) + "B";
        }
        else if(fileS < MEGABYTE){
            fileSStr = df.format((double)fileS / KILOBYTE) + "KB";
        }
        else if(fileS < GIGABYTE){
            fileSStr = df.format((double)fileS / MEGABYTE) + "MB";
        }
        else{
            fileSStr = df.format((double)fileS / GIGABYTE) + "GB";
        }
        return fileSStr;
    }

    /**
     * Public DCIM directory path with a trailing separator, ready for a file name to be appended.
     */
    private static String getDcimPath(String dir){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
               + File.separator;
    }

    /**
     * Returns a File inside the app's external files directory; the subdirectory is created first,
     * but the file itself is not.
     */
    public static File getAppFile(String dir, String file) {
        ensureExternalDir(dir);
        return new File(AppContext.getContext().getExternalFilesDir(null), dir + "/" + file);
    }

    public static File getExternalDir(String dir) {
        File f = new File(AppContext.getContext().getExternalFilesDir(null), dir);
        if(!f.exists()){
            f.mkdirs();
        }
        return f;
    }

    /**
     * Cheap change marker in the form "length_lastModified". A missing file gives "0_0", and files
     * with the same size and timestamp give equal signatures even when their contents differ.
     */
    public static String fileSignature(File f) {
        return "" + f.length() + "_" + f.lastModified();
    }

    public static String pathSignature(String path) {
        File f = new File(path);
        return "" + f.length() + "_" + f.lastModified();
    }

    /**
     * Directory path with a trailing slash, so callers can append a file name directly.
     */
    public static String getExternalDirPath(String dir) {
        ensureExternalDir(dir);
        return AppContext.getContext().getExternalFilesDir(null) + "/" + dir + "/";
    }

    public static String getExternalFilePath(String dir, String file){
        ensureExternalDir(dir);
        return AppContext.getContext().getExternalFilesDir(null) + "/" + dir + "/" + file;
    }

    /**
     * Initial MediaStore row for an image. IS_PENDING=1 keeps the entry hidden from other apps
     * until insertMediaToAlbum clears it after the copy. RELATIVE_PATH exists only from Q on, so
     * it is set only there, and one timestamp fills the taken, modified and added columns.
     */
    public static ContentValues imageContentValues(Context context, File path, long dateTaken, String desc) {
        ContentValues values = new ContentValues();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM+File.separator);
        }
        values.put(MediaStore.Images.Media.DISPLAY_NAME, path.getName());

        values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken);

        return values;
    }

    /**
     * Video counterpart of imageContentValues: it also sets TITLE and SIZE from the source file
     * and fixes the MIME type as video/mp4, but sets no pending flag. Image column constants
     * supply the column names the two share.
     */
    public static ContentValues videoContentValues(Context context, File path, long dateTaken, String desc) {
        ContentValues values = new ContentValues();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM+File.separator);
        }
        values.put(MediaStore.Video.VideoColumns.TITLE, path.getName());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, path.getName());

        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");

        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken);
        values.put(MediaStore.Images.Media.SIZE, path.length());

        return values;
    }

    public static boolean externalFileExists(String dir, String file){
        File f = getAppFile(dir, file);
        return f.exists();
    }

    public static boolean isGifFile(File file){
        return isGifName(file.getName());
    }

    /**
     * Checks for a ".gif" suffix, ignoring case; a null name throws inside the try and gives
     * false.
     */
    public static boolean isGifName(String name){
        try{
            return name.toLowerCase().endsWith(".gif");
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Queries each URI and counts those that have no row; a URI counts as present when its query
     * returns a cursor that can move to a first row. onProgress receives the running count of
     * missing URIs, and onCompleted receives the URIs that do exist, or null if none do. A query
     * that throws is neither counted as missing nor listed.
     */
    public static int countMissingUris(List<Uri> uris, ProgressCallback<Uri> callback){
        ContentResolver resolver = AppContext.getContext().getContentResolver();
        int count = uris != null ? uris.size() : 0;
        int missingFiles = 0;
        List<Uri> existedFiles = null;
        for(int i = 0; i < count; i++){
            try{
                Uri uri = uris.get(i);
                Cursor cursor = resolver.query(uri, null, null, null, null);
                if(cursor != null && cursor.moveToFirst()){
                    if(existedFiles == null){
                        existedFiles = new LinkedList<>();
                    }
                    existedFiles.add(uri);
                }
                else{
                    missingFiles++;
                    if(callback != null){
                        callback.onProgress(missingFiles);
                    }
                }
                if(cursor != null){
                    cursor.close();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        if(callback != null){
            callback.onCompleted(existedFiles);
        }
        return missingFiles;
    }

    /**
     * Works like deleteFilesObservable: it emits the missing count as a percentage of all URIs (1
     * missing out of 4 gives 25), then completes and passes the existing URIs to the caller's
     * onCompleted.
     */
    public static Observable<Integer> countMissingUrisObservable(List<Uri> uris, ProgressCallback<Uri> callback){
        return Observable.create(new ObservableOnSubscribe<Integer>(){
            @Override
            public void subscribe(ObservableEmitter<Integer> e){
                final int size = uris.size();
                countMissingUris(uris, new FileUtil.ProgressCallback<Uri>(){
                    @Override
                    public void onProgress(int progress){
                        e.onNext(progress * 100 / size);
                    }

                    @Override
                    public void onCompleted(List<Uri> items){
                        e.onComplete();
                        if(callback != null){
                            callback.onCompleted(items);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads an asset, not a file-system path, as UTF-8 and returns it with every line ending in
     * \n, the last one included. When task is given, each line passes through setResult, run and
     * getResult, so the task can rewrite it. Any error gives an empty string.
     */
    public static String readTextFile(String path, ResultTask<String> task){
        String result = "";
        try{
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = AppContext.openAsset(path);
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            if(task != null){
                while((line = bufReader.readLine()) != null){
                    task.setResult(line);
                    task.run();
                    sb.append(task.getResult());
                    sb.append("\n");
                }
            }
            else{
                while((line = bufReader.readLine()) != null){
                    sb.append(line);
                    sb.append("\n");
                }
            }
            bufReader.close();
            result = sb.toString();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Progress values are raw counts from the producer. The list passed to onCompleted may be
     * null, and what it holds depends on the producer: failed files for deletion, existing URIs
     * for countMissingUris.
     */
    public interface ProgressCallback<T>{
        void onProgress(int progress);
        void onCompleted(List<T> failedItems);
    }

}

/*
 * Presents one list row for the entries from startIndex up to endIndex: a single file under its
 * own name, or several shown as one zip named after key. startCompress sends the file, or zips the
 * range and sends the zip, posting each state change to the main thread and redrawing only while
 * the view still shows this row. requestDelete goes on only at status 5. It either confirms and
 * deletes files directly through DeleteConfirmListener or, for shared storage on Android 11 and
 * up, issues a MediaStore delete request picked up by ActivityResultHandler. Both routes end in
 * showDeleteResult, which sets status 6.
 */
package ui.filelist;

import adapter.BaseItem;

import app.base.ActivityDelegate;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import cn.com.garnolio.tailor.R;

import app.util.AppContext;
import app.util.DateUtils;
import app.util.FileUtil;
import app.util.ResultTask;
import app.util.ZipUtil;

import app.transfer.FileTransferActions;

import app.event.ImagesChangedEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.file.FileEntry;

import itemview.FileItemView;

import app.dialog.AlertDialogBuilder;

import app.task.DownloadManager;
import app.task.TaskRegistry;

public class FileItemPresenter extends BaseItem<FileItemView> implements FileItemView.Presenter {
    /**
     * For one file this holds its size and modified time; for several it holds an approximate
     * total size and the entry count. After zipping it becomes the zip's size and the count.
     */
    String summary;
    List<FileEntry> items;
    /**
     * Half-open range into items; endIndex minus startIndex is the number of entries this row
     * covers.
     */
    int startIndex, endIndex;
    private String displayName;
    /**
     * Starts at -1. This class sets 2 while zipping, 3 once sent, 4 in markDownloading, 5 in
     * markDownloaded and 6 after a delete result.
     */
    private int status = -1;
    /**
     * Signature of what was sent; clearResult uses it as the key to drop the task and cancel the
     * download.
     */
    private String resultPath;
    private String progressText = "";
    private File outputFile;
    private boolean allowDelete;
    private List<File> deletedFiles;
    private List<Uri> deletedUris;
    /**
     * Set by ActivityResultHandler from the result of request 1000, then read and reset on the
     * next resume.
     */
    boolean pendingActivityResult;

    public FileItemPresenter(List<FileEntry> items, int start, int end,String key,int index,boolean hasDelete){
        super(FileItemView.class);
        startIndex = start;endIndex = end;
        this.items = items;
        allowDelete = hasDelete;

        // Example: start 3 and end 4 names the row after that file. Start 3, end 7 and key photos
        // give photos.zip when index is negative and photos(2).zip for index 2, with the summary
        // ending in 4.
        if(start+1==end){//只有一条记录
            File file = new File(items.get(startIndex).getPath());
            displayName = file.getName();
            summary = FileUtil.formatFileSize(file.length()) + " | " + DateUtils.formatTime(file.lastModified());
        } else {
            if(index<0){
                displayName = key+".zip";
            } else {
                displayName = key+"("+index+").zip";
            }
            summary = getTotalSizeText() + " | " + (end-start);
        }

    }


    @Override public void requestDelete(){
        if(status==5 || status==6){
            // The first entry's path decides for the whole range whether it lies in the app's
            // external files directory.
            String externalDir = AppContext.getContext().getExternalFilesDir(null).getAbsolutePath();
            String firstPath = items.get(startIndex).getPath();
            boolean isShareDir = !firstPath.startsWith(externalDir);
            boolean isPad = Build.VERSION.SDK_INT < Build.VERSION_CODES.R;//仅在android11以下准许直接删除
            // Files in the app directory, or any files below Android 11, are deleted directly
            // after the dialog; isPad goes in as legacyStorage and !isShareDir as inAppDir.
            if(!isShareDir || isPad){
                if(status==6)return;
                AlertDialogBuilder builder = new AlertDialogBuilder(host.getActivity());
                builder.setTitle(AppContext.getString(R.string.ta_del_after_download_dlg_tips))
                        .setNegativeButton(AppContext.getString(R.string.base_cancel),null)
                        .setPositiveButton(AppContext.getString(R.string.base_ok),new DeleteConfirmListener(this, isPad, !isShareDir))
                        .setCancelable(false)
                        .show();
            } else {
                if(status==6)return;
                //收集uri并请求删除
                List<Uri> uriList = new ArrayList<>();
                // Shared files on Android 11 and up need a system delete request built from each
                // entry's URI string.
                for(int idx = startIndex;idx< endIndex;idx++){
                    Uri uri = Uri.parse(items.get(idx).getUriString());
                    uriList.add(uri);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The handler is registered before launching so that it sees the result; its
                    // check for request code 1000 matches the code used below.
                    ActivityResultHandler listener = new ActivityResultHandler(this,uriList);
                    host.addPlugin(listener);
                    // The system shows its own confirmation for these URIs and reports the choice
                    // as the activity result.
                    PendingIntent pi = MediaStore.createDeleteRequest(AppContext.getContext().getContentResolver(), uriList);
                    try {
                        host.getActivity().startIntentSenderForResult(pi.getIntentSender(), 1000, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Views are recycled, so each bind pushes the cached summary, name, status and progress text
     * into whichever view shows this row.
     */
    @Override public void bind(FileItemView data, int position, int size) {
        super.bind(data, position, size);
        data.setSummary(summary)
                .setName(displayName)
                .setStatus(status, progressText)
                .setPresenter(this);
    }

    public void deleteFiles(){
        for(int idx = startIndex;idx< endIndex;idx++){
            String path = items.get(idx).getPath();
            FileUtil.deletePath(path);
        }
    }

    private String getTotalSizeText(){
        long totalSize = 0;
        for(int idx = startIndex;idx< endIndex;idx++){
            File file = new File(items.get(idx).getPath());
            totalSize+=file.length();
        }
        // File.length gives 0 for a missing file, so the total counts only files that are present;
        // the about string is put in front of it.
        return AppContext.getString(R.string.base_about)+FileUtil.formatFileSize(totalSize);
    }

    public ActivityDelegate getHost() {
        return host;
    }

    public String getResultPath() {
        return resultPath;
    }

    public void clearResult() {
        // Only a sent row (status 3) has a task to drop and a download to cancel.
        if(status==3){
            TaskRegistry.getInstance().removeTask(resultPath);
            DownloadManager.getInstance().cancel(resultPath);
        }
    }

    /**
     * This method and markDownloading set state without redrawing; the next bind shows it.
     */
    public void markDownloaded() {
        status = 5;
        progressText = "";
    }

    public void markDownloading() {
        status = 4;
        progressText = "";
    }

    /**
     * Runs on the calling thread and blocks while zipping; each state change is posted to the main
     * thread.
     */
    public void startCompress(){
        System.currentTimeMillis();
        if(startIndex+1==endIndex){
            //只有一个文件，直接发送
            resultPath = FileUtil.pathSignature(items.get(startIndex).getPath());
            FileTransferActions.sendPath(host,items.get(startIndex).getPath());
            AppContext.runOnMainThread(new ResultTask() {
                @Override
                public void execute() {
                    status = 3;
                    progressText = "";
                    // The item view's tag holds the position it currently shows. A recycled view
                    // bound to another row is left alone, and bind later shows this row's state.
                    int currentPos = (Integer) ((FileItemView) data).getItemView().getTag();
                    if(position==currentPos){
                        ((FileItemView)data).setStatus(status,progressText);
                    }
                }
            });
        } else {
            //生成压缩文件
            List<String> paths = new ArrayList<>();
            for(int idx = startIndex;idx< endIndex;idx++){
                paths.add(items.get(idx).getPath());
            }
            // The zip goes under the external zip directory, named like the row, for example
            // photos.zip.
            String zipPath = FileUtil.getExternalFilePath("zip", displayName);
            try {
                ZipUtil.zipFilesWithProgress(paths, zipPath, new ZipUtil.ProgressListener() {
                    @Override
                    public void onProgress(final int progress) {
                        // Example: progress 42 shows status 2 with 42%; reaching 100 switches to
                        // status 3 with no text.
                        if (progress < 100) {
                            AppContext.runOnMainThread(new ResultTask() {
                                @Override
                                public void execute() {
                                    status = 2;
                                    progressText = progress+"%";
                                    int currentPos = (Integer) ((FileItemView) data).getItemView().getTag();
                                    if(position==currentPos){
                                        ((FileItemView)data).setStatus(status,progressText);
                                    }
                                }
                            });
                        }else {
                            AppContext.runOnMainThread(new ResultTask() {
                                @Override
                                public void execute() {
                                    status = 3;
                                    progressText = "";
                                    int currentPos = (Integer) ((FileItemView) data).getItemView().getTag();
                                    if(position==currentPos){
                                        ((FileItemView)data).setStatus(status,progressText);
                                    }
                                }
                            });
                        }
                    }
                });
                    // This runs only after zipping returns. If zipping throws, nothing is sent and
                    // the row goes back to waiting and a message tells the user.
                    outputFile = new File(zipPath);
                    // resultPath now keys on the zip's signature, not on a source path.
                    resultPath = FileUtil.fileSignature(outputFile);
                    FileTransferActions.sendFile(host, outputFile);
                    AppContext.runOnMainThread(new ResultTask() {
                        @Override
                        public void execute() {
                            // The estimated total is replaced by the real zip size, followed by
                            // the entry count.
                            summary = FileUtil.formatFileSize(outputFile.length()) + " | " + (endIndex-startIndex);
                            int currentPos = (Integer) ((FileItemView) data).getItemView().getTag();
                            if(position==currentPos){
                                ((FileItemView)data).setSummary(summary);
                            }
                        }
                    });
            } catch (Exception e) {
                e.printStackTrace();
                AppContext.runOnMainThread(new ResultTask() {
                    @Override
                    public void execute() {
                        // Back to -1, the starting status, so the row looks as if nothing was
                        // sent.
                        status = -1;
                        progressText = "";
                        int currentPos = (Integer) ((FileItemView) data).getItemView().getTag();
                        if(position==currentPos){
                            ((FileItemView)data).setStatus(status,progressText);
                        }
                        host.showMessageRes(R.string.base_export_failed);
                    }
                });
            }
        }
    }

    /**
     * Example: five files with two in removeList reads (3/5), and a null or empty removeList reads
     * (5/5). The list is raw because it holds Files or Uris, chosen by isFile.
     */
    void showDeleteResult(List fileList, List removeList, boolean isFile){
        String count;
        String text;
        if(removeList==null || removeList.size()<=0){
            count = "(" + fileList.size() + "/" + fileList.size() + ")";
            text = AppContext.getString(R.string.base_delete_succ) + count;
        } else {
            count = "(" + (fileList.size() - removeList.size()) + "/" + fileList.size() + ")";
            text = AppContext.getString(R.string.base_delete_succ) + count;
            if(isFile){
                deletedFiles = removeList;
            } else {
                deletedUris = removeList;
            }
        }
        final String finalText = text;
        final String finalText2 = count;
        // The message, the ImagesChangedEvent post and the view update run on the main thread.
        AppContext.runOnMainThread(new ResultTask() {
            @Override
            public void execute() {
                host.showMessage(finalText);
                EventBus.getDefault().post(new ImagesChangedEvent());
                progressText = finalText2;
                // Status 6 makes later requestDelete calls return early, and the count stays
                // visible as progress text.
                status = 6;
                ((FileItemView) data).setStatus(status,progressText);
            }
        });

    }
}

/*
 * A list row for one file that shows its name plus a size and modification-time line. Clicking
 * stores the action dialog in the host's extras under menu_dialog, shows it, and passes it the
 * file and, when present, a companion file list.
 */
package app.menu;

import adapter.BaseItem;

import app.util.DateUtils;

import app.util.FileUtil;

import java.io.File;
import java.util.List;

import ui.ftp.FtpItemView;

import ui.presenter.DialogBase;

public class FileMenuItem extends BaseItem<FtpItemView> implements FtpItemView.FtpItemListener {

    private File file;
    private String fileName;
    private String fileInfo;
    private List<File> files;
    private DialogBase actions;

    public FileMenuItem(File file, DialogBase actions) {
        this(file, null, actions);
    }

    public FileMenuItem(File file, List<File> files, DialogBase actions) {
        super(FtpItemView.class);
        this.file = file;
        this.files = files;
        this.fileName = file.getName();
        this.actions = actions;
        // Computed once at construction, so later changes to the file do not show until a new item
        // is built.
        fileInfo = FileUtil.formatFileSize(file.length()) + " | " + DateUtils.formatTime(file.lastModified());
    }

    @Override
    public void onClick() {
        host.putExtra("menu_dialog", actions);
        actions.show();
        actions.notifyFile(file);
        // The companion list is passed only when it is non-null and non-empty; the single-file
        // constructor leaves it null.
        if (files != null && files.size() > 0)
            actions.notifyFiles(files);
    }

    @Override
    public void bind(FtpItemView view, int pos, int viewType) {
        super.bind(view, pos, viewType);
        view.setAttr(fileInfo).setName(fileName).setListener(this);
    }

    public File getFile() {
        return file;
    }
}

/*
 * Menu action that opens the current file in another app with an ACTION_VIEW intent, typed by
 * MimeTypeUtil; a null or missing file is skipped without notice.
 */
package app.filetask;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import app.base.ActivityDelegate;
import app.util.AppContext;
import app.util.MimeTypeUtil;

import cn.com.garnolio.tailor.R;

import java.io.File;

public class OpenFileItem extends FileActionItem {

    public OpenFileItem(ActivityDelegate delegate, ViewGroup parent) {
        super(delegate, parent);
    }

    @Override
    protected int getLabelResId() {
        return R.string.base_open;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(file==null||!file.exists()){
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri uri;
        if(Build.VERSION.SDK_INT>=24){
            uri = FileProvider.getUriForFile(AppContext.getContext(),AppContext.getPackageName() , file);
        }else{
            uri = Uri.fromFile(file);
        }
        String type = MimeTypeUtil.getMimeType(file);
        intent.setDataAndType(uri,type);
        // setFlags replaces any earlier flags, then addFlags grants read access so the receiving
        // app can open a content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        delegate.getActivity().startActivity(intent);
    }
}

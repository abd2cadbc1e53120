/*
 * Renders the pngRoot view into a bitmap two seconds after initView runs and writes it as a
 * timestamped PNG in the app's layout folder; initData does nothing.
 */
package cn.com.garnolio.common;

import android.graphics.Bitmap;
import android.view.View;

import app.base.BaseActivity;
import app.util.FileUtil;
import app.util.ResultTask;

import cn.com.garnolio.tailor.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves its layout as a PNG file two seconds after the view is set up.
 */
public class Layout2PngActivity extends BaseActivity {

    @Override
    public void initData() {

    }

    @Override
    protected void initView() {
        // The two-second delay gives the view time to be laid out and drawn before capture; the
        // same view id is looked up again when the task runs.
        findViewById(R.id.pngRoot).postDelayed(new ResultTask() {
            @Override
            public void execute() {
                saveViewAsPng(findViewById(R.id.pngRoot));
            }
        },2000L);

    }

    private void saveViewAsPng(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();

        // The name is the current epoch milliseconds plus _layout.png, so each capture writes a
        // new file instead of overwriting an earlier one.
        File imageFile = FileUtil.getAppFile("layout", System.currentTimeMillis()+"_layout.png");

        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            // PNG is lossless, so the quality argument 75 does not change the output; any write
            // failure is only printed.
            bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.ta_act_layout_2_png;
    }
}

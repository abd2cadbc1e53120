/*
 * Shows a camera preview on a GLSurfaceView and records it, once camera and microphone permissions
 * are granted. The renderer, and the recorder it owns, are created only in the permission grant
 * callback. The button handlers and the release step all reach the recorder through that renderer.
 * The start button steps the recorder through start, pause and resume, and the stop button ends
 * encoding.
 */
package cn.com.garnolio.tailor.video.record;

import android.Manifest;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.Button;

import app.base.BaseActivity;
import app.util.PermissionHelper;
import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import record.RecordSurfaceRenderer;

public class RecordActivity extends BaseActivity {
    private GLSurfaceView glView;
    private Button btnStart;
    private Button btnStop;

    /**
     * Created only in initGlView, so it stays null until both permissions are granted.
     */
    private RecordSurfaceRenderer renderer;

    private void initGlView() {
        // Requests an OpenGL ES 2.0 context and keeps it across pause, so GL resources need not be
        // rebuilt on resume.
        glView.setEGLContextClientVersion(2);
        glView.setPreserveEGLContextOnPause(true);
        renderer = new RecordSurfaceRenderer(glView);
        glView.setRenderer(renderer);
        // Frames are drawn only when a render is requested, not continuously.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Shown only now, so its surface is created after the renderer is set.
        glView.setVisibility(View.VISIBLE);
    }

    @Override
    public void initData() {

    }

    @Override
    protected void initView() {
        glView = rootView.findViewById(R.id.glView);
        btnStart = rootView.findViewById(R.id.btnStart);
        btnStop = rootView.findViewById(R.id.btnStop);

        btnStart.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                String text;
                // Each click takes one of three paths: a recorder not yet started starts, a paused
                // one resumes, and a running one pauses. The label then shows the state just
                // entered.
                if (!renderer.getRecorder().isStarted()) {
                    renderer.getRecorder().start();
                    text = "录制中";
                } else if (renderer.getRecorder().isPaused()) {
                    text = "录制中";
                    renderer.getRecorder().resume();
                } else {
                    text = "暂停录制";
                    renderer.getRecorder().pause();
                }
                btnStart.setText(text);
            }
        });

        btnStop.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                renderer.getRecorder().stopEncoding();
            }
        });

        // The camera preview and the recording need both permissions; without them the screen
        // closes.
        delegate.requestPermissions(1, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted(int requestCode) {
                initGlView();
            }

            @Override
            public void onDenied(int requestCode, String[] deniedList, String[] permanentlyDenied) {
                finish();
            }
        }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_act_record;
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // The recorder is released after the base class cleanup; renderer is null if the
        // permissions were denied.
        if (renderer != null) {
            renderer.releaseRecorder();
        }
    }
}

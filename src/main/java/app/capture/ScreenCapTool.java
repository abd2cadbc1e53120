/*
 * Starts screen recording: shows a floating window, settles whether audio may be recorded, asks
 * the system for screen-capture consent and hands the granted result to ScreenCaptureService.
 * startRecording drives the first steps; the listener registered at construction receives the
 * consent result, sets the capture size from the display and finishes the activity. The listener
 * is removed again in onDestroy.
 */
package app.capture;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.lifecycle.ActivityStateListener;
import app.media.VideoEditParam;
import app.panel.BasePanel;
import app.screencap.ScreenRecordManager;
import app.util.PermissionHelper;
import app.util.ResultTask;
import cn.com.garnolio.tailor.video.screencap.ScreenCaptureService;

public class ScreenCapTool extends BasePanel {
    private ViewGroup container;
    /**
     * Raised after each accepted result, so each consent screen gets its own code and a later
     * result under an old code no longer matches.
     */
    private int requestCode = 100;
    private ActivityStateListener resultListener;

    public ScreenCapTool(ActivityDelegate owner) {
        super(owner);
        this.container = container;
        registerResultListener();
    }

    private void requestScreenCapture() {
        MediaProjectionManager projectionManager = (MediaProjectionManager) delegate.getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        delegate.getActivity().startActivityForResult(captureIntent, requestCode);
    }

    /**
     * Creates the listener once but adds it to the delegate on every call.
     */
    private void registerResultListener() {
        if (resultListener == null) {
            resultListener = new ActivityStateListener() {
                @Override
                public boolean onActivityResult(Activity host, int requestCode, int resultCode, Intent data) {
                    // Only an accepted result for the current code starts recording; any other
                    // result reaching this listener, such as a cancelled consent or another
                    // request's result, dismisses the floating window.
                    if (requestCode == ScreenCapTool.this.requestCode && resultCode == Activity.RESULT_OK) {
                        ScreenCapTool.this.requestCode ++;
                        Point point = new Point();
                        // The real size covers the whole display, system bars included, and
                        // becomes the capture size.
                        delegate.getActivity().getWindowManager().getDefaultDisplay().getRealSize(point);
                        ScreenRecordManager.getInstance().setCaptureSize(point.x, point.y);
                        Intent intent = new Intent(delegate.getActivity(), ScreenCaptureService.class);
                        intent.putExtra("ARG_MSG", 0);
                        intent.putExtra("cap_result_intent", data);
                        // From Android Q on the service is started as a foreground service; older
                        // versions start it normally.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            delegate.getActivity().startForegroundService(intent);
                        } else {
                            delegate.getActivity().startService(intent);
                        }
                        delegate.getActivity().finish();
                    } else {
                        ScreenRecordManager.getInstance().dismissWindow();
                    }
                    return super.onActivityResult(host, requestCode, resultCode, data);
                }
            };
        }
        delegate.addPlugin(resultListener);
    }

    public void startRecording(final VideoEditParam param) {
        ScreenRecordManager.getInstance().showFloatWindow(delegate.getActivity(), new ResultTask() {
            @Override
            public void execute() {
                ScreenRecordManager.getInstance().setConfig(param);
                // Pass-through requests skip the audio permission; otherwise a denied RECORD_AUDIO
                // switches the request to pass-through, so consent is asked for either way.
                if (param.isPassThrough()) {
                    requestScreenCapture();
                } else {
                    delegate.requestPermissions(2, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted(int requestCode) {
                            requestScreenCapture();
                        }

                        @Override
                        public void onDenied(int requestCode, String[] allGranted, String[] allDenied) {
                            param.setPassThrough(true);
                            requestScreenCapture();
                        }
                    }, Manifest.permission.RECORD_AUDIO);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (resultListener != null) {
            delegate.removePlugin(resultListener);
        }
        super.onDestroy();
    }
}

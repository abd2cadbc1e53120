/*
 * Runs the screen-recording session as a process-wide singleton. It manages a draggable floating
 * window with start, stop and close buttons, a one-second main-thread timer, a capture service
 * driven by integer commands, and a VideoEditMuxer that writes the MP4. Each state change is sent
 * as JSON through DownloadManager with a code: 0 projection ready, 1 started, 2 paused, 3 reset, 4
 * running or resumed, 5 closed. setConfig must precede setProjection and startRecording, and
 * setCaptureSize must precede startRecording. showFloatWindow must run before togglePlay, reset or
 * the async methods, which read floatWindow and timerHandler.
 */
package app.screencap;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.com.garnolio.base.widget.TimeFormatter;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.screencap.ScreenCaptureService;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.window.EasyWindow;

import app.media.VideoEditParam;
import app.media.VideoEditMuxer;
import app.media.AudioEncoder;

import app.util.AppContext;
import app.util.ResultTask;
import app.util.FileUtil;

import app.event.RecordSavedEvent;
import org.greenrobot.eventbus.EventBus;

import app.task.DownloadManager;

import java.util.List;

import org.json.JSONObject;

public class ScreenRecordManager {
    private EasyWindow floatWindow;
    private VideoEditMuxer recorder;
    private VideoEditParam config;
    /**
     * Wall-clock start of the current timing slice; elapsed accumulates finished slices in
     * milliseconds.
     */
    private long startTime = 0;
    private boolean recording;
    private boolean paused;
    private long elapsed;
    private TimeFormatter timeFormatter;
    private Handler timerHandler;
    private MediaProjection projection;
    private int captureWidth;
    private int captureHeight;
    /**
     * Set when a MediaProjection arrives and cleared by close and reset; sendCurrentState uses it
     * to tell state 0 from state 3.
     */
    private boolean projectionReady;


    /**
     * Sends a message of type capscreen with the state and a time string, built on the main
     * thread. State 0, or no formatter yet, reports "00:00"; otherwise elapsed is formatted by
     * TimeFormatter.
     */
    private void reportState(int state) {
        AppContext.runOnMainThread(new ResultTask() {
            @Override
            public void execute() {
                try {
                    JSONObject objRoot = new JSONObject();
                    objRoot.put("type", "capscreen");
                    objRoot.put("state", state);
                    String time = "00:00";
                    if (state != 0 && timeFormatter != null) {
                        time = timeFormatter.formatTime(elapsed, false);
                    }
                    objRoot.put("time", time);
                    DownloadManager.getInstance().send(objRoot.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public static ScreenRecordManager getInstance() {
        return InstanceHelper.instance;
    }

    /**
     * Holder class: the instance is created when getInstance first loads this class.
     */
    private static class InstanceHelper {
        private static volatile ScreenRecordManager instance = new ScreenRecordManager();
    }

    /**
     * Creates the formatter and timer handler once; later calls return early so pending timer
     * messages are kept.
     */
    private void initHandler() {
        if (timerHandler != null) {
            return;
        }
        timeFormatter = new TimeFormatter();
        timerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    switch (msg.what) {
                        case 1:
                            TextView mTv = (TextView) msg.obj;
                            // Adds the time since the last slice start, e.g. a tick 1000 ms after
                            // startTime adds 1000 ms; the first tick, sent right after start or
                            // resume, adds about 0.
                            elapsed += (System.currentTimeMillis() - startTime);
                            mTv.setText(timeFormatter.formatTime(elapsed, false));
                            reportState(4);

                            // Reschedules only while recording. Pausing removes message 1 rather
                            // than clearing recording, so the loop stops through removeMessages.
                            if (recording) {
                                startTime = System.currentTimeMillis();
                                Message message = Message.obtain();
                                message.what = 1;
                                message.obj = mTv;
                                timerHandler.sendMessageDelayed(message, 1000);
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Starts ScreenCaptureService with the command in ARG_MSG: togglePlay sends 1 to start, 2 to
     * pause and 4 to resume, and reset sends 3. From API 29 the call goes through
     * startForegroundService.
     */
    private void sendServiceCommand(int cmd) {
        Intent intent = new Intent(AppContext.getContext(), ScreenCaptureService.class);
        intent.putExtra("ARG_MSG", cmd);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppContext.getContext().startForegroundService(intent);
        } else {
            AppContext.getContext().startService(intent);
        }
    }


    public void setConfig(VideoEditParam editParam) {
        config = editParam;
    }

    /**
     * Alpha is a percentage: 50 becomes 0.5f on capRoot. Does nothing while no window is held.
     */
    public void setCapRootAlpha(int alpha) {
        if (floatWindow == null) return;
        AppContext.runOnMainThread(new ResultTask() {
            @Override
            public void execute() {
                floatWindow.findViewById(R.id.capRoot).setAlpha(alpha * 1.0f / 100);
            }
        });
    }

    /**
     * Marks the projection ready and starts audio recording unless the config is pass-through, so
     * config must already be set.
     */
    public void setProjection(MediaProjection mediaProjection) {
        projection = mediaProjection;
        projectionReady = true;
        if (!config.isPassThrough()) {
            AudioEncoder.startRecording();
        }
        reportState(0);
    }

    public void setCaptureSize(int width, int height) {
        captureWidth = width;
        captureHeight = height;
    }

    /**
     * Requests overlay permission. Only when every requested permission is granted does it replace
     * any existing window with a new one and then run callback, so a denial leaves no window and
     * no callback.
     */
    public void showFloatWindow(Activity activity, ResultTask callback) {
        initHandler();
        XXPermissions.with(activity)
                .permission(Permission.SYSTEM_ALERT_WINDOW)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            if (floatWindow != null) {
                                floatWindow.cancel();
                                floatWindow = null;
                            }
                            floatWindow = EasyWindow.with(AppContext.getApplication());

                            floatWindow
                                    .setContentView(R.layout.ta_cap_float)
                                    .setDraggable()
                                    .setGravity(Gravity.TOP | Gravity.LEFT)
                                    .setOnClickListener(R.id.ivStart, new EasyWindow.OnClickListener<View>() {
                                        @Override
                                        public void onClick(EasyWindow<?> window, View view) {
                                            togglePlay();
                                        }
                                    })
                                    .setOnClickListener(R.id.ivStop, new EasyWindow.OnClickListener<View>() {
                                        @Override
                                        public void onClick(EasyWindow<?> window, View view) {
                                            reset();
                                        }
                                    })
                                    .setOnClickListener(R.id.ivClose, new EasyWindow.OnClickListener<View>() {
                                        @Override
                                        public void onClick(EasyWindow<?> window, View view) {
                                            close();

                                        }
                                    })
                                    .show();

                            if (callback != null) {
                                callback.run();
                            }


                        }
                    }
                });

    }


    /**
     * Builds a screen-capture edit param where frame size, bitrate, frame rate, flips and UV
     * coordinates come from config, while the surface size comes from setCaptureSize. The file
     * name is the current millisecond count plus .mp4 under videocap/.
     */
    public void startRecording() {

        int frameWidth = config.getFrameWidth();
        int frameHeight = config.getFrameHeight();
        int surfaceWidth = captureWidth;
        int surfaceHeight = captureHeight;

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setHeight(frameHeight);
        videoInfo.setWidth(frameWidth);
        videoInfo.setCaptureFrameRate(config.getFrameRate());


        VideoEditParam editParam = (new VideoEditParam.VideoEditParamBuilder())
                .setEditType(VideoEditParam.EDIT_TYPE_SCREEN_CAPTURE)
                .setSaveDir("videocap/")
                .setFileName(System.currentTimeMillis() + ".mp4")
                .setVideoInfo(videoInfo)
                .setFrameHeight(frameHeight)
                .setFrameWidth(frameWidth)
                .setPassThrough(config.isPassThrough())
                .setBitrate(config.getBitrate())
                .setFrameRate(config.getFrameRate())
                .setFlipVertical(config.isFlipVertical())
                .setFlipHorizontal(config.isFlipHorizontal())
                .setSurfaceHeight(surfaceHeight)
                .setSurfaceWidth(surfaceWidth)
                .setUvCoords(config.getUvCoords())
                .build();

        recorder = new VideoEditMuxer(editParam, new VideoEditMuxer.EditListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(long duration) {
                // Announces the saved file with its full external path once the muxer finishes.
                EventBus.getDefault().post(new RecordSavedEvent(FileUtil.getExternalFilePath(editParam.getSaveDir(), editParam.getFileName())));
            }

            @Override
            public void onProgress(float progress) {
            }
        });
        recorder.requestStart();
    }

    /**
     * Dropping the recorder makes later pauseRecording and resumeRecording calls no-ops.
     */
    public void stopRecording() {
        if (recorder != null) {
            recorder.stopEditing();
            recorder = null;
        }
    }

    public void sendCurrentState() {
        // Recording and paused gives 2, recording alone gives 1, not recording with a projection
        // gives 0, and otherwise 3.
        int state = recording ? (paused ? 2 : 1) : (projectionReady ? 0 : 3);
        reportState(state);
    }

    /**
     * Ends a running recording first, then stops the projection, removes the window and the
     * capture service, then reports state 5.
     */
    public void close() {
        if (recording) {
            stopRecording();
            // Removes pending ticks so the timer stops before elapsed is cleared.
            timerHandler.removeMessages(1);
            recording = false;
            paused = false;
            elapsed = 0;
        }
        projectionReady = false;
        if (projection != null) {
            projection.stop();
            projection = null;
        }

        if (floatWindow != null) {
            floatWindow.cancel();
            floatWindow = null;
        }
        AppContext.stopServiceByClass(ScreenCaptureService.class);
        reportState(5);
    }

    /**
     * Cycles through start, pause and resume using recording and paused. Start and resume reset
     * startTime and send an immediate tick that shows the current total. Pause closes the slice
     * into elapsed before removing ticks, e.g. slices of 3000 ms and 2000 ms leave elapsed at
     * 5000.
     */
    public void togglePlay() {

        View imageView = floatWindow.findViewById(R.id.ivStart);
        if (recording) {
            if (paused) {
                paused = false;
                startTime = System.currentTimeMillis();
                imageView.setBackgroundResource(R.drawable.ta_base_icon_pause);

                Message message = Message.obtain();
                message.what = 1;
                message.obj = floatWindow.findViewById(R.id.tvTime);
                timerHandler.sendMessage(message);
                sendServiceCommand(4);
                reportState(4);
            } else {
                paused = true;
                elapsed += (System.currentTimeMillis() - startTime);
                imageView.setBackgroundResource(R.drawable.ta_base_ic_play);
                timerHandler.removeMessages(1);
                sendServiceCommand(2);
                reportState(2);
                //暂停
            }
        } else {
            recording = true;
            startTime = System.currentTimeMillis();
            imageView.setBackgroundResource(R.drawable.ta_base_icon_pause);
            // Once started, the stop button replaces the close button and divider.
            floatWindow.findViewById(R.id.ivStop).setVisibility(View.VISIBLE);
            floatWindow.findViewById(R.id.ivClose).setVisibility(View.GONE);
            floatWindow.findViewById(R.id.divider).setVisibility(View.GONE);
            Message message = Message.obtain();
            message.what = 1;
            message.obj = floatWindow.findViewById(R.id.tvTime);
            timerHandler.sendMessage(message);
            sendServiceCommand(1);
            reportState(1);
        }
    }

    /**
     * Unlike close, this sends command 3 to the service instead of stopping it, and drops the
     * projection reference without calling stop. It leaves the recorder field as is and reports 3.
     */
    public void reset() {
        sendServiceCommand(3);
        timerHandler.removeMessages(1);
        recording = false;
        paused = false;
        projectionReady = false;
        elapsed = 0;
        projection = null;
        if (floatWindow != null) {
            floatWindow.cancel();
            floatWindow = null;
        }

        reportState(3);
    }

    public MediaProjection getProjection() {

        return projection;
    }

    public int getCaptureHeight() {
        return captureHeight;
    }

    public int getCaptureWidth() {
        return captureWidth;
    }

    public void dismissWindow() {
        if (floatWindow != null) {
            floatWindow.cancel();
            floatWindow = null;
        }
    }

    /**
     * True only while a window object is held, which happens after permission is granted.
     */
    public boolean isWindowShowing() {
        return floatWindow != null;
    }

    public void pauseRecording() {
        if (recorder != null) {
            recorder.pauseEditing();
        }
    }

    /**
     * Runs close on the window's view queue via post; like toggleAsync and stopAsync, it needs
     * floatWindow to be non-null.
     */
    public void closeAsync() {
        floatWindow.post(new ResultTask() {
            @Override
            public void execute() {
                close();
            }
        });
    }

    public void toggleAsync() {
        floatWindow.post(new ResultTask() {
            @Override
            public void execute() {
                togglePlay();
            }
        });
    }

    public void stopAsync() {
        floatWindow.post(new ResultTask() {
            @Override
            public void execute() {
                reset();
            }
        });
    }

    public void resumeRecording() {
        if (recorder != null) {
            recorder.resumeEditing();
        }
    }

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private ScreenRecordManager() {
    }
}

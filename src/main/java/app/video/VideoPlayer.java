/*
 * Plays one video through a PreviewPlayer and a VideoFrameRenderer that draws into a
 * GLSurfaceView. configure() builds the frame renderer from the VideoInfo and edit parameters.
 * With effects enabled, it also picks a texture source by GL type, runs the queued pending tasks,
 * and for GL types 1 and 3 prepares the player on the main thread. A main-thread Handler, created
 * by initSurface(), polls the position every 30 ms, keeps playback inside the clip loop, runs a
 * timed render-refresh loop and forwards every other message code to the caller's callback.
 * initSurface() must run before configure() and before play, pause or seek, because those use
 * width, height and the handler.
 */
package app.video;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.media3.common.Player;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.event.PreviewEvent;
import app.media.VideoEditParam;
import app.media2.ImageFrameLoader;
import app.screencap.SamplePreviewCapture;
import app.util.AppContext;
import app.util.ResultTask;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *
 * Video Player based on exoplayer
 * */
public class VideoPlayer {
    private VideoInfo videoInfo;

    private GLSurfaceView surfaceView;

    /**
     * Current play position
     * */
    private long position;

    /**
     *the player
     * */
    private PreviewPlayer player;

    /**
     * frame renderer for texture gen
     * */
    private VideoFrameRenderer frameRenderer;

    /**
     * video width
     * */
    protected int width;

    /**
     * video height
     * */
    protected int height;

    /**
     * muted status
     * */
    private boolean muted;

    /**
     * message callback
     * */
    private Handler.Callback messageCallback;

    private Preloader preloader;

    private boolean effectEnabled;

    /**
     * edit prarm
     * */
    private VideoEditParam editParam;

    /**
     * main thread message handler
     * */
    private Handler handler;

    /**
     * True only when effects are enabled and the video needs downgrading; play() then leaves the
     * frame renderer on bitmap frames.
     */
    private boolean downgraded;

    private boolean paused;

    /**
     * pending task list, run after the frame renderer is prepared
     * */
    private List<ResultTask> pendingTasks;

    /**
     * sample capture render
     * for textures gen from sampler
     * */
    private SamplePreviewCapture textureRenderer;

    private ImageFrameLoader editRenderer;

    private float[] matrix = new float[16];

    /**
     * loop construction , may not set
     * */
    private long loopStart = 0L, loopEnd = -1L;

    /**
     * clip loop construction, may not set
     * */
    private boolean clipLoop;

    /**
     * in export or not
     * */
    private boolean inExport = false;

    /**
     * Volume to restore on unmute, written only when muting; it starts at full volume 1.0.
     */
    private float savedVolume = 1f;

    /**
     * refresh deadline
     * */
    private long pendingDeadline;

    /**
     * playback loop status
     * */
    private boolean frameLoopRunning;

    /**
     * playback ended status
     * */
    private boolean playbackEnded;

    /**
     * callback run when export finishes
     * */
    private ResultTask readyCallback;

    /**
     * Registers with the default EventBus at once, so clip-loop events arrive from construction
     * until release() unregisters.
     */
    public VideoPlayer(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        pendingTasks = new LinkedList<ResultTask>();
        EventBus.getDefault().register(this);
    }

    /**
     * determine the the texture type with gl type
     * */
    private String getTextureType(VideoInfo videoInfo) {
        // Maps GL type 2, 4 and 3 to their own texture type names; every other value, including 1,
        // falls back to "TEX_VIDEO_PLAY".
        if (videoInfo.getGlType() == 2)
            return "TEX_BMP_CAP";
        else if (videoInfo.getGlType() == 4)
            return "TEX_BMP_EDIT";
        else if (videoInfo.getGlType() == 3)
            return "TEX_BMP_GIF_EDIT";
        return "TEX_VIDEO_PLAY";
    }

    /**
     * load video file into player and prepare to start play
     * @param videoInfo video file info
     * */
    @SuppressLint("UnsafeOptInUsageError")
    private void prepareVideo(VideoInfo videoInfo) {
        // A previous player is stopped and released before it is replaced, so two decoders never
        // run at once.
        if (player != null) {
            player.stop();
            player.release();
        }
        // Each call creates a fresh player bound to the current frame renderer, so configure()
        // must have built frameRenderer first.
        player = new PreviewPlayer(videoInfo, frameRenderer);
        player.start(downgraded, new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // playbackEnded is reset by any other state, so play() only rewinds to 0 after a
                // real end; the end is also reported to the handler as message 109.
                if (playbackState == Player.STATE_ENDED) {
                    playbackEnded = true;
                    if (handler != null)
                        handler.sendEmptyMessage(109);
                } else {
                    playbackEnded = false;
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                if (handler != null)
                    handler.sendEmptyMessage(108);
            }
        });
        // Plain playback starts once ready; with effects enabled it waits for play().
        player.setPlayWhenReady(!effectEnabled);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        // A saved position is restored on the new player, and the callback gets a 105 message with
        // that position straight away rather than through the handler; position 0 skips both.
        if (position > 0) {
            player.seekTo(position);
            Message msg = Message.obtain();
            msg.what = 105;
            msg.obj = position;
            if (messageCallback != null)
                messageCallback.handleMessage(msg);
        }
        // prepare() comes after the seek and repeat settings, so the first loaded frame already
        // comes from the restored position.
        player.prepare();
        // Playback starts here only when not paused and effects are off. With effects on, the
        // caller starts the preloader instead.
        if (!paused && !effectEnabled) {
            play();
        }
    }

    /**
     * create the handler
     * */
    private void initHandler() {
        // Only the first call creates the handler; later initSurface() calls keep it and its
        // queued messages.
        if (handler != null)
            return;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 100: {
                        // Message 100 only starts the 101 position poll.
                        handler.sendEmptyMessage(101);
                        break;
                    }
                    case 106: {
                        // While the player is playing, its own frames drive rendering, so the
                        // refresh loop only requests renders when playback is stopped.
                        if (!isPlaying() && surfaceView != null)
                            surfaceView.requestRender();
                        // Repeats every 30 ms until the clock passes pendingDeadline. For example,
                        // a deadline 200 ms ahead gives about seven renders before
                        // frameLoopRunning turns false.
                        long curTime = System.currentTimeMillis();
                        if (curTime - pendingDeadline <= 0)
                            handler.sendEmptyMessageDelayed(106, 30);
                        else
                            frameLoopRunning = false;
                        break;
                    }
                    case 101: {
                        if (player != null) {
                            long pos = player.getPosition();
                            position = pos;
                            if (clipLoop) {
                                // loopEnd starts at -1, so the end check is off until an end event
                                // arrives. With loopStart 2000 and loopEnd 5000, a position of
                                // 5030 or 1800 seeks back to 2000.
                                if (loopEnd > 0 && position > loopEnd) {
                                    seekTo(loopStart);
                                }
                                if (loopStart >= 0 && position < loopStart) {
                                    seekTo(loopStart);
                                }
                            }
                            // Removing queued 101 messages before re-posting keeps a single poll
                            // chain, even though play() also sends 101.
                            handler.removeMessages(101);
                            handler.sendEmptyMessageDelayed(101, 30);
                            Message msg1 = Message.obtain();
                            msg1.what = 105;
                            msg1.obj = pos;
                            // The position goes out as message 105, which reaches the default
                            // branch and so is forwarded to messageCallback.
                            handler.sendMessage(msg1);
                        }
                        break;
                    }
                    case 107: {
                        long rendTime = System.currentTimeMillis();
                        // msg.obj holds the extra wait in milliseconds; now 1000 plus 200 gives
                        // 1200. The deadline only moves later, never earlier.
                        rendTime += (long)msg.obj;
                        if (pendingDeadline < rendTime)
                            pendingDeadline = rendTime;
                        // A second 106 chain is started only when none is running, so several
                        // extensions share one 30 ms loop.
                        if (!frameLoopRunning) {
                            frameLoopRunning = true;
                            handler.sendEmptyMessage(106);
                        }
                        break;
                    }
                    // Every code not handled above, such as 105, 108, 109, 110 and 111, is passed
                    // unchanged to the caller's callback.
                    default: {
                        if (messageCallback != null)
                            messageCallback.handleMessage(msg);
                    }
                }
            }
        };
    }

    /**
     * pause the video
     * */
    public void pause() {
        // Only acts while playing, so a repeated pause sends no second 110 message. Pausing also
        // ends any export list mode.
        if (player != null && player.isPlaying()) {
            player.pause();
            finishExport();
            paused = true;
            // With effects on, the frame renderer switches to bitmap frames while paused.
            if (effectEnabled)
                frameRenderer.queueUseBmp(true);
            handler.removeMessages(101);
            handler.sendEmptyMessage(110);
        }
    }

    /**
     * start or resume the video
     * */
    public void play() {
        // If playback had ended, play() seeks to 0 instead of calling resume(). Effect rendering
        // leaves bitmap frames only when not downgraded and not exporting.
        if (player != null && !player.isPlaying()) {
            if (playbackEnded)
                player.seekTo(0);
            else
                player.resume();
            if (!downgraded && effectEnabled && !inExport)
                frameRenderer.queueUseBmp(false);
            paused = false;
            // 111 goes to the callback, and 101 restarts the position poll that pause() removed.
            handler.sendEmptyMessage(111);
            handler.sendEmptyMessage(101);
        }
    }

    /**
     * Extend the refresh deadline
     * */
    public void extendPlaybackDeadline(long diff) {
        // Hands the wait to the main-thread handler as message 107, so pendingDeadline and
        // frameLoopRunning are only changed on that thread.
        Message msg = Message.obtain();
        msg.what = 107;
        msg.obj = diff;
        handler.sendMessage(msg);
    }

    /**
     * called while unused
     * */
    public void release() {
        // Unregisters first, so no EventBus event can reach a half-released player. After this,
        // play and seek do nothing because player is null.
        EventBus.getDefault().unregister(this);
        if (player != null) {
            player.release();
            player = null;
        }
        if (preloader != null)
            preloader.destroy();
        surfaceView = null;
        if (frameRenderer != null)
            frameRenderer.release();
    }

    /**
     * prepare frame list for export
     * */
    public synchronized void startExport(List<Long> frameList, int loop, long offset, boolean holdFinal) {
        // Synchronized with finishExport(). inExport stops play() from switching the renderer off
        // bitmap frames while the frame list is driving output.
        inExport = true;
        player.setFrameList(frameList, loop, offset, holdFinal);
    }

    /**
     * set up the frame renderer and the source for the video
     * */
    public void configure(VideoInfo videoInfo, VideoEditParam editParam, boolean effectEnabled) {
        this.editParam = editParam;
        this.effectEnabled = effectEnabled;
        this.videoInfo = videoInfo;
        // Decided before the renderer is built and kept for prepareVideo(), which passes it to
        // player.start().
        downgraded = effectEnabled && videoInfo.needDowngrading();
        // Uses the width and height stored by initSurface(), so a configure() before initSurface()
        // would build a zero-sized renderer.
        frameRenderer = new VideoFrameRenderer(width, height, getTextureType(videoInfo),
                new VideoFrameRenderer.FrameCallback() {
                    @Override
                    public void onFrameReady() {
                        if (surfaceView != null)
                            surfaceView.requestRender();
                    }

                    @Override
                    public void onWait(long time) {
                        extendPlaybackDeadline(time);
                    }
                });
        // Source dimensions and rotation come from the VideoInfo, separate from the surface size
        // passed to the constructor.
        frameRenderer.setOffsets(videoInfo.getWidth(), videoInfo.getHeight(), videoInfo.getRotation());
        frameRenderer.setSourceInfo(editParam);
        frameRenderer.setEditMode(effectEnabled);
        if (effectEnabled) {
            if (videoInfo.getGlType() == 1) {
                // Any existing preloader is destroyed before a new one replaces it.
                if (preloader != null)
                    preloader.destroy();
                preloader = new VideoPreviewPlayer(videoInfo, frameRenderer);
                preloader.preloadVideo(frameRenderer.getKey());
            } else if (videoInfo.getGlType() == 2) {
                textureRenderer = new SamplePreviewCapture(AppContext.getViewDelegate(surfaceView),
                        videoInfo, frameRenderer);
                // GL types 2 and 4 load textures here and never create a player, because only
                // types 1 and 3 reach prepareVideo().
                textureRenderer.cacheSample(frameRenderer.getKey());
            } else if (videoInfo.getGlType() == 4) {
                editRenderer =
                        new ImageFrameLoader(videoInfo, frameRenderer.getWidth(),
                                frameRenderer.getHeight(), true, frameRenderer);
                editRenderer.cacheTexture(frameRenderer.getKey());
            } else if (videoInfo.getGlType() == 3) {
                if (preloader != null)
                    preloader.destroy();
                preloader = new VideoPreloader(videoInfo, frameRenderer);
                preloader.preloadVideo(frameRenderer.getKey());
            }
        }
        // Pending tasks run only after prepare(), under the same lock as addPendingTask(), so a
        // task added meanwhile waits for the next configure().
        frameRenderer.prepare();
        synchronized (this) {
            for (int i = 0, size = pendingTasks.size();i < size;i++) {
                pendingTasks.get(i).run();
            }
            pendingTasks.clear();
        }
        if (videoInfo.getGlType() == 1 || videoInfo.getGlType() == 3) {
            // prepareVideo() and preloader.start() run on the main thread, because configure() is
            // reached from the GL thread.
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    prepareVideo(videoInfo);
                    if (preloader != null)
                        preloader.start();
                }
            });
        }
    }

    public void setSurfaceView(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * seek the player to position
     * @param position position to seek
     * */
    public void seekTo(long position) {
        if (player != null) {
            // Seeking after the end sends 111 to the callback, the same code play() sends on
            // resume.
            if (playbackEnded)
                handler.sendEmptyMessage(111);
            player.seekTo(position);
        }
    }

    /**
     * set player the muted status
     * */
    public void setMuted(boolean muted) {
        if (player != null) {
            // Muting records the current volume in savedVolume and sets volume to 0. Unmuting
            // restores the recorded value.
            if (muted)
                savedVolume = player.getVolume();
            player.setVolume(muted ? 0.0f : savedVolume);
            this.muted = muted;
        }
    }

    public void setReadyCallback(ResultTask readyCallback) {
        this.readyCallback = readyCallback;
    }

    /**
     * called by export finished
     * */
    public synchronized void finishExport() {
        // pause() also calls this, so readyCallback is posted to the main thread on every pause
        // while playing, not only when an export finishes.
        inExport = false;
        player.disableListMode();
        if (readyCallback != null)
            AppContext.runOnMainThread(readyCallback);
    }

    /**
     * called when time split renew
     * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoTimeSplitEvent(PreviewEvent event) {
        // Type 1 moves playback to the new start and records it. Type 2 records only the end. Any
        // other type sets whether clip looping is on.
        if (event.getType() == 1) {
            seekTo(event.getTime());
            loopStart = event.getTime();
        } else if (event.getType() == 2) {
            loopEnd = event.getTime();
        } else
            clipLoop = event.isLoopEnabled();
    }

    /**
     * add pending task from activity
     * */
    public synchronized void addPendingTask(ResultTask pendingTask) {
        // Tasks added here are run and cleared by the next configure().
        pendingTasks.add(pendingTask);
    }

    public void flushFrame() {
        // Called from onDrawFrame on the GL thread; before configure() it does nothing.
        if (frameRenderer != null)
            frameRenderer.drawFrame(true);
    }

    public PreviewPlayer getPlayer() {
        return player;
    }

    /**
     * Playback position in microseconds.
     */
    public long getCurrentPosition() {
        // When no player exists, the last polled position is used. For example, 1500 becomes
        // 1500000.
        return (player != null ? player.getPosition() : position) * 1000;
    }

    public Preloader getPreloader() {
        return preloader;
    }

    public VideoFrameRenderer getFrameRenderer() {
        return frameRenderer;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * return true if player is on playing status
     * */
    public boolean isPlaying() {
        // A released or never-created player counts as not playing.
        return player != null ? player.isPlaying() : false;
    }

    public void initSurface(int width, int height, SurfaceTexture.OnFrameAvailableListener listener, Handler.Callback callback) {
        this.width = width;
        this.height = height;
        this.messageCallback = callback;
        // The frame-available listener is not stored. Only the size and callback are kept before
        // the handler is created.
        initHandler();
    }
}

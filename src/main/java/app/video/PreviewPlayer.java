/*
 * Drives a video preview in one of two ways: through an ExoPlayer that plays the file, or through
 * a background Handler loop that steps through frame timestamps and only advances a position clock
 * that getPosition exposes. Each public control method checks listMode and player. When list mode
 * is on or no player exists, it posts a message to the handler thread; otherwise it calls the
 * player. processMessage runs on that thread and shares currentIndex, position, playing and paused
 * with caller threads through the instance monitor, which it and most public methods hold. start
 * or setFrameList must run before the message-based controls, because those two create the
 * handler.
 */
package app.video;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.util.AppContext;
import app.util.LongListUtil;

import java.util.List;

public class PreviewPlayer {
    private VideoInfo videoInfo;
    private ExoPlayer player;
    private VideoFrameRenderer frameRenderer;
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Timestamps taken from videoInfo and reloaded on every startHandler call. In the non-list
     * loop, currentIndex is a 1-based position in this list, so frame n is frameTimes.get(n - 1).
     */
    private List<Long> frameTimes;

    // 当前帧索引
    private int currentIndex;

    // 帧总数
    private int frameCount;

    /**
     * Current frame timestamp, in the same unit as the timestamp lists. seekTo multiplies
     * milliseconds by 1000 and getPosition divides by 1000, so those lists are handled as
     * microseconds.
     */
    private long position = 0;

    // 间隔多少帧
    private int step = 1;

    // 是否正在播放
    private boolean playing;

    // 是否已暂停
    private boolean paused;

    /**
     * listMode routes every control call to the handler loop even when a player exists. The list
     * fields hold the timestamps it walks, the delay in milliseconds between frames, and whether
     * it walks from the end.
     */
    private boolean listMode;
    private List<Long> listTimestamps;
    private long listDelay;
    private boolean listReversed;
    /**
     * Listener passed to start; the handler loop calls its onRenderedFirstFrame after each start
     * or seek message.
     */
    private Player.Listener listener;

    /**
     * No player or thread is created here; start or setFrameList does that.
     */
    public PreviewPlayer(VideoInfo videoInfo, VideoFrameRenderer frameRenderer) {
        this.videoInfo = videoInfo;
        this.frameRenderer = frameRenderer;
    }

    /**
     * Creates the looper thread and its handler only once, but refreshes frameTimes and frameCount
     * from videoInfo on every call.
     */
    private void startHandler() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread(System.currentTimeMillis() + "_preview handler");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Catching here keeps an exception from one message, such as an index past the
                    // end of a list, from escaping the looper, so later messages are still
                    // handled.
                    try {
                        processMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        frameTimes = videoInfo.getFrameTimeList();
        frameCount = frameTimes.size();
    }

    @SuppressLint("UnsafeOptInUsageError")
    private void openSource(Player.Listener playerListener){
        String videoPath = videoInfo.getRealPath();
        player = new ExoPlayer.Builder(AppContext.getContext())
                .build();
        player.addListener(playerListener);
        DefaultDataSource.Factory sourceFactory = new DefaultDataSource.Factory(AppContext.getContext());
        ProgressiveMediaSource rMediaSource = new ProgressiveMediaSource.Factory(sourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(videoPath)));

        player.setMediaSource(rMediaSource);
    }

    // prepare + surface + 没有音轨，逐帧输出
    public void start(boolean hasVideo, Player.Listener playerListener) {
        // Outside list mode, an earlier player is stopped and released first; in list mode it is
        // left as it is.
        if (!listMode&&player!=null) {
            player.stop();
            player.release();
        }
        listener = playerListener;
        boolean hasAudio = videoInfo.isHasAudioTrack();
        // There are three outcomes. With an audio track and hasVideo, the player runs with its
        // video track disabled and draws nothing. With audio and no hasVideo, or with neither, the
        // player draws onto the renderer's surface. Without audio but with hasVideo, no player is
        // built and the handler loop is set up instead.
        if (hasAudio) {
            openSource(playerListener);
            if (hasVideo) {
                // 2: 视频轨道类型，禁用视频轨道
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                        .build());
                return;
            }
            player.setVideoSurface(frameRenderer.getSurface());
        } else {
            if (hasVideo) {
                startHandler();
            } else {
                openSource(playerListener);
                player.setVideoSurface(frameRenderer.getSurface());
            }
        }

    }

    /**
     * In handler mode the answer is the playing flag, which the handler thread sets on start,
     * resume and each frame, and clears on pause.
     */
    public synchronized boolean isPlaying() {
        if (listMode||player == null)
            return playing;
        if (player != null)
            return player.isPlaying();
        return playing;
    }

    /**
     * Handler mode posts msgPause, which cancels queued frame and start messages; this path needs
     * the handler to exist already.
     */
    public synchronized void pause() {
        if (listMode||player == null) {
            handler.sendEmptyMessage(msgPause);
            return;
        }

        if (player != null) {
            player.pause();
        }
    }

    /**
     * After a pause, msgResume continues from currentIndex; otherwise msgStart recomputes the
     * first position from currentIndex and step before the loop begins.
     */
    public synchronized void resume() {
        if (listMode||player == null) {
            if (paused) {
                handler.sendEmptyMessage(msgResume);
            } else {
                handler.sendEmptyMessage(msgStart);
            }
            return ;
        }

        if (player != null) {
            player.play();
        }

    }

    private static final int msgStart = 100;
    private static final int msgNextFrame = 101;
    private static final int msgRelease = 102;
    private static final int msgPause = 103;
    private static final int msgResume = 104;

    private static final int msgSeekTo = 105;


    /**
     * Switches to list mode. A step of 0 or below becomes 1, and a missing handler thread is
     * started, which also loads frameTimes from videoInfo. The delay is later used as milliseconds
     * by sendEmptyMessageDelayed.
     */
    public synchronized void setFrameList(List<Long> frameTimes, int step, long delay, boolean reversed) {
        listMode = true;
        this.listTimestamps = frameTimes;
        this.listDelay = delay;
        if (step <= 0) {
            step = 1;
        }
        this.step = step;
        this.listReversed = reversed;
        if (handlerThread == null) {
            startHandler();
        }
    }

    /**
     * Nothing to prepare in handler mode; the loop begins with msgStart from resume.
     */
    public synchronized void prepare() {
        if (listMode||player == null) {
            return ;
        }

        if (player != null) {

            player.prepare();
        }
    }

    /**
     * Both paths post msgRelease, which quits the looper, and release any player; the handler-mode
     * branch uses handler without a null check, the other branch checks it.
     */
    public synchronized void release() {
        if (listMode||player == null) {
            handler.sendEmptyMessage(msgRelease);
            if (player != null) {
                player.release();
            }
            return;
        }

        if (handler != null) {
            handler.sendEmptyMessage(msgRelease);
        }
        if (player != null) {
            player.release();
        }
    }

    /**
     * In handler mode, 1500 ms becomes 1,500,000 and travels as a boxed Long in msg.obj, where
     * processMessage matches it to the nearest entry in frameTimes.
     */
    public synchronized void seekTo(long millSec) {
        if (listMode||player == null) {
            Message msg = Message.obtain();
            msg.what = msgSeekTo;
            msg.obj = millSec * 1000;
            handler.sendMessage(msg);
            return;
        }
        if (player != null) {
            player.seekTo(millSec);
        }

    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (listMode||player == null) {
            return;
        }
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    public synchronized void setRepeatMode(int repeatMode) {
        if (listMode||player == null) {
            return;
        }
        if (player != null) {
            player.setRepeatMode(repeatMode);
        }
    }

    // 在 只有图像流（无音轨）的模式下不生效
    public void setVolume(float volume) {
        if (listMode||player == null) {
            return;
        }
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public synchronized void stop() {
        if (listMode||player == null) {
            return ;
        }

        if (player != null) {
            player.stop();
        }
    }

    /**
     * Only clears the flag; a running handler loop keeps going and takes the non-list path on its
     * next frame message.
     */
    public synchronized void disableListMode() {
        this.listMode = false;
    }

    public synchronized void setStep(int step) {
        if (step <= 0) {
            step = 1;
        }
        this.step = step;
    }

    public synchronized void setListDelay(int listDelay) {
        this.listDelay = listDelay;
    }

    public synchronized void setListReversed(boolean listReversed) {
        this.listReversed = listReversed;
    }

    /**
     * Handler mode converts the stored timestamp to milliseconds, e.g. 2,500,000 gives 2500.
     */
    public synchronized long getPosition() {
        if (listMode||player == null) {
            return position / 1000;
        }
        if (player != null)
            return player.getCurrentPosition();
        else
            return position / 1000;
    }

    /**
     * Handler mode has no volume, so it reports 0.
     */
    public synchronized float getVolume() {
        if (listMode||player == null) {
            return 0;
        }
        if (player != null)
            return player.getVolume();
        return 0;
    }

    /**
     * Each frame message schedules the next one, so the loop stops only when msgPause or
     * msgRelease removes what is pending; the shared monitor keeps control calls from seeing a
     * half-updated index.
     */
    private synchronized void processMessage(Message msg) {
        switch (msg.what) {
            case msgSeekTo: {
                long seekTo = (long) msg.obj;
                // The lookup uses frameTimes even in list mode. currentIndex becomes one below the
                // found index with a floor of 1, e.g. index 10 gives 9, and index 0 or 1 gives 1.
                // position is left unchanged and nothing is scheduled, so a running loop continues
                // from the new index.
                int index = LongListUtil.findClosestIndex(frameTimes, seekTo);
                currentIndex = index > 1 ? index - 1 : 1;
                if (listener!=null)
                    listener.onRenderedFirstFrame();
                break;

            }
            case msgStart: {
                playing = true;
                // 显示当前帧并开始逐帧循环
                if (listMode) {
                    // In list mode, the first index shown is currentIndex - step going forward and
                    // size - currentIndex reversed. With step 3 and ten timestamps, a fresh start
                    // shows index 0 forward or 7 reversed. Indexes are clamped into the list,
                    // which must not be empty.
                    if (currentIndex <= step) {
                        currentIndex = step;
                    }
                    if (listReversed) {
                        int index = listTimestamps.size() - currentIndex;
                        if (index<=0)
                            index = 0;
                        position = listTimestamps.get(index);
                    } else {
                        int index = currentIndex - step;
                        if (index>=listTimestamps.size())
                            index = listTimestamps.size() - 1;
                        position = listTimestamps.get(index);
                    }
                } else {
                    // Non-list start shows frame currentIndex - step, which is index 0 after a
                    // reset to step.
                    if (currentIndex <= step) {
                        currentIndex = step;
                    }
                    position = frameTimes.get(currentIndex - step);
                }
                handler.sendEmptyMessage(msgNextFrame);
                if (listener != null) {
                    listener.onRenderedFirstFrame();
                }
                break;
            }
            case msgPause: {
                playing = false;
                paused = true;
                handler.removeMessages(msgNextFrame);
                handler.removeMessages(msgStart);
                break;
            }
            case msgResume: {
                playing = true;
                paused = false;
                handler.sendEmptyMessage(msgNextFrame);
                break;
            }
            case msgNextFrame: {
                playing = true;
                paused = false;
                if (listMode) {
                    // List mode moves currentIndex by step while it is at most the list size. With
                    // ten timestamps and step 3, it shows indexes 0, 3, 6 forward or 7, 4, 1
                    // reversed. It then shows index 0, resets to step and restarts through
                    // msgStart after 500 ms.
                    if (currentIndex <= listTimestamps.size()) {
                        if (listReversed) {
                            int index = listTimestamps.size() - currentIndex;
                            if (index<=0)
                                index = 0;
                            position = listTimestamps.get(index);
                        } else {
                            int index = currentIndex - step;
                            if (index>=listTimestamps.size())
                                index = listTimestamps.size() - 1;
                            position = listTimestamps.get(index);
                        }
                        handler.sendEmptyMessageDelayed(msgNextFrame, listDelay);
                        currentIndex += step;
                    } else {
                        position = listTimestamps.get(0);
                        currentIndex = step;

                        handler.sendEmptyMessageDelayed(msgStart, 500);
                    }
                } else {
                    // Non-list mode ignores step here and advances one frame at a time. At the
                    // last frame it shows that frame, resets to 1 and restarts after 500 ms; an
                    // index past the end resets without showing a frame.
                    if (currentIndex == frameCount) {
                        position = frameTimes.get(currentIndex - 1);
                        currentIndex = 1;

                        handler.sendEmptyMessageDelayed(msgStart, 500);


                    } else if (currentIndex <= frameCount) {
                        long nextTime = frameTimes.get(currentIndex);
                        long curTime = frameTimes.get(currentIndex - 1);
                        position = curTime;
                        // The wait before the next frame is the timestamp gap divided by 1000,
                        // e.g. 1,033,333 minus 1,000,000 gives 33 ms, so the loop follows the
                        // file's own frame spacing.
                        long time = nextTime - curTime;
                        time = time / 1000;
                        handler.sendEmptyMessageDelayed(msgNextFrame, time);
                        currentIndex++;
                    } else {
                        currentIndex = 1;

                        handler.sendEmptyMessageDelayed(msgStart, 500);


                    }
                }

                break;
            }
            case msgRelease: {
                // quitSafely lets messages that are already due run but drops delayed ones, so a
                // pending 500 ms restart never fires after release.
                handler.removeMessages(msgNextFrame);
                handlerThread.quitSafely();
                break;
            }
        }
    }

}

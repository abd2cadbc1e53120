/*
 * Copies one track of the source file into the session's muxer without re-encoding. Only samples
 * between the trim start and end are kept, and their times are shifted so the trim start becomes
 * zero. run does all the work on the calling thread: it adds the track, waits in awaitStart,
 * writes the samples, then calls notifyTrackEnded. stop, pause and resume do nothing.
 */
package app.media;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import app.video.VideoUtils;

import app.util.AppContext;

import java.nio.ByteBuffer;

public class FileExtractTask implements VideoEditMuxer.EditTask{

    private boolean running;
    private VideoEditMuxer session;

    public FileExtractTask(VideoEditMuxer session) {
        this.session = session;
    }


    @Override
    public void stop() {

    }


    @SuppressLint("WrongConstant")
    @Override
    public void run() {
        VideoEditParam param = session.getParam();
        MediaExtractor extractor = new MediaExtractor();
        try {
            // A failed setDataSource is only logged, and the method continues.
            extractor.setDataSource(AppContext.getContext(), Uri.parse(param.getVideoInfo().getPath()), null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        running = true;
        int idx = VideoUtils.findTrackIndex(extractor, true);
        if (idx >= 0) {
            extractor.selectTrack(idx);
            MediaFormat format = extractor.getTrackFormat(idx);
            // The buffer is sized from the format's max-input-size, so one read holds the largest
            // sample.
            int bufSize = format.getInteger("max-input-size");
            long duration = format.getLong("durationUs");

            ByteBuffer buffer = ByteBuffer.allocateDirect(bufSize);
            int trackIndex;
            try {
                trackIndex = session.addTrack(format);
            } catch (Exception ex) {
                ex.printStackTrace();
                extractor.release();
                session.awaitStart();
                session.notifyTrackEnded();
                return;
            }
            session.awaitStart();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            long startTime = param.getStartTimeUs();
            if (startTime > 0) {
                // The seek lands on the sync sample at or before the start. Samples before the
                // start are then passed over by advance without being written.
                extractor.seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            } else {
                startTime = 0;
            }
            long endTime = param.getEndTimeUs();
            // A negative end time, or one past the track duration, means reading to the end of the
            // track.
            if (endTime < 0 || endTime > duration) {
                endTime = duration;
            }
            while (running) {
                long time = extractor.getSampleTime();
                if (time == -1) break;
                // Example: with start 2,000,000 µs, a sample at 2,040,000 µs is written with time
                // 40,000 µs.
                if (time >= startTime) {
                    if (time <= endTime) {
                        int len = extractor.readSampleData(buffer, 0);

                        // An empty read clears running, as does passing the end time; continue
                        // then leaves the loop without advancing.
                        if (len <= 0) {
                            running = false;
                            continue;
                        }
                        info.size = len;
                        info.presentationTimeUs = time - startTime;
                        info.offset = 0;
                        info.flags = extractor.getSampleFlags();

                        session.writeSample(trackIndex, buffer, info);

                    } else {
                        running = false;
                        continue;
                    }
                }
                extractor.advance();
            }
            extractor.unselectTrack(idx);
            extractor.release();
        } else {
            extractor.release();
            session.awaitStart();

        }
        session.notifyTrackEnded();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}

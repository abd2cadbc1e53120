package app.frames;

import android.graphics.Bitmap;

import app.util.FileUtil;
import app.video.FrameFileCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cuts each frame at the subtitle band and writes the pieces as PNG on worker threads, named
 * "&lt;pts&gt;_&lt;W&gt;x&lt;H&gt;_&lt;slot&gt;.png": slot 0 is the picture up to the band's end, slot 1 the band,
 * slot 2 what follows it. area is {band start, band end, 1 = band across the bottom part (rows) /
 * 0 = along the right part (columns), quarter turns}; start and end are fractions of the height
 * (or width). A piece that would be empty (the band at the frame's edge) is the one edge row (column),
 * so every frame has the three slots the subtitle editor reads.
 */
public class FrameWriter {

    private final int width;
    private final int height;
    private final float[] area;
    private final int maxFrames;
    private final ExecutorService workers;
    private final LinkedBlockingQueue<Frame> freeFrames = new LinkedBlockingQueue<>();
    private final AtomicInteger pending = new AtomicInteger();
    private int frameCount;

    public FrameWriter(int width, int height, float[] area, int workers) {
        this.width = width;
        this.height = height;
        this.area = area.clone();
        this.workers = Executors.newFixedThreadPool(Math.max(1, workers));
        this.maxFrames = Math.max(1, workers) * 2;
    }

    /** A frame to fill; waits for a written one to come back when all are in use. */
    public Frame obtainFrame() {
        Frame frame = freeFrames.poll();
        if (frame != null) {
            return frame;
        }
        synchronized (this) {
            if (frameCount < maxFrames) {
                frameCount++;
                return new Frame(width * height);
            }
        }
        try {
            return freeFrames.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Frame(width * height);
        }
    }

    /** Queues the pieces of frame to be written into dir. */
    public void write(final Frame frame, final String dir) {
        pending.incrementAndGet();
        try {
            workers.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        writePieces(frame, dir);
                    } finally {
                        freeFrames.offer(frame);
                        pending.decrementAndGet();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // finished: a frame that arrives late is dropped
            freeFrames.offer(frame);
            pending.decrementAndGet();
        }
    }

    private void writePieces(Frame frame, String dir) {
        boolean rows = area[2] > 0;
        int size = rows ? height : width;
        int start = clamp(Math.round(area[0] * size), size);
        int end = clamp(Math.round(area[1] * size), size);
        if (end < start) {
            int t = start;
            start = end;
            end = t;
        }
        int[][] pieces = {{0, end}, {start, end}, {end, size}};
        for (int slot = 0; slot < pieces.length; slot++) {
            int from = Math.min(pieces[slot][0], size - 1);
            int to = Math.max(pieces[slot][1], from + 1);
            Bitmap piece;
            if (rows) {
                piece = Bitmap.createBitmap(width, to - from, Bitmap.Config.ARGB_8888);
                piece.setPixels(frame.pixels, from * width, width, 0, 0, width, to - from);
            } else {
                piece = Bitmap.createBitmap(to - from, height, Bitmap.Config.ARGB_8888);
                piece.setPixels(frame.pixels, from, width, 0, 0, to - from, height);
            }
            String name = frame.ptsUs + "_" + piece.getWidth() + "x" + piece.getHeight() + "_" + slot + ".png";
            File file = FileUtil.saveBitmapAsPng(dir, name, piece, false);
            FrameFileCache.getInstance().addFile(dir, file);
            piece.recycle();
        }
    }

    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size, value));
    }

    /** True when every queued frame is written. */
    public boolean isIdle() {
        return pending.get() == 0;
    }

    /** The queued frames are still written; then the workers end. Later frames are dropped. */
    public void finish() {
        workers.shutdown();
    }

    /** One decoded frame: ARGB pixels, top row first, and its presentation time. */
    public static class Frame {
        private final int[] pixels;
        private long ptsUs;

        Frame(int size) {
            pixels = new int[size];
        }

        /** Copies px (the renderer reuses its array) and keeps the time. */
        public void set(int[] px, long ptsUs) {
            System.arraycopy(px, 0, pixels, 0, Math.min(px.length, pixels.length));
            this.ptsUs = ptsUs;
        }
    }
}

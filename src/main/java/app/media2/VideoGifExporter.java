/*
 * Turns a time range of cached video frames into a GIF, in two passes run by messages on one
 * background handler thread. Case 1 builds the renderer and GPU pipeline and picks the frame files
 * whose timestamps fall in the edit range. Each case 2 message then decodes one file, stretches it
 * onto a power-of-two canvas, pushes it through the GPU pipeline and saves the read-back pixels at
 * output size. Case 4 opens the GIF encoder, and each case 5 message encodes one saved frame,
 * forward or reversed, and deletes it. Case 3 releases everything and reports the elapsed time;
 * progress runs 0–50 in the first pass and 50–100 in the second.
 */
package app.media2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.media.VideoEditParam;
import app.mediacache.MediaFileUtils;
import app.model.BitmapTexture;
import app.model.TextureCache;
import app.gl.DecoderHelper;
import app.util.FileUtil;
import app.video.FrameFileCache;
import app.video.VideoFrameRenderer;
import app.video.VideoUtils;

import cn.com.garnolio.tailor.model.VideoInfo;

import com.waynejo.androidndkgif.GifEncoder;

import graphics.util.PowerOfTwo;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoGifExporter {


    /**
     * Set in initRenderer during case 1 and zero before that, so scaledBitmap and the pipeline are
     * only created after it.
     */
    private int outputWidth;
    private int outputHeight;
    /**
     * Source frame size from VideoInfo; it sizes frameBitmap and the source rectangle of the
     * canvas draw.
     */
    private int videoWidth, videoHeight;

    /**
     * Built by concatenating the file size and last-modified value, e.g. size 5000 and modified 17
     * give "videopre/500017/".
     */
    private String cacheDir;
    /**
     * Video size rounded up by nextPowerOfTwo; canvasBitmap, pixels and pixelBuffer are all sized
     * to it.
     */
    private int alignedWidth, alignedHeight;
    /**
     * Null means no worker exists; startHandlerThread and stopExport both test it, and case 3
     * resets it so a later start builds a fresh thread.
     */
    private HandlerThread thread;

    private DecoderHelper renderer;
    private GifEncoder gifEncoder;
    private ExportListener listener;
    private String sourceId;
    private String cacheKey;
    private Paint paint;
    private Rect srcRect, dstRect;

    private Canvas canvas;
    private List<File> sourceFiles;
    private List<File> pngFiles;
    /**
     * Wraps canvasBitmap and is stored in TextureCache under the pipeline key; case 2 refreshes
     * its buffer on every frame.
     */
    private BitmapTexture textureHolder;
    private Bitmap canvasBitmap;
    private Bitmap frameBitmap;
    private Bitmap scaledBitmap;
    private int[] pixels;
    private VideoFrameRenderer gpuPipeline;

    private String exportName;
    private VideoEditParam settings;
    private VideoInfo videoInfo;
    private File currentFile;
    private ByteBuffer pixelBuffer;

    private Handler handler;
    /**
     * Counts rendered frames in the first pass, then is reset by case 4 to count encoded frames in
     * the second.
     */
    private int frameIndex;
    private long startTime;

    private int pendingFrames;


    /**
     * Only reads settings and sizes; no thread, bitmap or renderer exists until startProcessing
     * queues case 1.
     */
    public VideoGifExporter(VideoEditParam settings, ExportListener listener) {
        this.pendingFrames = 0;

        this.settings = settings;
        this.exportName = this.settings.getSaveDir();
        this.listener = listener;

        this.sourceId = this.settings.getFileName();
        this.videoInfo = this.settings.getVideoInfo();
        this.cacheDir = "videopre/" + this.videoInfo.getFileSize() + this.videoInfo.getLastModified() + "/";

        this.videoWidth = this.videoInfo.getWidth();
        this.videoHeight = this.videoInfo.getHeight();
        this.alignedWidth = PowerOfTwo.nextPowerOfTwo(this.videoWidth);
        this.alignedHeight = PowerOfTwo.nextPowerOfTwo(this.videoHeight);
    }

    /**
     * Reached only through registerCacheEntry, so every registration gets a new aligned canvas, a
     * texture over it and a matching int array.
     */
    private BitmapTexture allocateBuffers() {
        this.canvasBitmap = Bitmap.createBitmap(this.alignedWidth, this.alignedHeight, Bitmap.Config.ARGB_8888);
        this.textureHolder = new BitmapTexture(this.canvasBitmap, true);
        this.pixels = new int[this.alignedWidth * this.alignedHeight];
        return this.textureHolder;
    }

    /**
     * Does nothing while no pipeline exists, that is before setupExporter or after case 3 nulls
     * it.
     */
    private void setFrameReady(boolean ready) {
        if (this.gpuPipeline != null) {
            this.gpuPipeline.drawFrame(ready);
        }
    }

    /**
     * Case 2 hands the result to setPixels at output size, so it must hold at least outputWidth ×
     * outputHeight values.
     */
    private int[] readPixels() {
        if (this.gpuPipeline != null) {
            return this.gpuPipeline.readPixels();
        }
        return null;
    }

    /**
     * Replaces an entry already held under the same key, so the cache holds this run's new texture
     * either way.
     */
    private String registerCacheEntry(String key) {
        this.cacheKey = key;
        if (TextureCache.getInstance().contains(this.cacheKey)) {
            TextureCache.getInstance().replace(this.cacheKey, allocateBuffers());
        } else {
            TextureCache.getInstance().put(this.cacheKey, allocateBuffers());
        }
        return this.cacheKey;
    }


    /**
     * Returns early while a thread exists, so every case runs one message at a time on the same
     * looper and the shared fields are only touched there.
     */
    private void startHandlerThread() {
        if (this.thread != null) {
            return;
        }
        this.thread = new HandlerThread(System.currentTimeMillis() + " video frame decode");
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper()) {

            // Set once case 3 runs, so frame and encode requests still queued after release are
            // dropped.
            boolean released;

            // 1: start, 2: render next frame, 3: release, 4: start GIF encoding, 5: encode next frame
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1: {
                        VideoGifExporter.this.startTime = System.currentTimeMillis();

                      if (listener != null) {
                          listener.onReady();
                      }


                        initRenderer();



                        List<File> srcFiles = FrameFileCache.getInstance().getFrameFiles(videoInfo, cacheDir);
                        int length = srcFiles.size();
                        sourceFiles = new ArrayList<>();
                        pngFiles = new ArrayList<>();

                        // Keeps files timestamped from start to end inclusive and stops at the
                        // first one past the end, so the list must be in time order; with a range
                        // of 1,000,000–2,000,000 µs and files at 500,000, 1,000,000, 1,500,000 and
                        // 2,500,000 µs, the middle two are kept.
                        for (int i = 0; i < length; i++) {
                            File f = srcFiles.get(i);
                            long time = MediaFileUtils.nameTimestamp(f.getName());
                            if (time >= settings.getStartTimeUs()) {
                                if (time <= settings.getEndTimeUs()) {
                                    sourceFiles.add(f);
                                } else {
                                    break;
                                }
                            }
                        }

                        // Allocated once; scaledBitmap needs the output size, which initRenderer
                        // has just set.
                        if (VideoGifExporter.this.frameBitmap == null) {
                            VideoGifExporter.this.frameBitmap = Bitmap.createBitmap(VideoGifExporter.this.videoWidth, VideoGifExporter.this.videoHeight, Bitmap.Config.ARGB_8888);
                            VideoGifExporter.this.scaledBitmap = Bitmap.createBitmap(VideoGifExporter.this.outputWidth, VideoGifExporter.this.outputHeight, Bitmap.Config.ARGB_8888);
                        }

                        // Four bytes per ARGB pixel of the aligned canvas, e.g. 2048 × 1024 gives
                        // 8,388,608 bytes.
                        VideoGifExporter.this.pixelBuffer = ByteBuffer.allocate(VideoGifExporter.this.alignedWidth * VideoGifExporter.this.alignedHeight * 4);

                        VideoGifExporter.this.frameIndex = 0;
                        // With no frame in the range there is nothing to render, and the run ends.
                        if (sourceFiles.isEmpty()) {
                            stopExport();
                        } else {
                            requestFrame();
                        }
                        break;
                    }

                    case 2: {
                        if (released) {
                            return;
                        }


                        // Binds the decoder helper before this frame's GPU work, as initRenderer
                        // does before setting up the pipeline.
                        renderer.bind();
                        currentFile = sourceFiles.get(frameIndex);
                        long t = System.currentTimeMillis();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        // The decode reuses frameBitmap's memory through inBitmap, which is why
                        // the draw below reads frameBitmap.
                        options.inBitmap = frameBitmap;
                        Bitmap bitmap = BitmapFactory.decodeFile(currentFile.getAbsolutePath(), options);

                        // Canvas, paint and rectangles are made on the first frame and reused for
                        // every later one.
                        if (VideoGifExporter.this.canvas == null) {
                            VideoGifExporter.this.canvas = new Canvas(VideoGifExporter.this.canvasBitmap);
                            VideoGifExporter.this.paint = new Paint();
                            VideoGifExporter.this.paint.setAntiAlias(true);
                            VideoGifExporter.this.srcRect = new Rect(0, 0, videoWidth, videoHeight);
                            VideoGifExporter.this.dstRect = new Rect(0, 0, alignedWidth, alignedHeight);
                        }
                        // Stretches the whole video frame over the whole aligned canvas, e.g. 1280
                        // × 720 onto 2048 × 1024.
                        VideoGifExporter.this.canvas.drawBitmap(frameBitmap, srcRect, dstRect, paint);
                        // Copies the canvas into the int array, then into the byte buffer, which
                        // becomes the texture's new content.
                        VideoGifExporter.this.canvasBitmap.getPixels(VideoGifExporter.this.pixels, 0, VideoGifExporter.this.alignedWidth, 0, 0, VideoGifExporter.this.alignedWidth, VideoGifExporter.this.alignedHeight);
                        VideoGifExporter.this.pixelBuffer.asIntBuffer().put(VideoGifExporter.this.pixels);
                        VideoGifExporter.this.textureHolder.updateBuffer(VideoGifExporter.this.pixelBuffer);
                        // The texture is drawn through the pipeline and endFrame closes the frame
                        // before its pixels are read back.
                        VideoGifExporter.this.setFrameReady(true);
                        renderer.endFrame();

                        int[] pixels = readPixels();
                        VideoGifExporter.this.scaledBitmap.setPixels(pixels, 0, outputWidth, 0, 0, outputWidth, outputHeight);

                         // Files are named by frame index from 0, and pngFiles keeps them in
                         // render order for the encode pass.
                         String name = VideoGifExporter.this.frameIndex + ".png";
                        File file = FileUtil.saveBitmapAsJpeg(exportName, name, scaledBitmap, settings.getBitDepth(), false);
                        pngFiles.add(file);

                        VideoGifExporter.this.frameIndex = VideoGifExporter.this.frameIndex + 1;

                        if (VideoGifExporter.this.listener != null) {
                            // The first pass fills 0–50, e.g. the third of 10 frames reports 3 ×
                            // 50 / 10 = 15.
                            VideoGifExporter.this.listener.onProgress(VideoGifExporter.this.frameIndex * 50.0f / sourceFiles.size());
                        }

                        // After the last frame the encode pass starts; otherwise the next frame is
                        // queued.
                        if (VideoGifExporter.this.frameIndex >= sourceFiles.size()) {
                            sendEmptyMessage(4);
                        } else {
                            requestFrame();
                        }
                        break;
                    }

                    case 3: {
                        // The renderer is released only once, and setting released makes any later
                        // case 2, 4 or 5 message return at once; quitSafely still lets messages
                        // already due run before the looper stops.
                        if (!released) {
                            releaseRenderer();
                        }
                        released = true;
                        thread.quitSafely();
                        if (gifEncoder != null) {
                            gifEncoder.close();
                        }
                        if (listener != null) {
                            // Reports the time since case 1 set startTime.
                            listener.onFinished(System.currentTimeMillis() - startTime);
                        }


                        // Drops the large buffers and the listener so no callback follows; with
                        // thread null, stopExport does nothing and a new start builds a new
                        // thread.
                        VideoGifExporter.this.frameBitmap = null;
                        VideoGifExporter.this.canvasBitmap = null;
                        VideoGifExporter.this.pixels = null;
                        VideoGifExporter.this.pixelBuffer.clear();

                        VideoGifExporter.this.pixelBuffer = null;
                        VideoGifExporter.this.gpuPipeline = null;
                        VideoGifExporter.this.thread = null;
                        VideoGifExporter.this.listener = null;
                        break;
                    }
                    case 4: {
                        if (released) {
                            return;
                        }
                        // Reused as the index into pngFiles for the encode pass.
                        VideoGifExporter.this.frameIndex = 0;
                        gifEncoder = new GifEncoder();
                        try {
                            // Opens the GIF at the save directory and file name, at output size,
                            // in low-memory mode.
                            gifEncoder.init(outputWidth, outputHeight, FileUtil.getExternalFilePath(settings.getSaveDir(), settings.getFileName()), GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Nothing can be encoded without an open output: the frame files go,
                            // as encoding would have deleted them, and the run ends.
                            for (File file : pngFiles) {
                                file.delete();
                            }
                            stopExport();
                            break;
                        }

                        sendEmptyMessage(5);
                        break;
                    }
                    case 5: {
                        if (released) {
                            return;
                        }
                        // Every saved frame has been encoded, so the run ends.
                        if (frameIndex >= pngFiles.size()) {
                            stopExport();
                            return;
                        }

                        // Reverse walks the list from its end, e.g. with 5 files, frameIndex 0
                        // picks file 4 and frameIndex 4 picks file 0.
                        currentFile = settings.isReverse() ? pngFiles.get((pngFiles.size() - 1) - frameIndex) : pngFiles.get(frameIndex);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        // The decode fills scaledBitmap through inBitmap, and that bitmap is what
                        // encodeFrame reads.
                        options.inBitmap = scaledBitmap;
                        Bitmap bitmap = BitmapFactory.decodeFile(currentFile.getAbsolutePath(), options);

                        gifEncoder.encodeFrame(scaledBitmap, settings.getCropX());

                        frameIndex++;

                        if (listener != null) {
                            // The second pass fills 50–100, e.g. the fourth of 10 frames reports
                            // 50 + 4 × 50 / 10 = 70.
                            listener.onProgress(50 + frameIndex * 50f / pngFiles.size());
                        }
                        // Each frame file is deleted once encoded, and each message queues the
                        // next until the index check above ends the run.
                        currentFile.delete();
                        sendEmptyMessage(5);
                    }
                    break;
                }
            }
        };
    }

    private void setupExporter() {
        // The pipeline works at output size, and its frame callback queues another frame request
        // through requestFrame.
        this.gpuPipeline = new VideoFrameRenderer(this.outputWidth, this.outputHeight, "TEX_BMP_GIF_EDIT_EXPORT", new VideoFrameRenderer.FrameCallback() {

            @Override
            public void onFrameReady() {
                VideoGifExporter.this.requestFrame();
            }

            @Override
            public void onWait(long time) {
            }
        });

        int width = this.outputWidth;
        int height = this.outputHeight;

        int rotation = this.settings.getRotation();
        // For quarter turns the drawn size comes from computeFitRect on the output size; other
        // rotations keep the output size.
        if (rotation == 90 || rotation == 270) {
            Rect rect = VideoUtils.computeFitRect(this.outputWidth, this.outputHeight, this.outputWidth, this.outputHeight, rotation);
            width = rect.width();
            height = rect.height();
        }

        this.gpuPipeline.setOffsets(width, height, rotation);
        this.gpuPipeline.setPixelFrame(true);
        this.gpuPipeline.setEditMode(true);
        if (this.settings.getUvCoords() != null) {
            this.gpuPipeline.setUvRange(this.settings.getUvCoords());
        }
        // Registration comes before prepare and also allocates canvasBitmap, textureHolder and
        // pixels, which case 2 needs.
        registerCacheEntry(this.gpuPipeline.getKey());
        this.gpuPipeline.prepare();
        this.gpuPipeline.setFlipUv(this.settings.isFlipHorizontal(), this.settings.isFlipVertical());
    }

    private void initRenderer() {
        VideoInfo videoInfo2 = this.settings.getVideoInfo();
        // Settings frame sizes win when positive; otherwise the video's rotated size is used, e.g.
        // frameWidth 0 with a rotated width of 720 gives 720.
        int rotationWidth = this.settings.getFrameWidth() > 0 ? this.settings.getFrameWidth() : videoInfo2.getRotationWidth();
        this.outputWidth = rotationWidth;
        this.outputHeight = this.settings.getFrameHeight() > 0 ? this.settings.getFrameHeight() : videoInfo2.getRotationHeight();
        this.renderer = new DecoderHelper(rotationWidth, this.outputHeight);
        this.renderer.setup();
        // The helper is set up and bound before setupExporter builds and prepares the pipeline.
        renderer.bind();
        setupExporter();
    }

    /**
     * Called only from case 3, and only on its first run.
     */
    private void releaseRenderer() {
        this.renderer.release();
        this.gpuPipeline.release();
    }

    /**
     * Also called by the pipeline's frame callback; it starts the worker when none exists.
     */
    public void requestFrame() {
        startHandlerThread();
        handler.sendEmptyMessage(2);
    }

    /**
     * Entry point: queues case 1, which sets up the renderer and picks the frames.
     */
    public void startProcessing() {
        startHandlerThread();
        handler.sendEmptyMessage(1);
    }

    public void stopExport() {
        // Without a thread there is nothing to stop, whether the export never started or case 3
        // already ran.
        if (this.thread == null) {
            return;
        }
        // Queued frame renders are dropped so no more frames are drawn; encode messages that run
        // after case 3 return at once because it sets released.
        handler.removeMessages(2);
        Message message = Message.obtain();
        message.what = 3;
        message.obj = Boolean.TRUE;
        handler.sendMessage(message);
    }


}

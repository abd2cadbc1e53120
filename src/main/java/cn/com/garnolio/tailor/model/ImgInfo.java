/*
 * Describes one image file: its path, pixel size, byte size, modification time and, for GIFs,
 * duration and frame count. One factory probes a real file and the other restores a record from
 * JSON. toJson writes the record back using the same keys, so the two sides round-trip. The key
 * used for identity is rebuilt from the size and modification time whenever it is read.
 */
package cn.com.garnolio.tailor.model;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.mediacache.MediaFileUtils;
import app.util.FileUtil;

import java.io.File;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

@Keep
public class ImgInfo {

    private String path;

    private int width;

    private int height;

    private String des;

    private File file;

    private long fileSize;

    private long lastModified;

    private String key;

    private long   gifDuration;

    private int gifFrameCount;

    /**
     * Instances come only from the two create factories.
     */
    private ImgInfo() {
    }

    public static ImgInfo create(File file) {
        String path = file.getAbsolutePath();
        ImgInfo imgInfo = new ImgInfo();
        imgInfo.fileSize = file.length();
        imgInfo.lastModified = file.lastModified();
        imgInfo.path = path;
        imgInfo.file = file;
        // The key is the two numbers joined as text. For example, fileSize 12 and lastModified 345
        // give "12345".
        imgInfo.key = "" + imgInfo.fileSize + imgInfo.lastModified;
        try {
            // GIFs are measured with GifDecoder, which also yields duration and frame count. Other
            // images first try MediaFileUtils.readImageSize.
            if (FileUtil.isGifFile(file)){
                initGifInfo(imgInfo,file);
            }else{
                int[] imgWh = MediaFileUtils.readImageSize(file);
                if (imgWh[0] > 0) {
                    imgInfo.width = imgWh[0];
                    imgInfo.height = imgWh[1];
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    imgInfo.width = options.outWidth;
                    imgInfo.height = options.outHeight;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imgInfo;
    }

    /**
     * Missing keys fall back to the optX defaults: 0 for numbers and an empty string for text. A
     * missing des is therefore rebuilt later by getDes, and the key field is left unset here.
     */
    public static ImgInfo create(JSONObject jsonObject) {
        ImgInfo imgInfo = new ImgInfo();
        imgInfo.path = jsonObject.optString("path");
        imgInfo.file = new File(imgInfo.path);
        imgInfo.width = jsonObject.optInt("width");
        imgInfo.height = jsonObject.optInt("height");
        imgInfo.des = jsonObject.optString("des");
        imgInfo.fileSize = jsonObject.optLong("fileSize");
        imgInfo.lastModified = jsonObject.optLong("lastModified");
        imgInfo.gifDuration = jsonObject.optLong("gifDuration");
        imgInfo.gifFrameCount = jsonObject.optInt("gifFrameCount");
        return imgInfo;
    }

    private static void initGifInfo(ImgInfo imgInfo, File file) {
        try {
            GifDecoder gifDecoder = new GifDecoder(new InputSource.FileSource(file));
            imgInfo.width = gifDecoder.getWidth();
            imgInfo.height = gifDecoder.getHeight();
            imgInfo.gifDuration = gifDecoder.getDuration();
            imgInfo.gifFrameCount = gifDecoder.getNumberOfFrames();
            // Frees the decoder after reading. If an exception is thrown earlier, the fields read
            // up to that point are kept.
            gifDecoder.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDes() {
        // Built lazily and cached. For example, an 800 by 600 image gives "800x600", a newline,
        // then the formatted size of the file's current length, not the stored fileSize.
        if (TextUtils.isEmpty(des)) {
            des = width + "x" + height + "\n" + FileUtil.formatFileSize(file.length());
        }
        return des;
    }

    public File getFile() {
        return file;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getGifDuration() {
        return gifDuration;
    }

    public int getGifFrameCount() {
        return gifFrameCount;
    }

    public int getHeight() {
        return height;
    }

    public String getKey() {
        // Computed from the fields rather than from the key field, so JSON-restored objects get
        // the same key as ones made from a file.
        return "" + fileSize + lastModified;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public void setGifDuration(long gifDuration) {
        this.gifDuration = gifDuration;
    }

    public void setGifFrameCount(int gifFrameCount) {
        this.gifFrameCount = gifFrameCount;
    }

    public JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("path", path);
            jsonObject.put("width", width);
            jsonObject.put("height", height);
            // getDes is called here so an empty description is generated before it is saved.
            jsonObject.put("des", getDes());
            jsonObject.put("fileSize", fileSize);
            jsonObject.put("lastModified", lastModified);
            // GIF fields are written only when positive. On reload a missing key becomes 0, which
            // gives the same value.
            if (gifDuration > 0) {
                jsonObject.put("gifDuration", gifDuration);
            }
            if (gifFrameCount > 0) {
                jsonObject.put("gifFrameCount", gifFrameCount);
            }
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null if building the JSON throws.
            return null;
        }
    }

}

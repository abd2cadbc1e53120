/*
 * Decodes an ImageDecoder source into a Glide resource of type T, leaving the actual decode call
 * to subclasses. decode reads the request options once: decode format, downsample strategy,
 * hardware permission and preferred color space. It wraps them in a header listener, which runs
 * once the image header is known. The listener then picks the allocator, memory policy, target
 * size and target color space from those values and the real image size. Only the result
 * conversion varies between subclasses.
 */
package app.image.decode;

import android.annotation.SuppressLint;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.PreferredColorSpace;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.HardwareConfigState;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;

public abstract class BaseImageDecoder<T> implements ResourceDecoder<ImageDecoder.Source, T> {

    /**
     * Shared Glide helper that decides whether a hardware bitmap may be used for a given target
     * size.
     */
    final HardwareConfigState strategy = HardwareConfigState.getInstance();

    /**
     * Every source is accepted, so Glide never skips this decoder on the basis of the source or
     * options.
     */
    @Override public final boolean handles(ImageDecoder.Source source, Options options) {
        return true;
    }

    @Override
    public final Resource<T> decode(
            ImageDecoder.Source source, final int width, final int height, Options options) throws IOException {

        final DecodeFormat format = options.get(Downsampler.DECODE_FORMAT);
        final DownsampleStrategy downsampleStrategy = options.get(DownsampleStrategy.OPTION);
        // A missing hardware option counts as false, which forces software allocation below.
        final boolean allowHardwareDecode =
                options.get(Downsampler.ALLOW_HARDWARE_CONFIG) != null && options.get(Downsampler.ALLOW_HARDWARE_CONFIG);
        final PreferredColorSpace colorSpace = options.get(Downsampler.PREFERRED_COLOR_SPACE);

        return decodeBitmap(source, width, height,
                new ImageDecoder.OnHeaderDecodedListener() {
                    @SuppressLint("Override")
                    @Override
                    public void onHeaderDecoded(ImageDecoder decoder,
                        ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                        // Hardware memory is used only when both the request allows it and the
                        // shared state permits it for this target size; otherwise pixels go to
                        // software memory.
                        if (strategy.isHardwareConfigAllowed(width, height, allowHardwareDecode,
                                false)) {
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_HARDWARE);
                        } else {
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        }

                        // Only the RGB_565 preference switches to the low-RAM policy; every other
                        // format keeps the decoder's default memory policy.
                        if (format == DecodeFormat.PREFER_RGB_565) {
                            decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
                        }
                        decoder.setOnPartialImageListener(
                                new ImageDecoder.OnPartialImageListener() {
                                    @Override
                                    public boolean onPartialImage(
                                            ImageDecoder.DecodeException e) {
                                        // Returning false tells ImageDecoder not to keep a partial
                                        // image, so a truncated or corrupt source makes the decode
                                        // fail instead of yielding half a picture.
                                        return false;
                                    }
                                });

                        Size size = info.getSize();
                        // SIZE_ORIGINAL on either axis means the image's own dimension is used as
                        // the target for that axis.
                        int targetWidth = width == Target.SIZE_ORIGINAL ? size.getWidth() : width;
                        int targetHeight = height == Target.SIZE_ORIGINAL ? size.getHeight() : height;
                        // The strategy turns source and target sizes into one factor applied to
                        // both axes, so aspect ratio is kept; for example a 4000x3000 source with
                        // a factor of 0.25 rounds to 1000x750.
                        float scaleFactor =
                                downsampleStrategy.getScaleFactor(
                                        size.getWidth(), size.getHeight(), targetWidth, targetHeight);
                        int resizeWidth = Math.round(size.getWidth() * scaleFactor);
                        int resizeHeight = Math.round(size.getHeight() * scaleFactor);

                        if (Log.isLoggable("ImageDecoder", Log.VERBOSE)) {
                            Log.v(
                                    "ImageDecoder",
                                    "Resizing from ["
                                            + size.getWidth()
                                            + "x"
                                            + size.getHeight()
                                            + "] to ["
                                            + resizeWidth
                                            + "x"
                                            + resizeHeight
                                            + "] scaleFactor: "
                                            + scaleFactor);
                        }

                        decoder.setTargetSize(resizeWidth, resizeHeight);
                        // From API P, Display P3 is chosen only when P3 is preferred and the
                        // source reports a wide-gamut color space; anything else, including a null
                        // source color space, decodes to sRGB.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            boolean isP3Eligible =
                                    colorSpace == PreferredColorSpace.DISPLAY_P3
                                            && info.getColorSpace() != null
                                            && info.getColorSpace().isWideGamut();
                            decoder.setTargetColorSpace(
                                    ColorSpace.get(
                                            isP3Eligible
                                                    ? ColorSpace.Named.DISPLAY_P3
                                                    : ColorSpace.Named.SRGB));
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Between O and P sRGB is always requested; below O no target color
                            // space is set.
                            decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                        }
                    }
                });
    }

    /**
     * Receives the caller's width, height and the header listener built in decode, and must
     * produce the resource that decode returns unchanged.
     */
    protected abstract Resource<T> decodeBitmap(ImageDecoder.Source source, int width, int height,
            ImageDecoder.OnHeaderDecodedListener listener) throws IOException;
}

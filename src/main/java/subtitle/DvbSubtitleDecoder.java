/*
 * Turns one subtitle sample of run-length-encoded palette bitmaps into media3 Cues. parse inflates
 * the sample if it begins with a zlib header, then reads sections made of a one-byte type and a
 * two-byte length. Palette (20), bitmap data (21) and identifier (22) sections fill the shared
 * DecoderState, and a type 128 section builds a Cue from that state and resets it. Every cue found
 * in the sample is handed to the output consumer in one CuesWithTiming call.
 */
package subtitle;

import android.graphics.Bitmap;

import androidx.media3.common.Format;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.SubtitleParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

public final class DvbSubtitleDecoder implements SubtitleParser {

    /**
     * Reused for every sample; parse points it at the caller's array, or maybeInflate repoints it
     * at inflatedBuffer's data.
     */
    private final ParsableByteArray buffer = new ParsableByteArray();

    private final ParsableByteArray inflatedBuffer = new ParsableByteArray();

    private final DecoderState decoderState = new DecoderState();

    private Inflater inflater;

    /**
     * Collects the pieces of one picture across sections; build only yields a Cue once the canvas
     * size, the bitmap size, the full declared bitmap data and a palette have all arrived.
     */
    private static final class DecoderState {

        private final ParsableByteArray bitmapData = new ParsableByteArray();

        private final int[] palette = new int[256];

        private boolean paletteSet;

        private int canvasWidth;

        private int canvasHeight;

        private int bitmapX;

        private int bitmapY;

        private int bitmapWidth;

        private int bitmapHeight;

        public DecoderState() {
        }

        private void parseBitmapSection(ParsableByteArray data, int sectionLength) {
            if (sectionLength < 4) {
                return;
            }
            // Skips 3 bytes and reads a flag byte, so remaining counts the section bytes after
            // those 4; flag bit 0x80 marks the first fragment.
            data.skipBytes(3);
            int remaining = sectionLength - 4;
            if ((data.readUnsignedByte() & 128) != 0) {
                // First fragment: total data length followed by the bitmap size
                if (remaining >= 7 && (remaining = data.readUnsignedInt24()) >= 4) {
                    // First fragment: a 3-byte length, then width and height. The length counts
                    // those 4 size bytes, so a section of 111 with length 104 sizes bitmapData to
                    // 100 and leaves 111 - 11 = 100 bytes to copy.
                    this.bitmapWidth = data.readUnsignedShort();
                    this.bitmapHeight = data.readUnsignedShort();
                    this.bitmapData.reset(remaining - 4);
                    remaining = sectionLength - 11;
                } else {
                    return;
                }
            }
            // Each fragment appends at bitmapData's position and is capped at its limit; a
            // fragment with no first fragment before it finds limit 0 and copies nothing.
            int position = this.bitmapData.getPosition();
            int limit = this.bitmapData.limit();
            if (position < limit && remaining > 0) {
                int count = Math.min(remaining, limit - position);
                data.readBytes(this.bitmapData.getData(), position, count);
                this.bitmapData.setPosition(position + count);
            }
        }

        private void parseIdentifierSection(ParsableByteArray data, int sectionLength) {
            if (sectionLength < 19) {
                return;
            }
            // Reads the canvas size, skips 11 bytes and reads the bitmap's top-left corner, 19
            // bytes in all, hence the length check.
            this.canvasWidth = data.readUnsignedShort();
            this.canvasHeight = data.readUnsignedShort();
            data.skipBytes(11);
            this.bitmapX = data.readUnsignedShort();
            this.bitmapY = data.readUnsignedShort();
        }

        private void parsePaletteSection(ParsableByteArray data, int sectionLength) {
            // Accepted only as 2 header bytes plus whole 5-byte entries: length 12 gives 12 / 5 =
            // 2 entries. The palette is cleared first, so indices not listed become 0, fully
            // transparent.
            if (sectionLength % 5 == 2) {
                data.skipBytes(2);
                Arrays.fill(this.palette, 0);
                int entryCount = sectionLength / 5;
                for (int entry = 0; entry < entryCount; entry++) {
                    int index = data.readUnsignedByte();
                    int y = data.readUnsignedByte();
                    int cr = data.readUnsignedByte();
                    int cb = data.readUnsignedByte();
                    int alpha = data.readUnsignedByte();
                    double luma = y;
                    double crOffset = cr - 128;
                    double cbOffset = cb - 128;
                    // Clamps each of red, green and blue to 0..255 and puts the alpha byte in the
                    // top 8 bits; y, cr and cb of 128 give 128 in all three channels.
                    int[] colors = this.palette;
                    // YCrCb to ARGB
                    colors[index] = (alpha << 24) | (Util.constrainValue((int) (luma + (crOffset * 1.402d)), 0, 255) << 16) | (Util.constrainValue((int) ((luma - (cbOffset * 0.34414d)) - (crOffset * 0.71414d)), 0, 255) << 8) | Util.constrainValue((int) (luma + (cbOffset * 1.772d)), 0, 255);
                }
                this.paletteSet = true;
            }
        }

        public Cue build() {
            // bitmapData's position equals its limit only when every declared byte has arrived, so
            // a picture with missing fragments yields no cue.
            if (this.canvasWidth == 0 || this.canvasHeight == 0 || this.bitmapWidth == 0 || this.bitmapHeight == 0 || this.bitmapData.limit() == 0 || this.bitmapData.getPosition() != this.bitmapData.limit() || !this.paletteSet) {
                return null;
            }
            // Width and height are each at most 65535, so their product can exceed int range; the
            // long check rejects such a size before allocating.
            if ((long) this.bitmapWidth * this.bitmapHeight > Integer.MAX_VALUE) {
                return null;
            }
            this.bitmapData.setPosition(0);
            int pixelCount = this.bitmapWidth * this.bitmapHeight;
            int[] pixels = new int[pixelCount];
            // A non-zero byte is one pixel of that palette color. A zero byte is followed by a
            // flag byte: 0 is skipped without moving index; otherwise 0x40 selects a 14-bit length
            // using the next byte instead of 6 bits, and 0x80 means a color index byte follows,
            // else the run is color 0. E.g. 00 85 07 fills 5 pixels with palette[7]. Runs are cut
            // at pixelCount, and pixels never reached stay 0.
            int index = 0;
            // Run-length decoding of palette indices
            while (index < pixelCount && this.bitmapData.bytesLeft() > 0) {
                int colorIndex = this.bitmapData.readUnsignedByte();
                int nextIndex;
                if (colorIndex != 0) {
                    nextIndex = index + 1;
                    pixels[index] = this.palette[colorIndex];
                } else {
                    int flags = this.bitmapData.readUnsignedByte();
                    if (flags == 0) {
                        continue;
                    }
                    int runLength = (flags & 0x40) == 0 ? flags & 0x3f : (flags & 0x3f) << 8 | this.bitmapData.readUnsignedByte();
                    int runColor = (flags & 0x80) == 0 ? 0 : this.palette[this.bitmapData.readUnsignedByte()];
                    nextIndex = Math.min(runLength + index, pixelCount);
                    Arrays.fill(pixels, index, nextIndex, runColor);
                }
                index = nextIndex;
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, this.bitmapWidth, this.bitmapHeight, Bitmap.Config.ARGB_8888);
            // Position, line, size and bitmap height are fractions of the canvas, e.g. bitmapX 480
            // on a 1920-wide canvas gives position 0.25; the zeros passed are media3's
            // ANCHOR_TYPE_START and LINE_TYPE_FRACTION.
            return new Cue.Builder().setBitmap(bitmap).setPosition((float) this.bitmapX / this.canvasWidth).setPositionAnchor(0).setLine((float) this.bitmapY / this.canvasHeight, 0).setLineAnchor(0).setSize((float) this.bitmapWidth / this.canvasWidth).setBitmapHeight((float) this.bitmapHeight / this.canvasHeight).build();
        }

        public void reset() {
            this.canvasWidth = 0;
            this.canvasHeight = 0;
            this.bitmapX = 0;
            this.bitmapY = 0;
            this.bitmapWidth = 0;
            this.bitmapHeight = 0;
            this.bitmapData.reset(0);
            // The palette array keeps its colors, but clearing paletteSet makes build refuse until
            // a new palette section arrives.
            this.paletteSet = false;
        }
    }

    private static Cue readNextSection(ParsableByteArray data, DecoderState decoderState) {
        int limit = data.limit();
        int sectionType = data.readUnsignedByte();
        int sectionLength = data.readUnsignedShort();
        // Computed up front so the final setPosition lands on the next header however many bytes
        // the handler read; unknown section types are skipped whole.
        int nextSectionPosition = data.getPosition() + sectionLength;
        Cue cue = null;
        if (nextSectionPosition > limit) {
            // A section running past the buffer limit consumes the rest of the buffer, which ends
            // the section loop in parse().
            data.setPosition(limit);
            return null;
        }
        if (sectionType != 128) {
            switch (sectionType) {
                case 20:
                    decoderState.parsePaletteSection(data, sectionLength);
                    break;
                case 21:
                    decoderState.parseBitmapSection(data, sectionLength);
                    break;
                case 22:
                    decoderState.parseIdentifierSection(data, sectionLength);
                    break;
            }
        } else {
            cue = decoderState.build();
            decoderState.reset();
        }
        data.setPosition(nextSectionPosition);
        return cue;
    }

    private void maybeInflate(ParsableByteArray data) {
        // 0x78 marks zlib-compressed data
        if (data.bytesLeft() > 0 && data.peekUnsignedByte() == 120) {
            if (this.inflater == null) {
                this.inflater = new Inflater();
            }
            // If inflation fails, data is left as it was and parsed as uncompressed bytes.
            if (Util.inflate(data, this.inflatedBuffer, this.inflater)) {
                data.reset(this.inflatedBuffer.getData(), this.inflatedBuffer.limit());
            }
        }
    }

    @Override
    public Subtitle parseToLegacySubtitle(byte[] data, int offset, int length) {
        return SubtitleParser.super.parseToLegacySubtitle(data, offset, length);
    }

    @Override
    public void parse(byte[] data, int offset, int length, SubtitleParser.OutputOptions outputOptions, Consumer<CuesWithTiming> output) {
        // The limit is offset + length, so parsing stops at the end of the given slice rather than
        // at the end of the array.
        this.buffer.reset(data, length + offset);
        this.buffer.setPosition(offset);
        maybeInflate(this.buffer);
        // State from an earlier sample is dropped, so every picture must be complete within one
        // sample.
        this.decoderState.reset();
        ArrayList<Cue> cues = new ArrayList<>();
        // Three bytes are needed for a section header; fewer trailing bytes are ignored.
        while (this.buffer.bytesLeft() >= 3) {
            Cue cue = readNextSection(this.buffer, this.decoderState);
            if (cue != null) {
                cues.add(cue);
            }
        }
        output.accept(new CuesWithTiming(cues, -9223372036854775807L, -9223372036854775807L));
    }

    @Override
    public void parse(byte[] data, SubtitleParser.OutputOptions outputOptions, Consumer output) {
        SubtitleParser.super.parse(data, outputOptions, output);
    }

    @Override
    public void reset() {
        SubtitleParser.super.reset();
    }

    @Override
    public int getCueReplacementBehavior() {
        // Each sample carries whole pictures, so its cues replace the previous ones.
        return Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE;
    }
}

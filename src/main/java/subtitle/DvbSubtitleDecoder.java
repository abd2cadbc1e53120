package subtitle;

import android.graphics.Bitmap;

import f2.c_2;
import f2.i_2;
import f2.q_2;
import f2.r_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

import o0.b0_2;
import o0.h_2;
import o0.k0_2;

public final class DvbSubtitleDecoder implements r_2 {

    private final b0_2 buffer = new b0_2();

    private final b0_2 inflatedBuffer = new b0_2();

    private final DecoderState decoderState = new DecoderState();

    private Inflater inflater;

    private static final class DecoderState {

        private final b0_2 bitmapData = new b0_2();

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

        private void parseBitmapSection(b0_2 data, int sectionLength) {
            if (sectionLength < 4) {
                return;
            }
            data.V(3);
            int remaining = sectionLength - 4;
            if ((data.H() & 128) != 0) {
                // First fragment: total data length followed by the bitmap size
                if (remaining >= 7 && (remaining = data.K()) >= 4) {
                    this.bitmapWidth = data.N();
                    this.bitmapHeight = data.N();
                    // The announced total includes the width and height read just above, so the
                    // bitmap buffer is sized to what remains after them.
                    this.bitmapData.Q(remaining - 4);
                    // The first fragment carried 7 header bytes after the 4 already skipped, so 11
                    // come off the section length. A 20-byte section leaves 9 bitmap bytes here.
                    remaining = sectionLength - 11;
                } else {
                    return;
                }
            }
            int position = this.bitmapData.f();
            int limit = this.bitmapData.g();
            // Later fragments append at the current position. Copying stops at the buffer limit,
            // so bytes past the announced total are dropped.
            if (position < limit && remaining > 0) {
                int count = Math.min(remaining, limit - position);
                data.l(this.bitmapData.e(), position, count);
                this.bitmapData.U(position + count);
            }
        }

        private void parseIdentifierSection(b0_2 data, int sectionLength) {
            // Sections shorter than 19 bytes are ignored. The fields skipped between canvas size
            // and bitmap position are not used.
            if (sectionLength < 19) {
                return;
            }
            this.canvasWidth = data.N();
            this.canvasHeight = data.N();
            data.V(11);
            this.bitmapX = data.N();
            this.bitmapY = data.N();
        }

        private void parsePaletteSection(b0_2 data, int sectionLength) {
            // Two leading bytes are followed by 5-byte entries, so a 22-byte section holds 4
            // entries. Any other length leaves the palette untouched.
            if (sectionLength % 5 == 2) {
                data.V(2);
                // Each palette section replaces the whole table, and indices it omits become 0,
                // which is fully transparent.
                Arrays.fill(this.palette, 0);
                int entryCount = sectionLength / 5;
                for (int entry = 0; entry < entryCount; entry++) {
                    int index = data.H();
                    int y = data.H();
                    int cr = data.H();
                    int cb = data.H();
                    int alpha = data.H();
                    double luma = y;
                    double crOffset = cr - 128;
                    double cbOffset = cb - 128;
                    int[] colors = this.palette;
                    // YCrCb to ARGB
                    colors[index] = (alpha << 24) | (k0_2.o((int) (luma + (crOffset * 1.402d)), 0, 255) << 16) | (k0_2.o((int) ((luma - (cbOffset * 0.34414d)) - (crOffset * 0.71414d)), 0, 255) << 8) | k0_2.o((int) (luma + (cbOffset * 1.772d)), 0, 255);
                }
                this.paletteSet = true;
            }
        }

        public n0.b_2 build() {
            // A cue is built only once canvas size, bitmap size and palette are known and every
            // announced bitmap byte has arrived.
            if (this.canvasWidth == 0 || this.canvasHeight == 0 || this.bitmapWidth == 0 || this.bitmapHeight == 0 || this.bitmapData.g() == 0 || this.bitmapData.f() != this.bitmapData.g() || !this.paletteSet) {
                return null;
            }
            // Guards the int pixel count below against overflow, for example 65536 by 65536.
            if ((long) this.bitmapWidth * this.bitmapHeight > Integer.MAX_VALUE) {
                return null;
            }
            // Rewinds so the bitmap bytes are read from the start.
            this.bitmapData.U(0);
            int pixelCount = this.bitmapWidth * this.bitmapHeight;
            int[] pixels = new int[pixelCount];
            int index = 0;
            // Run-length decoding of palette indices
            while (index < pixelCount && this.bitmapData.a() > 0) {
                int colorIndex = this.bitmapData.H();
                int nextIndex;
                if (colorIndex != 0) {
                    nextIndex = index + 1;
                    pixels[index] = this.palette[colorIndex];
                } else {
                    // Escape after a zero byte. Flags of 0 are skipped. Bit 0x40 extends the run
                    // length with the next byte. Bit 0x80 takes the run color from the next
                    // palette index, otherwise the color is 0. For example, 00 C1 02 05 fills 258
                    // pixels with palette[5].
                    int flags = this.bitmapData.H();
                    if (flags == 0) {
                        continue;
                    }
                    int runLength = (flags & 0x40) == 0 ? flags & 0x3f : (flags & 0x3f) << 8 | this.bitmapData.H();
                    int runColor = (flags & 0x80) == 0 ? 0 : this.palette[this.bitmapData.H()];
                    // Runs are clipped at the end of the bitmap. Pixels never reached stay 0.
                    nextIndex = Math.min(runLength + index, pixelCount);
                    Arrays.fill(pixels, index, nextIndex, runColor);
                }
                index = nextIndex;
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, this.bitmapWidth, this.bitmapHeight, Bitmap.Config.ARGB_8888);
            // Position and size are fractions of the canvas, e.g. bitmapX 360 on a 720-wide canvas
            // gives 0.5.
            return new n0.b_2.b_3().f(bitmap).k((float) this.bitmapX / this.canvasWidth).l(0).h((float) this.bitmapY / this.canvasHeight, 0).i(0).n((float) this.bitmapWidth / this.canvasWidth).g((float) this.bitmapHeight / this.canvasHeight).a();
        }

        public void reset() {
            this.canvasWidth = 0;
            this.canvasHeight = 0;
            this.bitmapX = 0;
            this.bitmapY = 0;
            this.bitmapWidth = 0;
            this.bitmapHeight = 0;
            this.bitmapData.Q(0);
            this.paletteSet = false;
        }
    }

    private static n0.b_2 readNextSection(b0_2 data, DecoderState decoderState) {
        int limit = data.g();
        int sectionType = data.H();
        int sectionLength = data.N();
        int nextSectionPosition = data.f() + sectionLength;
        n0.b_2 cue = null;
        if (nextSectionPosition > limit) {
            // A section running past the buffer limit consumes the rest of the buffer, which ends
            // the section loop in a().
            data.U(limit);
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
            // Type 128 closes a picture. It is built first, then the state is reset so the next
            // picture starts empty.
            cue = decoderState.build();
            decoderState.reset();
        }
        // Jumps to the declared section end whatever the parser read, so short, skipped or unknown
        // sections keep the next header aligned.
        data.U(nextSectionPosition);
        return cue;
    }

    private void maybeInflate(b0_2 data) {
        // 0x78 marks zlib-compressed data
        if (data.a() > 0 && data.j() == 120) {
            // Created once and reused across samples.
            if (this.inflater == null) {
                this.inflater = new Inflater();
            }
            // On failure the raw bytes are parsed as they are.
            if (k0_2.n0(data, this.inflatedBuffer, this.inflater)) {
                data.S(this.inflatedBuffer.e(), this.inflatedBuffer.g());
            }
        }
    }

    @Override
    public i_2 c(byte[] data, int offset, int length) {
        return q_2.b(this, data, offset, length);
    }

    @Override
    public void a(byte[] data, int offset, int length, r_2.b_2 outputOptions, h_2<c_2> output) {
        this.buffer.S(data, length + offset);
        this.buffer.U(offset);
        maybeInflate(this.buffer);
        // Cleared on every call so partial state from the previous sample never reaches this
        // sample's cues.
        this.decoderState.reset();
        ArrayList<n0.b_2> cues = new ArrayList<>();
        // Fewer than 3 bytes cannot hold a section header.
        while (this.buffer.a() >= 3) {
            n0.b_2 cue = readNextSection(this.buffer, this.decoderState);
            if (cue != null) {
                cues.add(cue);
            }
        }
        output.accept(new c_2(cues, -9223372036854775807L, -9223372036854775807L));
    }

    @Override
    public void d(byte[] data, r_2.b_2 outputOptions, h_2 output) {
        q_2.a(this, data, outputOptions, output);
    }

    @Override
    public void b() {
        q_2.c(this);
    }
}

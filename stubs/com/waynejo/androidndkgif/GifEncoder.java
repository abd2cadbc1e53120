/*
 * Writes an animated, endlessly looping GIF to a file, and the calls must come in order: init
 * writes the header and loop extension, each encodeFrame appends one frame with its own palette
 * quantised from that bitmap plus LZW data, and close writes the trailer and drops the stream. The
 * LZW fields are shared state that compress resets for each frame, so frames must not be encoded
 * concurrently.
 */
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the NDK GIF encoder, in pure Java: writes an endlessly looping GIF89a, each frame
 * with its own 256-colour table (popularity quantiser over 15-bit colours) and LZW-compressed.
 */
public class GifEncoder {
    public enum EncodingType {
        ENCODING_TYPE_NORMAL_LOW_MEMORY
    }

    private OutputStream out;
    private int width;
    private int height;
    private final int[] hashKeys = new int[8192];
    private final int[] hashCodes = new int[8192];
    private int bitBuffer, bitCount, codeSize, nextCode;
    private final byte[] block = new byte[255];
    private int blockLength;

    /**
     * The type argument is ignored here, unlike the library, which picks its encoding method from
     * the EncodingType it is given.
     */
    public void init(int width, int height, String path, EncodingType type) throws FileNotFoundException {
        this.width = width;
        this.height = height;
        out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            out.write("GIF89a".getBytes("US-ASCII"));
            writeShort(width);
            writeShort(height);
            out.write(new byte[]{0, 0, 0}); // no global colour table
            out.write(new byte[]{0x21, (byte) 0xFF, 11});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(new byte[]{3, 1, 0, 0, 0}); // loop forever
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    public boolean encodeFrame(Bitmap bitmap, int delayMs) {
        if (out == null || bitmap == null) {
            return false;
        }
        Bitmap frame = bitmap.getWidth() == width && bitmap.getHeight() == height ? bitmap
                : Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            byte[] palette = new byte[256 * 3];
            byte[] indices = quantize(pixels, palette);
            int delay = Math.max(0, delayMs / 10);
            out.write(new byte[]{0x21, (byte) 0xF9, 4, 0, (byte) delay, (byte) (delay >> 8), 0, 0});
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0x87); // local colour table of 256 entries
            out.write(palette);
            compress(indices);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void close() {
        if (out == null) {
            return;
        }
        try {
            out.write(0x3B);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        out = null;
    }

    /** Fills the palette with the mean colours of the 256 most frequent 15-bit bins. */
    private static byte[] quantize(int[] pixels, byte[] palette) {
        int[] count = new int[32768];
        long[] sum = new long[32768 * 3];
        for (int p : pixels) {
            int bin = ((p >> 9) & 0x7C00) | ((p >> 6) & 0x3E0) | ((p >> 3) & 0x1F);
            count[bin]++;
            sum[bin * 3] += (p >> 16) & 0xFF;
            sum[bin * 3 + 1] += (p >> 8) & 0xFF;
            sum[bin * 3 + 2] += p & 0xFF;
        }
        List<Integer> bins = new ArrayList<>();
        for (int bin = 0; bin < count.length; bin++) {
            if (count[bin] > 0) {
                bins.add(bin);
            }
        }
        bins.sort((a, b) -> count[b] - count[a]);
        int colours = Math.min(256, bins.size());
        for (int i = 0; i < colours; i++) {
            int bin = bins.get(i);
            for (int c = 0; c < 3; c++) {
                palette[i * 3 + c] = (byte) (sum[bin * 3 + c] / count[bin]);
            }
        }
        int[] map = new int[32768];
        Arrays.fill(map, -1);
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int bin = ((p >> 9) & 0x7C00) | ((p >> 6) & 0x3E0) | ((p >> 3) & 0x1F);
            if (map[bin] < 0) {
                int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF, best = 0, bestDistance = Integer.MAX_VALUE;
                for (int j = 0; j < colours; j++) {
                    int dr = r - (palette[j * 3] & 0xFF), dg = g - (palette[j * 3 + 1] & 0xFF), db = b - (palette[j * 3 + 2] & 0xFF);
                    int distance = dr * dr + dg * dg + db * db;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = j;
                    }
                }
                map[bin] = best;
            }
            indices[i] = (byte) map[bin];
        }
        return indices;
    }

    /** LZW with 8-bit minimum code size, variable codes up to 12 bits, clear code on a full table. */
    private void compress(byte[] indices) throws IOException {
        final int clear = 256, end = 257;
        out.write(8);
        bitBuffer = 0;
        bitCount = 0;
        blockLength = 0;
        resetTable();
        writeCode(clear);
        int prefix = indices.length > 0 ? indices[0] & 0xFF : 0;
        for (int i = 1; i < indices.length; i++) {
            int k = indices[i] & 0xFF;
            int key = (prefix << 8 | k) + 1;
            int slot = (key * 0x9E3779B1) >>> 19;
            while (hashKeys[slot] != 0 && hashKeys[slot] != key) {
                slot = (slot + 1) & 8191;
            }
            if (hashKeys[slot] == key) {
                prefix = hashCodes[slot];
                continue;
            }
            writeCode(prefix);
            if (nextCode < 4096) {
                hashKeys[slot] = key;
                hashCodes[slot] = nextCode++;
            } else {
                writeCode(clear);
                resetTable();
            }
            prefix = k;
        }
        if (indices.length > 0) {
            writeCode(prefix);
        }
        writeCode(end);
        if (bitCount > 0) {
            writeByte(bitBuffer);
        }
        if (blockLength > 0) {
            out.write(blockLength);
            out.write(block, 0, blockLength);
        }
        out.write(0);
    }

    private void resetTable() {
        Arrays.fill(hashKeys, 0);
        codeSize = 9;
        nextCode = 258;
    }

    /** Writes a code with the current width; the width grows once the table outgrows it. */
    private void writeCode(int code) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            writeByte(bitBuffer);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
        if (nextCode > (1 << codeSize) - 1 && codeSize < 12) {
            codeSize++;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLength++] = (byte) b;
        if (blockLength == 255) {
            out.write(255);
            out.write(block, 0, 255);
            blockLength = 0;
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}

/*
 * Decompresses a gzip byte array and packs the result into big-endian ints, four bytes per int.
 * gunzipToInts streams the input through a 1 KB read buffer into an output stream that is kept
 * between calls, then passes the bytes to bytesToInts. It is synchronized because both buffers are
 * static and shared.
 */
package app.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

class GzipDecoder {
    private static byte[] buffer = new byte[1024];
    private static ByteArrayOutputStream output;

    public static int[] bytesToInts(byte[] bytes) {
        int tmp;
        // Rounding up with (length + 3) >> 2 means 5 bytes give 2 ints. In a short last group the
        // missing low bytes stay zero, so bytes {1,2,3,4,5} yield 0x01020304 and 0x05000000.
        int[] result = new int[(bytes.length + 3) >> 2];

        int length = bytes.length;

        int i = 0;
        int j = 0;

        while(i < length) {
            //b4...
            tmp = bytes[i] << 24;

            //b3...
            if(i + 1 < length) {
                // Masking with 255 stops a negative byte from sign-extending into the higher
                // bytes. The first byte needs no mask because shifting it by 24 pushes its
                // extended bits out.
                tmp |= (bytes[i + 1] & 255) << 16;
            }

            //b2...
            if(i + 2 < length) {
                tmp |= (bytes[i + 2] & 255) << 8;
            }

            //b1...
            if(i + 3 < length) {
                tmp |= (bytes[i + 3] & 255);
            }

            result[j++] = tmp;

            i += 4;
        }

        return result;
    }

    private static void ensureOutput() {
        if(output == null) {
            output = new ByteArrayOutputStream(16384);
        }
    }

    public synchronized static int[] gunzipToInts(byte[] compressed) {
        long perfTimer = System.currentTimeMillis();

        ByteArrayInputStream in = new ByteArrayInputStream(compressed);

        ensureOutput();

        ByteArrayOutputStream out = output;
        out.reset();

        try (GZIPInputStream gzipIn = new GZIPInputStream(in)) {

            int bytes_read;

            do {
                bytes_read = gzipIn.read(buffer);

                if(bytes_read != -1) {
                    out.write(buffer, 0, bytes_read);
                }
            } while(bytes_read >= 0);
        } catch(Exception e) {
            // Any failure, such as a corrupt gzip header, is rethrown unchecked, and nothing is
            // returned.
            throw new RuntimeException(e);
        }

        if(Logger.isDebugEnabled()) {
            perfTimer = System.currentTimeMillis() - perfTimer;
            Logger.log("Uncompressed " + compressed.length + " bytes to " + out.size() + " bytes in " + perfTimer + "ms!", 3);
        }

        // Drops a stream that has grown large so its buffer is not kept. ensureOutput then creates
        // a fresh 16 KB one on the next call.
        if(out.size() > Config.maxRetainedBufferSize) {
            output = null;
        }

        return bytesToInts(out.toByteArray());
    }
}

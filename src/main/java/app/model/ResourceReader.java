/*
 * Loads a local file, a URL relative to a base, or a given stream, returning either an
 * exact-length byte array or UTF-8 text and logging progress. readInto does the reading through a
 * static buffer that grows as needed; after a read it is dropped if it is over 64 KB. readInto is
 * synchronized because that buffer is shared. readTextCached keeps the most recent text of up to
 * 20000 chars, keyed by file name, and answers repeat requests for that name without reading
 * again.
 */
package app.model;

import android.annotation.SuppressLint;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

@SuppressLint("DefaultLocale")
public final class ResourceReader {
    private static String cachedName = "";
    private static String cachedText = "";
    private static byte[] readBuffer;

    static {
        readBuffer = new byte[8192];
    }

    /**
     * Null fields are treated as an empty cache by the null check in readTextCached.
     */
    public static void clearCache() {
        cachedName = null;
        cachedText = null;
    }

    /**
     * A given stream is read directly. Otherwise file is opened against base, or from the local
     * file system when base is null. A non-null resultText selects text mode, and then the method
     * returns null.
     */
    private static synchronized byte[] readInto(URL base, String file, InputStream inStream, String[] resultText) {
        byte[] buffer = readBuffer;
        int expand = 8192;

        if(buffer == null) {
            buffer = new byte[8192];
            readBuffer = buffer;
        }

        int bufferSize = buffer.length;
        int nLoaded = 0;

        InputStream stream = inStream;

        if(file == null) {
            file = "from InputStream";
        }

        try {
            Logger.log("Loading file " + file, 2);

            if(stream == null) {
                if(base == null) {
                    stream = new FileInputStream(new File(file));
                } else {
                    stream = FirebasePerfUrlConnection.openStream(new URL(base, file));
                }
            }

            if(resultText == null) {
                int k;
                int attempt = 0;

                do {
                    // Reads into the unused tail of the buffer. A full buffer is grown before the
                    // next read, so the requested length is never zero.
                    k = stream.read(buffer, nLoaded, bufferSize - nLoaded);

                    if(k > 0) {
                        nLoaded += k;
                    }

                    // Could not fit all into one buffer, so read the next part into a larger buffer!
                    if(k != -1 && nLoaded >= bufferSize) {
                        // Starting from an 8192-byte buffer, the first nine expansions add 8192
                        // each, reaching 81920. At the tenth, expand becomes 81920, so sizes go to
                        // 163840, then 245760.
                        attempt++;

                        if(attempt == 10) {
                            expand *= 10;
                        }
                        bufferSize += expand;
                        byte[] tmp = new byte[bufferSize];

                        // bufferSize - expand is the old buffer's full length, so every loaded
                        // byte is copied.
                        System.arraycopy(buffer, 0, tmp, 0, bufferSize - expand);

                        readBuffer = tmp;
                        buffer = tmp;

                        Logger.log("Expanding buffers..." + bufferSize + " bytes", 2);
                    }
                } while(k > 0);

                Logger.log("File " + file + " loaded..." + nLoaded + " bytes", 2);
            } else {
                int k;
                ByteArrayOutputStream result = new ByteArrayOutputStream();

                do {
                    // Text mode reads from offset 0 each time and collects everything in result,
                    // so the buffer never grows here.
                    k = stream.read(buffer, 0, bufferSize);

                    if(k > 0) {
                        result.write(buffer, 0, k);
                    }

                } while(k > 0);

                // Decoding once, after all reads, keeps multi-byte UTF-8 characters that are split
                // across two reads intact.
                resultText[0] = new String(result.toByteArray(), Charset.forName("UTF-8"));

                Logger.log("Text file " + file + " loaded..." + result.size() + " bytes", 2);
            }
        } catch(Throwable e) {
            // On any failure, including one while opening, it logs the error, closes any stream it
            // has and returns an empty array. In text mode resultText[0] stays null, and
            // readTextCached reports that.
            try {
                Logger.log("Couldn't read file " + file, 0);
                return new byte[0];
            } finally {
                if(stream != null) {
                    try {
                        stream.close();
                    } catch(Exception e1) {
                        // ignore
                    }
                }
            }
        }

        if(stream != null) {
            try {
                stream.close();
            } catch(Exception e) {
                // ignore
            }
        }

        // The next call then allocates a new 8192-byte buffer.
        if(readBuffer != null && readBuffer.length > 65536) {
            readBuffer = null;
        }

        if(resultText == null) {
            // Copies exactly nLoaded bytes, because the shared buffer is longer than the data.
            byte[] tmpbuffer = new byte[nLoaded];
            System.arraycopy(buffer, 0, tmpbuffer, 0, nLoaded);
            buffer = tmpbuffer;
            return buffer;
        } else {
            return null;
        }
    }

    public static String readText(InputStream stream) {
        return readTextCached(null, null, stream);
    }

    private static String readTextCached(URL base, String file, InputStream stream) {
        // A cache hit needs a non-null file, so reads from a stream are never served from the
        // cache.
        if(file != null && cachedName != null && cachedName.equals(file)) {
            Logger.log("Reading file " + file + " from cache", 2);
            return cachedText;
        }

        // Clearing first means a failed or oversized read leaves no stale entry behind.
        clearCache();

        String[] resultText = new String[1];
        readInto(base, file, stream, resultText);

        if(resultText[0] != null) {
            // Only named texts of up to 20000 chars are cached; longer ones are still returned.
            if(resultText[0].length() <= 20000 && file != null) {
                cachedName = file;
                cachedText = resultText[0];
            }

            return resultText[0];
        } else {
            Logger.log("Couldn't load text-file!", 0);
            return "";
        }
    }
}

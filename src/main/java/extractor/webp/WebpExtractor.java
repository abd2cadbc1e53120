/*
 * Recognizes a WebP file by its container header and hands every other step to a single-sample
 * extractor set up for the image/webp type. sniff only peeks at the input, so no bytes are
 * consumed before the delegate starts reading. init, read and seek pass straight through to the
 * delegate, so init has to come before read as the Extractor contract expects.
 */
package extractor.webp;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;

import java.io.IOException;

import androidx.media3.common.util.ParsableByteArray;

public final class WebpExtractor implements Extractor {

  /**
   * Four-byte buffer reused for each header word; reset(4) rewinds it and sets its limit before
   * every peek.
   */
  private final ParsableByteArray scratch;
  private final SingleSampleExtractor webpReader;

  public WebpExtractor() {
    scratch = new ParsableByteArray(/* limit= */ 4);
    webpReader = new SingleSampleExtractor(-1, -1, "image/webp");
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    // "RIFF" chunk id
    scratch.reset(4);
    input.peekFully(scratch.getData(), /* offset= */ 0, 4);
    // readUnsignedInt reads the four peeked bytes big-endian into a long, so the test compares
    // unsigned values.
    if (scratch.readUnsignedInt() != 1380533830L) {
      return false;
    }
    // skip the chunk size, then expect the "WEBP" form type
    input.advancePeekPosition(4);
    scratch.reset(4);
    input.peekFully(scratch.getData(), /* offset= */ 0, 4);
    return scratch.readUnsignedInt() == 1464156752L;
  }

  @Override
  public void init(ExtractorOutput output) {
    webpReader.init(output);
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    return webpReader.read(input, seekPosition);
  }

  @Override
  public void seek(long position, long timeUs) {
    webpReader.seek(position, timeUs);
  }

  @Override
  public void release() {
    // do nothing
  }
}

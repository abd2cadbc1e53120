/*
 * Renders the metadata track for media3: it reads samples from the stream, decodes each into
 * Metadata, and emits it to a MetadataOutput once playback reaches its time. render alternates
 * readSourceMetadata, which holds at most one decoded sample in pendingMetadata, with
 * outputPendingMetadata, which releases that sample when it is due. Entries that wrap another
 * metadata format are decoded again and flattened into the same list. Output goes through a
 * Handler on the given Looper when there is one, else straight to the listener. Times are kept as
 * renderer time, which is the stream position minus streamOffsetUs.
 */
package metadata;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.extractor.metadata.MetadataDecoder;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

import java.util.ArrayList;
import java.util.List;

public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {
    /**
     * Created for each stream in onStreamChanged from its first format; null after onDisabled.
     */
    private MetadataDecoder decoder;
    private final MetadataDecoderFactory decoderFactory;
    /**
     * One buffer reused for every sample read and for every wrapped payload that
     * addDecodedMetadata decodes.
     */
    private final MetadataInputBuffer buffer = new MetadataInputBuffer();
    private final Handler outputHandler;
    /**
     * At most one decoded sample waiting for its time; while it is set, no further sample is read.
     */
    private Metadata pendingMetadata;
    private final MetadataOutput output;
    /**
     * When true, pending metadata is emitted on the next render call whatever its time.
     */
    private final boolean outputImmediately;
    private boolean inputStreamEnded;
    private boolean outputStreamEnded;
    /**
     * Subtracted from stream positions to get renderer time; -9223372036854775807L (C.TIME_UNSET)
     * until the first onStreamChanged.
     */
    private long streamOffsetUs;
    /**
     * Taken from the latest format read and copied onto each sample buffer before decoding.
     */
    private long subsampleOffsetUs;

    public MetadataRenderer(MetadataOutput output, Looper looper) {
        this(output, looper, MetadataDecoderFactory.DEFAULT);
    }

    /**
     * Flattens metadata into list depth first. An entry stays as it is unless it wraps a format
     * the factory supports; then its wrapped bytes are copied into the shared buffer, decoded with
     * a new decoder, and the result is expanded in its place. A null decode drops that entry, and
     * entries with an unsupported wrapped format are kept unexpanded.
     */
    private void addDecodedMetadata(Metadata metadata, List<Metadata.Entry> list) {
        for (int i = 0; i < metadata.length(); i++) {
            Format wrappedFormat = metadata.get(i).getWrappedMetadataFormat();
            if (wrappedFormat != null && this.decoderFactory.supportsFormat(wrappedFormat)) {
                MetadataDecoder wrappedDecoder = this.decoderFactory.createDecoder(wrappedFormat);
                byte[] data = (byte[]) Assertions.checkNotNull(metadata.get(i).getWrappedMetadataBytes());
                this.buffer.clear();
                this.buffer.ensureSpaceForWrite(data.length);
                Util.castNonNull(this.buffer.data).put(data);
                // flip makes the bytes just written readable from position zero for the decoder.
                this.buffer.flip();
                Metadata decodedMetadata = wrappedDecoder.decode(this.buffer);
                if (decodedMetadata != null) {
                    addDecodedMetadata(decodedMetadata, list);
                }
            } else {
                list.add(metadata.get(i));
            }
        }
    }

    /**
     * Example: position 5000000 with offset 1000000 gives 4000000. Throws IllegalStateException if
     * either value is unset.
     */
    private long toRendererTime(long positionUs) {
        Assertions.checkState(positionUs != -9223372036854775807L);
        Assertions.checkState(this.streamOffsetUs != -9223372036854775807L);
        return positionUs - this.streamOffsetUs;
    }

    private void dispatchMetadata(Metadata metadata) {
        if (this.outputHandler != null) {
            // Message code 0 carries the metadata to handleMessage on the looper thread; without a
            // handler the listener is called synchronously.
            this.outputHandler.obtainMessage(0, metadata).sendToTarget();
        } else {
            emitMetadata(metadata);
        }
    }

    private void emitMetadata(Metadata metadata) {
        this.output.onMetadata(metadata);
    }

    /**
     * Returns true only when something was emitted, which tells render to try another read.
     * Example: pending time 4000000 at position 5000000 with offset 1000000 gives renderer time
     * 4000000, so the sample is due and is emitted. Output counts as ended once input has ended
     * and nothing is pending.
     */
    private boolean outputPendingMetadata(long positionUs) {
        boolean z = false;
        if (this.pendingMetadata != null && (this.outputImmediately || this.pendingMetadata.presentationTimeUs <= toRendererTime(positionUs))) {
            Metadata metadata = this.pendingMetadata;
            dispatchMetadata(metadata);
            this.pendingMetadata = null;
            z = true;
        }
        if (this.inputStreamEnded && this.pendingMetadata == null) {
            this.outputStreamEnded = true;
        }
        return z;
    }

    private void readSourceMetadata() {
        // Reads at most one sample, and only when nothing is pending.
        if (!this.inputStreamEnded && this.pendingMetadata == null) {
            this.buffer.clear();
            FormatHolder formatHolder = getFormatHolder();
            int result = readSource(formatHolder, this.buffer, 0);
            // -4 is C.RESULT_BUFFER_READ (a sample was read) and -5 is C.RESULT_FORMAT_READ (a new
            // format); any other result leaves the state unchanged.
            if (result == -4) {
                if (this.buffer.isEndOfStream()) {
                    this.inputStreamEnded = true;
                } else if (this.buffer.timeUs >= getLastResetPositionUs()) {
                    MetadataInputBuffer inputBuffer = this.buffer;
                    inputBuffer.subsampleOffsetUs = this.subsampleOffsetUs;
                    inputBuffer.flip();
                    Metadata decodedMetadata = ((MetadataDecoder) Util.castNonNull(this.decoder)).decode(this.buffer);
                    if (decodedMetadata != null) {
                        List<Metadata.Entry> entries = new ArrayList<>(decodedMetadata.length());
                        addDecodedMetadata(decodedMetadata, entries);
                        if (!entries.isEmpty()) {
                            // Stored only when flattening left at least one entry, with its time
                            // converted to renderer time.
                            this.pendingMetadata = new Metadata(toRendererTime(this.buffer.timeUs), entries);
                        }
                    }
                }
            } else if (result == -5) {
                this.subsampleOffsetUs = ((Format) Assertions.checkNotNull(formatHolder.format)).subsampleOffsetUs;
            }
        }
    }

    @Override
    protected void onDisabled() {
        // pendingMetadata and decoder are dropped, and the offset returns to unset until onStreamChanged runs
        // again.
        this.pendingMetadata = null;
        this.decoder = null;
        this.streamOffsetUs = -9223372036854775807L;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        // After a seek the held sample is dropped and both end flags are cleared so that reading
        // starts again.
        this.pendingMetadata = null;
        this.inputStreamEnded = false;
        this.outputStreamEnded = false;
    }

    @Override
    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) {
        // The decoder is built from formats[0] only.
        this.decoder = this.decoderFactory.createDecoder(formats[0]);
        Metadata metadata = this.pendingMetadata;
        if (metadata != null) {
            // Moves the pending time to the new offset. Example: 4000000 under old offset 1000000
            // is stream time 5000000, which under new offset 2000000 becomes 3000000.
            this.pendingMetadata = metadata.copyWithPresentationTimeUs((metadata.presentationTimeUs + this.streamOffsetUs) - offsetUs);
        }
        this.streamOffsetUs = offsetUs;
    }

    @Override
    public int supportsFormat(Format format) {
        if (this.decoderFactory.supportsFormat(format)) {
            // Supported formats report 4 when cryptoType is 0, else 2. Unsupported formats report 0.
            return RendererCapabilities.create(format.cryptoType == 0 ? 4 : 2);
        }
        return RendererCapabilities.create(0);
    }

    @Override
    public boolean isEnded() {
        return this.outputStreamEnded;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        boolean outputPendingMetadata;
        do {
            readSourceMetadata();
            // Loops while a pass emits something, so several due samples can go out in one render
            // call.
            outputPendingMetadata = outputPendingMetadata(positionUs);
        } while (outputPendingMetadata);
    }

    @Override
    public String getName() {
        return "MetadataRenderer";
    }

    @Override // android.os.Handler.Callback
    public boolean handleMessage(Message message) {
        // Message code 0 is the only code dispatchMetadata sends; any other code throws.
        if (message.what != 0) {
            throw new IllegalStateException();
        }
        emitMetadata((Metadata) message.obj);
        return true;
    }

    @Override
    public boolean isReady() {
        // Reports ready unconditionally.
        return true;
    }

    public MetadataRenderer(MetadataOutput metadataOutput, Looper looper, MetadataDecoderFactory metadataDecoderFactory) {
        // Uses false for outputImmediately.
        this(metadataOutput, looper, metadataDecoderFactory, false);
    }

    public MetadataRenderer(MetadataOutput metadataOutput, Looper looper, MetadataDecoderFactory metadataDecoderFactory, boolean outputImmediately) {
        super(C.TRACK_TYPE_METADATA);
        this.output = (MetadataOutput) Assertions.checkNotNull(metadataOutput);
        // A null looper means no handler, so dispatchMetadata calls the output directly on the
        // rendering thread.
        this.outputHandler = looper != null ? Util.createHandler(looper, this) : null;
        this.decoderFactory = (MetadataDecoderFactory) Assertions.checkNotNull(metadataDecoderFactory);
        this.outputImmediately = outputImmediately;
        this.streamOffsetUs = -9223372036854775807L;
    }
}

package metadata;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import b1.b0_2;

import java.util.ArrayList;
import java.util.List;

import l0.r0_2;
import l0.z_2;

import o0.k0_2;

import s0.n_2;
import s0.q1_2;
import s0.u2_2;

public final class MetadataRenderer extends n_2 implements Handler.Callback {
    private r1.a_2 decoder;
    private final MetadataDecoderFactory decoderFactory;
    private final r1.b_2 buffer = new r1.b_2();
    private final Handler outputHandler;
    private r0_2 pendingMetadata;
    private final MetadataOutput output;
    private final boolean outputImmediately;
    private boolean inputStreamEnded;
    private boolean outputStreamEnded;
    private long streamOffsetUs;
    private long subsampleOffsetUs;

    public MetadataRenderer(MetadataOutput output, Looper looper) {
        this(output, looper, MetadataDecoderFactory.DEFAULT);
    }

    /**
     * Entries that wrap a format the factory supports are decoded and flattened recursively. Other
     * entries are kept as is. A wrapped payload that decodes to null is dropped.
     */
    private void addDecodedMetadata(r0_2 metadata, List<r0_2.b_2> list) {
        for (int i = 0; i < metadata.e(); i++) {
            z_2 wrappedFormat = metadata.d(i).G();
            if (wrappedFormat != null && this.decoderFactory.supportsFormat(wrappedFormat)) {
                r1.a_2 wrappedDecoder = this.decoderFactory.createDecoder(wrappedFormat);
                byte[] data = (byte[]) o0.a_2.e(metadata.d(i).Y());
                // The shared buffer is cleared first, because it still holds the outer sample.
                this.buffer.u();
                this.buffer.I(data.length);
                k0_2.h(this.buffer.q).put(data);
                this.buffer.J();
                r0_2 decodedMetadata = wrappedDecoder.a(this.buffer);
                if (decodedMetadata != null) {
                    addDecodedMetadata(decodedMetadata, list);
                }
            } else {
                list.add(metadata.d(i));
            }
        }
    }

    private long toRendererTime(long positionUs) {
        // Both values must be set, i.e. not -9223372036854775807. Example: position 5,000,000 with
        // offset 1,000,000 gives 4,000,000.
        o0.a_2.g(positionUs != -9223372036854775807L);
        o0.a_2.g(this.streamOffsetUs != -9223372036854775807L);
        return positionUs - this.streamOffsetUs;
    }

    private void dispatchMetadata(r0_2 metadata) {
        // With a looper, the metadata is posted as message 0 and delivered later. Without one, it
        // is delivered synchronously.
        if (this.outputHandler != null) {
            this.outputHandler.obtainMessage(0, metadata).sendToTarget();
        } else {
            emitMetadata(metadata);
        }
    }

    private void emitMetadata(r0_2 metadata) {
        this.output.onMetadata(metadata);
    }

    private boolean outputPendingMetadata(long positionUs) {
        boolean z = false;
        if (this.pendingMetadata != null && (this.outputImmediately || this.pendingMetadata.o <= toRendererTime(positionUs))) {
            r0_2 metadata = this.pendingMetadata;
            dispatchMetadata(metadata);
            this.pendingMetadata = null;
            z = true;
        }
        // Output ends only once input has ended and nothing is left pending.
        if (this.inputStreamEnded && this.pendingMetadata == null) {
            this.outputStreamEnded = true;
        }
        return z;
    }

    private void readSourceMetadata() {
        // Only one decoded item is held at a time. No further sample is read until it is output.
        if (!this.inputStreamEnded && this.pendingMetadata == null) {
            this.buffer.u();
            q1_2 formatHolder = J();
            int result = Z(formatHolder, this.buffer, 0);
            if (result == -4) {
                if (this.buffer.C()) {
                    this.inputStreamEnded = true;
                } else if (this.buffer.s >= L()) {
                    r1.b_2 inputBuffer = this.buffer;
                    inputBuffer.w = this.subsampleOffsetUs;
                    inputBuffer.J();
                    r0_2 decodedMetadata = ((r1.a_2) k0_2.h(this.decoder)).a(this.buffer);
                    if (decodedMetadata != null) {
                        List<r0_2.b_2> entries = new ArrayList<>(decodedMetadata.e());
                        addDecodedMetadata(decodedMetadata, entries);
                        if (!entries.isEmpty()) {
                            this.pendingMetadata = new r0_2(toRendererTime(this.buffer.s), entries);
                        }
                    }
                }
            } else if (result == -5) {
                // A new format only updates the subsample offset copied into later buffers.
                this.subsampleOffsetUs = ((z_2) o0.a_2.e(formatHolder.b)).C;
            }
        }
    }

    @Override
    protected void P() {
        // pendingMetadata and decoder are dropped, and the offset returns to unset until X runs
        // again.
        this.pendingMetadata = null;
        this.decoder = null;
        this.streamOffsetUs = -9223372036854775807L;
    }

    @Override
    protected void R(long positionUs, boolean joining) {
        // After a position reset, queued metadata is stale, and the stream may have data again.
        this.pendingMetadata = null;
        this.inputStreamEnded = false;
        this.outputStreamEnded = false;
    }

    @Override
    protected void X(z_2[] formats, long startPositionUs, long offsetUs, b0_2.b_2 mediaPeriodId) {
        // Only the first format chooses the decoder.
        this.decoder = this.decoderFactory.createDecoder(formats[0]);
        r0_2 metadata = this.pendingMetadata;
        if (metadata != null) {
            // This uses the old streamOffsetUs, so it must run before line 350. It keeps the
            // absolute time: 2,000,000 + 1,000,000 old - 3,000,000 new = 0.
            this.pendingMetadata = metadata.c((metadata.o + this.streamOffsetUs) - offsetUs);
        }
        this.streamOffsetUs = offsetUs;
    }

    @Override
    public int c(z_2 format) {
        if (this.decoderFactory.supportsFormat(format)) {
            // Supported formats report 4 when U is 0, else 2. Unsupported formats report 0.
            return u2_2.a(format.U == 0 ? 4 : 2);
        }
        return u2_2.a(0);
    }

    @Override
    public boolean d() {
        return this.outputStreamEnded;
    }

    @Override
    public void f(long positionUs, long elapsedRealtimeUs) {
        boolean outputPendingMetadata;
        // The loop repeats while something was output, so several entries already due are all
        // delivered in one call.
        do {
            readSourceMetadata();
            outputPendingMetadata = outputPendingMetadata(positionUs);
        } while (outputPendingMetadata);
    }

    @Override
    public String getName() {
        return "MetadataRenderer";
    }

    @Override // android.os.Handler.Callback
    public boolean handleMessage(Message message) {
        // Only message 0 is ever posted by dispatchMetadata.
        if (message.what != 0) {
            throw new IllegalStateException();
        }
        emitMetadata((r0_2) message.obj);
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    public MetadataRenderer(MetadataOutput metadataOutput, Looper looper, MetadataDecoderFactory metadataDecoderFactory) {
        this(metadataOutput, looper, metadataDecoderFactory, false);
    }

    public MetadataRenderer(MetadataOutput metadataOutput, Looper looper, MetadataDecoderFactory metadataDecoderFactory, boolean outputImmediately) {
        super(5);
        this.output = (MetadataOutput) o0.a_2.e(metadataOutput);
        this.outputHandler = looper != null ? k0_2.s(looper, this) : null;
        this.decoderFactory = (MetadataDecoderFactory) o0.a_2.e(metadataDecoderFactory);
        this.outputImmediately = outputImmediately;
        this.streamOffsetUs = -9223372036854775807L;
    }
}

package metadata;

import l0.r0_2;

public interface MetadataOutput {
    /**
     * Called on the output looper when one was given, otherwise on the rendering thread.
     */
    void onMetadata(r0_2 metadata);
}

/*
 * Callback that receives each Metadata group the renderer emits.
 */
package metadata;

import androidx.media3.common.Metadata;

public interface MetadataOutput {
    void onMetadata(Metadata metadata);
}

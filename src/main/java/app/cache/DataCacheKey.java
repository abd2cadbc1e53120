/*
 * Identifies a disk cache entry by a source key plus a signature, so the same source with a
 * different signature maps to a different entry. Both keys feed the digest in that order, and
 * equals and hashCode use both, keeping digest identity and object identity consistent.
 */
package app.cache;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * Disk cache key made of a source key and a signature.
 */
final class DataCacheKey implements Key {
    private final Key sourceKey;
    private final Key signature;

    DataCacheKey(Key sourceKey, Key signature) {
        this.sourceKey = sourceKey;
        this.signature = signature;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        sourceKey.updateDiskCacheKey(messageDigest);
        signature.updateDiskCacheKey(messageDigest);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DataCacheKey) {
            DataCacheKey other = (DataCacheKey) o;
            return sourceKey.equals(other.sourceKey)
                    && signature.equals(other.signature);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination; for example, hashes 1 and 2 give 31 * 1 + 2 = 33.
        int result = sourceKey.hashCode();
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DataCacheKey{"
                + "sourceKey="
                + sourceKey
                + ", signature="
                + signature
                + '}';
    }
}

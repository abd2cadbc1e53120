package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config settings: holds the minimum fetch interval.
 */
public class FirebaseRemoteConfigSettings {
    /**
     * This has no effect here, because fetchAndActivate never fetches; in the SDK it limits how
     * often fetches reach the server.
     */
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long minimumFetchIntervalInSeconds = 43200L;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            this.minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds);
        }
    }
}

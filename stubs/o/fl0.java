// Stand-in for the remote config settings, built with fl0.b.
package o;

public final class fl0 {

    public final long minimumFetchIntervalSeconds;

    private fl0(long minimumFetchIntervalSeconds) {
        this.minimumFetchIntervalSeconds = minimumFetchIntervalSeconds;
    }

    public static final class b {

        private long seconds;

        // Minimum fetch interval in seconds
        public b e(long seconds) {
            this.seconds = seconds;
            return this;
        }

        public fl0 c() {
            return new fl0(seconds);
        }
    }
}

/*
 * Uses the settings value KEY as a lock on usage collection: 0 means free, and any other value is
 * the ms time the lock was taken.
 */
package app.playtime;

import io.adjoe.sdk.internal.SettingsStore;

/**
 * Keeps two usage collections from running at once. The lock is the time it was taken, kept in
 * the settings; a lock older than a minute counts as left by a process that died.
 */
public final class UsageSemaphore {

    static final String KEY = "usage_semaphore";
    static final long EXPIRY_MS = 60 * 1000L;

    public static final class Provider {

        /**
         * Example: taken at 1000 and asked again at 30000, 29000 < 60000, so a Lock(0) is
         * returned. Asked at 70000, the 69000 ms old lock is expired and is taken over. The method
         * is synchronized on Provider.class, which release also locks, so the read and write
         * cannot interleave within one process.
         */
        public static synchronized Lock acquire(SettingsStore config) {
            long now = System.currentTimeMillis();
            long takenAt = config.getValue(KEY, Long.class, 0L);
            if (takenAt != 0 && now - takenAt < EXPIRY_MS) {
                return new Lock(0);
            }
            config.putLong(KEY, now);
            return new Lock(now);
        }
    }

    public static final class Lock {

        private final long takenAt;

        Lock(long takenAt) {
            this.takenAt = takenAt;
        }

        /**
         * takenAt 0 marks a lock this caller did not get.
         */
        public boolean isHeldElsewhere() {
            return takenAt == 0;
        }

        /**
         * Frees the lock if this one took it and it has not expired and been taken again since
         */
        public void release(SettingsStore config) {
            synchronized (Provider.class) {
                // The stored value must equal this lock's time. A lock that expired and was taken
                // by another run keeps the newer owner's time and is left alone, and a Lock(0)
                // never clears anything.
                if (takenAt != 0 && config.getValue(KEY, Long.class, 0L) == takenAt) {
                    config.putLong(KEY, 0L);
                }
            }
        }

        @Override
        public String toString() {
            return isHeldElsewhere() ? "held elsewhere" : "taken at " + takenAt;
        }
    }
}

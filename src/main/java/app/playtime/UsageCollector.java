/*
 * Samples the foreground app once per collect call and turns consecutive samples into activity log
 * entries with start and stop times. collect first rejects a null context or a missing usage
 * permission, then holds the usage semaphore lock for the rest of the run and releases it in
 * finally. Each sample closes the previous entry through compareActivityEntries, which persists
 * both entries and returns the partner app's unsent logs only when enough usage has built up or a
 * reward level was crossed; collect passes those to submitUnsentUsage. The interactive state and
 * the sample time are stored last, for the next call.
 */
package app.playtime;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.adjoe.sdk.internal.DeviceUtils;
import io.adjoe.sdk.internal.SettingsStore;

import java.util.SortedSet;

/**
 * This class tracks individual app usage
 */
public final class UsageCollector extends UsageTrackerBase {

    /**
     * Collects the usage of the app that is currently in the foreground
     */
    @Override
    public final void collect(@Nullable Context context) {

        if (context == null) {
            Logger.info("Playtime", "Null context passed to collectUsage");
            return;
        }

        // Do not collect usage if permission has not been accepted.
        if (!DeviceUtils.hasUsagePermission(context)) {
            Logger.info("Playtime", "Not collecting usage, Permission not accepted");
            return;
        }

        Logger.info("Playtime", "collect method called");

        SettingsStore.Provider configProvider = SettingsStore.provider;
        SettingsStore config = configProvider.get(context);

        final UsageSemaphore.Lock lock = UsageSemaphore.Provider.acquire(config);

        try {
            // The lock can be null; isSemaphoreAcquired then returns false, and this early return
            // still goes through finally, where the null check skips the release.
            if (!isSemaphoreAcquired(context, lock)) {
                return;
            }

            long now = System.currentTimeMillis();
            String currentPackage = ForegroundApp.current(context);
            
            if (currentPackage == null) {
                Logger.info("Playtime", "collectUsageIndividual: no current active package; screen might be off.");
                // Returning here skips the writes of p and q below, so the values from the
                // previous sample stay in the settings.
                return;
            }
            
            // Start and stop are both now; the stop is pushed forward on the next call, when this
            // entry has become the last active one.
            AppActivityLogEntry current = new AppActivityLogEntry(currentPackage, now, now);

            AppActivityLogEntry last = getLastActiveApp(context);
            boolean isPartnerApp = hasAppRecord(context, currentPackage);
            
            current.setPartnerApp(isPartnerApp);
            if (current.isPartnerApp()) {
                Logger.debug("Playtime", "Active partner app " + currentPackage);
            }

            SortedSet<AppActivityLogEntry> usages = compareActivityEntries(context, last, current);
            if (usages != null) {
                submitUnsentUsage(context, usages);
            }

            boolean isInteractive = DeviceUtils.isInteractive(context);
            config = configProvider.get(context);
            // p holds whether the device was not interactive; getLastActiveApp reads it on the
            // next call and then starts from an empty entry instead of the stored one.
            config.putBoolean("p", !isInteractive);
            config.putLong("q", now);

        } catch (Exception e) {
            new LogEventBuilder("usage-collection", null)
                    .withMessage("Unhandled Exception in Individual App Tracker")
                    .withThrowable(e)
                    .send();
            Logger.error("Playtime", "Unhandled Exception in Usage Collection", e);
        } finally {
            if (lock != null) {
                lock.release(SettingsStore.provider.get(context));
            }
        }
    }

    /**
     * Stores the last and the current activity log entries and decides whether the unsent usage
     * of the last active partner app should be sent now.
     *
     * @param context          The context
     * @param lastActive       The previously active log entry.
     * @param currentlyActive  The log entry that is active now.
     * @return The unsent entries of the last active partner app if they should be sent, else null.
     */
    @Nullable
    public static SortedSet<AppActivityLogEntry> compareActivityEntries(
            @NonNull Context context,
            @NonNull AppActivityLogEntry lastActive,
            AppActivityLogEntry currentlyActive
    ) {
        String previousPackage = null;
        PartnerApp lastPartnerApp = null;
        try {
            previousPackage = lastActive.getPackageName();
            String currentPackage = currentlyActive.getPackageName();

            if (previousPackage == null
                    && currentPackage == null) {
                return null;
            }

            // Closes the previous interval at the moment of this sample; when the package is
            // unchanged, only this entry is written and no second entry is added for the same
            // package.
            lastActive.setStopTime(currentlyActive.getStartTime());

            PlaytimeDatabase.insertActivityLogEntry(context, lastActive);
            Logger.debug("Playtime", "Cached last active app " + lastActive);

            if (previousPackage == null
                    || !previousPackage.equals(currentPackage)) {
                PlaytimeDatabase.insertActivityLogEntry(context, currentlyActive);
                Logger.debug("Playtime", "Cached current active app " + currentlyActive);
            }

            Logger.debug("Playtime", "Compare " + previousPackage + " - " + currentPackage);

            // An empty last entry with a null package, as returned when the screen was off or the
            // log was empty, gives no usage to send.
            if (previousPackage == null) {
                return null;
            }

            if (!lastActive.isPartnerApp()) {
                return null;
            }

            Logger.debug("Playtime", "Checking for rewards");

            lastPartnerApp = PlaytimeDatabase.getPartnerAppByPackage(context, previousPackage);

            if (lastPartnerApp == null) {
                Logger.warn("Playtime", "Partner App with Usage Missing from Device DB!");
                return null;
            }

            SortedSet<AppActivityLogEntry> usage = PlaytimeDatabase.getUnsentActivityLogs(context, previousPackage);

            long lastReward = lastPartnerApp.getLastRewardTime();
            Logger.debug("Playtime", "Last reward time was " + lastReward);

            // Usage is counted from the last reward time, which handleUsageResponse moves forward
            // only when a reward level rose.
            long duration = DeviceUtils.computeUsage(usage, lastReward);

            long backendUsed = lastPartnerApp.getUsage();
            Logger.debug("Playtime", "Usage: " + duration + ", collected usage " + backendUsed);

            // Levels are looked up in whole seconds: backendUsed 540000 ms and duration 120000 ms
            // give lookups at 540 and 660 seconds.
            RewardLevelEntry previousRewardLevel = PlaytimeDatabase.getRewardLevelForSeconds(context, previousPackage, backendUsed / 1000);
            RewardLevelEntry currentRewardLevel = PlaytimeDatabase.getRewardLevelForSeconds(context, previousPackage, (backendUsed + duration) / 1000);

            SettingsStore config = SettingsStore.provider.get(context);

            // The send interval defaults to 300000 ms, five minutes, in the same milliseconds as
            // duration.
            boolean shouldSend = duration >= config.getValue("config_UsageCollectionSendInterval", Long.class, 5 * 60 * 1000L);
            if (!shouldSend
                    && previousRewardLevel == null
                    && currentRewardLevel == null) {
                // With too little usage and no reward level at either point, no level can have
                // risen, so the comparison below is skipped.
                return null;
            }

            int previousLevelId;
            if (previousRewardLevel == null) {
                previousLevelId = 0;
            } else {
                previousLevelId = previousRewardLevel.getLevel();
            }

            int currentLevelId;
            if (currentRewardLevel == null) {
                currentLevelId = 0;
            } else {
                currentLevelId = currentRewardLevel.getLevel();
            }

            if (!shouldSend) {
                // A rise in level forces a send even below the interval, for example level 2 at
                // 540 seconds and level 3 at 660 seconds.
                shouldSend = currentLevelId > previousLevelId;
            }

            // With config_RepeatMaxLevel, usage already at the highest level is also sent once
            // duration, in whole seconds like the level lookups above, reaches that level's
            // getSeconds() value.
            if (!shouldSend
                    && config.getValue("config_RepeatMaxLevel", Boolean.class, false)) {

                RewardLevelEntry highestLevelEntry = PlaytimeDatabase.getHighestRewardLevel(context, previousPackage);

                if (highestLevelEntry != null
                        && highestLevelEntry.equals(currentRewardLevel)) {
                    shouldSend = duration / 1000 >= highestLevelEntry.getSeconds();
                }
            }

            if (shouldSend) {
                Logger.debug("Playtime", "Should send usage now");
                return usage;
            }

            return null;
        } catch (NullPointerException npe) {
            new LogEventBuilder("usage-collection", null)
                    .withMessage("NPE in compareAppActivityLogEntries")
                    .withThrowable(npe)
                    .withString("LastActiveApp", lastActive.toString())
                    .withString("CurrentActiveApp", currentlyActive.toString())
                    .withString("LastActivePartnerApp", lastPartnerApp == null ? null : lastPartnerApp.toString())
                    .send();
            throw npe;
        }
    }


}

/*
 * Static helpers shared by the usage trackers, covering the path from stored activity logs to
 * rewards. submitUnsentUsage stamps the entries with one batch id, filters and merges them, and
 * sends them through BackendClient; the JSON object reply is handled on a TaskRunner task by
 * handleUsageResponse. That method compares the reward level for the usage already stored on the
 * device with the level for the usage the backend reports, schedules reward or notification sends
 * through TaskRunner.submitReward, and stores the new usage per partner app. The activity log is
 * cleared both before sending and after the response is handled.
 */
package app.playtime;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import common.TaskHandle;

import core.ResponseInfo;
import core.TaskRunner;

import io.adjoe.sdk.internal.BackendClient;
import io.adjoe.sdk.internal.DeviceUtils;
import io.adjoe.sdk.internal.PartnerAppSync;
import io.adjoe.sdk.internal.SettingsStore;
import io.adjoe.sdk.internal.UsageTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Common functionality for the tracker system components
 */
public abstract class UsageTrackerBase
        implements UsageTracker {

    /**
     * Sends an error report if verbose usage logging is enabled
     */
    public static void reportUsageError(
            @NonNull Context context,
            Throwable throwable,
            @NonNull String message
    ) {
        try {
            SettingsStore config = SettingsStore.provider.get(context);
            // Reports are sent only when the VerboseUsageLogging setting is exactly "yes", so a
            // missing setting skips them; failures while reporting are logged and never reach the
            // caller.
            if (!"yes".equals(config.getValue("VerboseUsageLogging", String.class, null))) {
                return;
            }

            new LogEventBuilder("usage-collection", null)
                    .withMessage(message)
                    .withThrowable(throwable)
                    .send();
        } catch (Exception e) {
            Logger.error("Playtime", "sendReport: Failed to send usage error report", e);
        }
    }

    /**
     * Checks if package name is a partner app (has record on device).
     *
     * @param packageName The target package.
     * @return true if we have a record for this package.
     */
    public static boolean hasAppRecord(@NonNull Context context, String packageName) {
        // True only when getUnrewardedPartnerApp finds an entry; collect and filterUsageEntries
        // both rely on this to decide partner status.
        PartnerApp partnerApp = PlaytimeDatabase.getUnrewardedPartnerApp(context, packageName);
        return partnerApp != null;
    }

    /**
     * Gets the last active app.
     *
     * @param context The context
     * @return The last active app or an empty entry if the screen is off
     */
    @NonNull
    public static AppActivityLogEntry getLastActiveApp(@NonNull Context context) {
        // Check interactivity
        SettingsStore config = SettingsStore.provider.get(context);

        // If the screen is off, lastActive should be the empty app...
        if (config.getValue("p", Boolean.class, false)) {
            return new AppActivityLogEntry(null, 0, 0);
        }

        // Never returns null: an empty log also yields an entry with a null package and zero
        // times, which compareActivityEntries treats as no previous app.
        AppActivityLogEntry lastActive = PlaytimeDatabase.getLatestActivityLog(context);
        if (lastActive == null) {
            lastActive = new AppActivityLogEntry(null, 0, 0);
        }

        return lastActive;
    }

    /**
     * Submits a list of unsent usage data.
     *
     * @param context    The context.
     * @param usages     A sorted set containing all app usages.
     */
    public static void submitUnsentUsage(
            @NonNull Context context,
            @NonNull SortedSet<AppActivityLogEntry> usages
    ) throws Exception {

        SettingsStore config = SettingsStore.provider.get(context);

        if (config.getValue("w", Boolean.class, false)) {
            return;
        }

        // Every entry of one submission shares this batch id and creation time.
        String batchId = UUID.randomUUID().toString();
        long usageCreation = System.currentTimeMillis();

        try {
            // The stored log is cleared before filtering; the entries remain in the in-memory set
            // passed in.
            PlaytimeDatabase.clearActivityLog(context);
            for (AppActivityLogEntry entry : usages) {
                entry.setBatchId(batchId);
                entry.setCreationTime(usageCreation);
            }
            filterUsageEntries(context, usages);
        } catch (Exception e) {
            Logger.error(
                    "Playtime",
                    "Could not get/store unsent usage entries in DB (Not Aborting)",
                    e
            );
            reportUsageError(
                    context,
                    e,
                    "Could not get/store unsent usage entries in DB (Not Aborting)"
            );
        }

        // Filtering can remove every entry, and then no request is made.
        if (usages.isEmpty()) {
            return;
        }

        BackendCallback callback = new BackendCallback(context) {
            @Override
            public final void onError(ResponseInfo info) {
                super.onError(info);
                throw null;
            }

            @Override
            public final void onJsonObjectResponse(@NonNull JSONObject result) {
                // The response is processed on a TaskRunner task rather than on the thread that
                // delivered it.
                TaskRunner.submitTask(() -> {
                    handleUsageResponse(context, result);
                    return null;
                });
            }
        };
        BackendClient.Companion.getInstance().sendUsage(context, usages, callback);
    }

    public static void scheduleNotification(@NonNull Context context,
                                     PartnerApp partnerApp,
                                     RewardUpdate rewardUpdate,
                                     PlaytimeNotification playtimeNotification) {

        // Runs notifyIfMatch later on the reward queue; it sends only when the notification's
        // package equals the partner app's package, with a duration of 0.
        TaskRunner.submitReward(() -> notifyIfMatch(playtimeNotification, partnerApp, context, rewardUpdate));

    }

    public static TaskHandle notifyIfMatch(PlaytimeNotification playtimeNotification,
                                    PartnerApp partnerApp,
                                    Context context,
                                    RewardUpdate rewardUpdate) {
        if (playtimeNotification != null
                && playtimeNotification.packageName != null
                && playtimeNotification.packageName.equals(partnerApp.getPackageName())) {
            RewardSender.send(context, partnerApp, rewardUpdate, 0, playtimeNotification);
        }

        return null;
    }

    public static void scheduleRewardUpdate(@NonNull Context context,
                                     PartnerApp partnerApp,
                                     RewardUpdate rewardUpdate,
                                     String levelCurrency,
                                     long duration,
                                     PlaytimeNotification playtimeNotification) {

        TaskRunner.submitReward(() -> sendRewardUpdate(playtimeNotification, partnerApp, context, rewardUpdate, duration, levelCurrency));
    }

    public static TaskHandle sendRewardUpdate(PlaytimeNotification playtimeNotification, PartnerApp partnerApp, Context context, RewardUpdate rewardUpdate, long duration, String levelCurrency) {
        // Order: a matching notification wins; otherwise the reward is sent now if allowed;
        // otherwise the currency is replaced by levelCurrency and the update is stored for later.
        if (playtimeNotification != null
                && playtimeNotification.packageName != null
                && playtimeNotification.packageName.equals(partnerApp.getPackageName())) {
            RewardSender.send(context, partnerApp, rewardUpdate, duration, playtimeNotification);

            return null;
        }
        if (DeviceUtils.canSendRewardNow(context)) {

            RewardSender.send(context, partnerApp, rewardUpdate, duration, null);
            return null;
        }

        rewardUpdate.setCurrency(levelCurrency);

        // Add it to rewards to be sent
        RewardStore.store(context, partnerApp.getPackageName(), rewardUpdate);
        return null;
    }

    public static void handleUsageResponse(Context context, JSONObject response) {
        try {
            Logger.debug("Playtime", "handleUsageResponse " + response);

            // AppUsages maps each package name to the backend's total usage in milliseconds; the
            // value is divided by 1000 for level lookups and stored as the app's usage.
            JSONObject usages = response.optJSONObject("AppUsages");

            JSONObject notificationJSON = response.optJSONObject("Notification");
            PlaytimeNotification playtimeNotification = null;
            // The notification is parsed before the AppUsages check, but without AppUsages the
            // method returns and the notification is never scheduled; the finally block still
            // clears the activity log.
            if (notificationJSON != null) {
                playtimeNotification = new PlaytimeNotification(notificationJSON);
            }

            if (usages == null) {
                return;
            }

            ArrayList<PartnerApp> appList = new ArrayList<>(usages.length());

            Iterator<String> it = usages.keys();

            while (it.hasNext()) {
                String packageName = it.next();

                long sentDuration = usages.optLong(packageName);
                PartnerApp partnerApp = PlaytimeDatabase.getPartnerAppByPackage(context, packageName);

                // A package unknown on the device is reported as severe and skipped, so it is not
                // added to appList.
                if (partnerApp == null) {
                    new LogEventBuilder("usage-collection", null)
                            .withMessage("Could not find partner app after sending usage " +
                                    describePartnerApps(context))
                            .withString("PartnerAppPackageName", packageName)
                            .withLong("Usage", sentDuration)
                            .markSevere()
                            .send();

                    continue;
                }

                Logger.verbose("Playtime", "One USAGE collection submitted for - " + packageName);

                long frontendUsed = partnerApp.getUsage();

                long repeatPayout = 0;

                RewardLevelEntry frontendRewardLevel = PlaytimeDatabase.getRewardLevelForSeconds(context, packageName,
                        frontendUsed / 1000);
                RewardLevelEntry backendRewardLevel = PlaytimeDatabase.getRewardLevelForSeconds(context, packageName,
                        sentDuration / 1000);

                SettingsStore config = SettingsStore.provider.get(context);

                // Repeat payouts are computed only when RepeatMaxLevel is on and the backend usage
                // already sits at the highest level.
                if (backendRewardLevel != null
                        && config.getValue("config_RepeatMaxLevel", Boolean.class, false)) {
                    RewardLevelEntry highestLevel = PlaytimeDatabase.getHighestRewardLevel(context, packageName);

                    if (backendRewardLevel.equals(highestLevel)) {
                        long lvlSecondsBefore = PlaytimeDatabase.getSumSecondsUpToLevel(context, packageName, frontendRewardLevel == null ? 0 : frontendRewardLevel.getLevel());
                        long lvlSecondsAfter = PlaytimeDatabase.getSumSecondsUpToLevel(context, packageName, highestLevel.getLevel());

                        long usageAfter = sentDuration / 1000;
                        long usageBefore = frontendUsed / 1000;

                        // Seconds gained beyond those needed to climb from the device's level to
                        // the highest level. Example: device usage 3600 s and backend usage 5400
                        // s, both at highest level 3, give equal level sums, so 1800 s remain;
                        // with getSeconds() 600 and getValue() 10, the payout is 1800 / 600 * 10 =
                        // 30.
                        long remainingSeconds = usageAfter - usageBefore - (lvlSecondsAfter - lvlSecondsBefore);

                        repeatPayout = (remainingSeconds / highestLevel.getSeconds())
                                * highestLevel.getValue();
                    }
                }

                // Backend usage below the first level while the device already had a level means
                // the device is ahead; the package is reported as severe and skipped, keeping its
                // stored usage.
                if (backendRewardLevel == null
                        && frontendRewardLevel != null) {
                    new LogEventBuilder("usage-collection", null)
                            .withMessage("Frontend has more usage than backend")
                            .withLong("BackendUsage", sentDuration)
                            .withLong("FrontendUsage", frontendUsed)
                            .withInt("CurrentRewardLevel", frontendRewardLevel.getLevel())
                            .withString("UsageAppPackageName", packageName)
                            .markSevere()
                            .send();

                    continue;
                }

                // A missing level counts as level 0, so entering the first level is a rise from 0.
                int currentRewardLvlID = 0;
                if (backendRewardLevel != null) {
                    currentRewardLvlID = backendRewardLevel.getLevel();
                }

                int previousRewardLvlID = 0;
                if (frontendRewardLevel != null) {
                    previousRewardLvlID = frontendRewardLevel.getLevel();
                }

                // The backend level's seconds, not the reported usage, are passed on as the reward
                // duration.
                long rewardLvlUsage = 0;
                if (backendRewardLevel != null) {
                    rewardLvlUsage = backendRewardLevel.getSeconds();
                }

                boolean suppressReward = config.getValue("config_SuppressRewardToast", Boolean.class, false);
                String currencyString = config.getValue("config_Currency", String.class, "rewards");
                boolean useLocale = config.getValue("config_IsCashCurrency", Boolean.class, false);

                long reward = 0;

                RewardUpdate rewardUpdate = new RewardUpdate();
                rewardUpdate.setAppName(partnerApp.getAppName());
                rewardUpdate.setCurrency(currencyString);

                // With a notification, a zero-amount update is queued first; notifyIfMatch sends
                // it only for the notification's own package.
                if (playtimeNotification != null) {
                    rewardUpdate.setAmount("0");
                    scheduleNotification(context, partnerApp, rewardUpdate, playtimeNotification);
                }

                if (!suppressReward
                        && currentRewardLvlID > previousRewardLvlID) {
                    // Value of the levels passed between the two ids; with IsCashCurrency it is
                    // treated as hundredths, so 250 goes to formatCurrency as 2.5 for the device
                    // country, otherwise it is shown as the plain number.
                    reward = PlaytimeDatabase.getRewardValueBetweenLevels(context, packageName, previousRewardLvlID,
                            currentRewardLvlID);

                    if (reward > 0) {

                        String rewardAmount;

                        if (useLocale) {
                            String country = DeviceUtils.getCountry(context);
                            rewardAmount = DeviceUtils.formatCurrency(country, reward / 100.0);
                        } else {
                            rewardAmount = String.valueOf(reward);
                        }

                        rewardUpdate.setAmount(rewardAmount);

                        // If backendRewardLevel were null, the earlier check would have skipped
                        // any non-null device level, leaving both ids at 0 and no rise, so it is
                        // non-null here.
                        String levelCurrency = backendRewardLevel.getCurrency();
                        scheduleRewardUpdate(context, partnerApp, rewardUpdate, levelCurrency, rewardLvlUsage, playtimeNotification);
                    }
                }

                // Repeat payouts need the level to be unchanged, so they never combine with a
                // level-up reward in one response.
                if (!suppressReward
                        && previousRewardLvlID == currentRewardLvlID
                        && repeatPayout > 0) {

                    String rewardAmount = String.valueOf(repeatPayout);

                    if (useLocale) {
                        String country = DeviceUtils.getCountry(context);
                        rewardAmount = DeviceUtils.formatCurrency(country, repeatPayout / 100.0);
                    }

                    rewardUpdate.setAmount(rewardAmount);
                    // repeatPayout is above 0 only when set inside the RepeatMaxLevel block, which
                    // requires a non-null backendRewardLevel.
                    String levelCurrency = backendRewardLevel.getCurrency();
                    scheduleRewardUpdate(context, partnerApp, rewardUpdate, levelCurrency, rewardLvlUsage, playtimeNotification);
                }

                // The stored usage becomes the backend value; the last reward time moves only on a
                // level rise, and compareActivityEntries counts new usage from it.
                partnerApp.setUsage(sentDuration);
                if (previousRewardLvlID < currentRewardLvlID) {
                    partnerApp.setLastRewardTime(System.currentTimeMillis());
                }
                Logger.debug("Playtime", "Set last reward time of " + partnerApp.getPackageName() + " to " + partnerApp.getLastRewardTime() + " and usage to " + partnerApp.getUsage());
                PartnerAppSync.sync(context, partnerApp);

                appList.add(partnerApp);
            }

            PlaytimeDatabase.insertPartnerApps(context, appList);
        } catch (Exception e) {
            Logger.logThrowable("Pokemon", e);
            new LogEventBuilder("usage-collection", null)
                    .withMessage("Exception while processing usage response")
                    .withString("Response", String.valueOf(response))
                    .withThrowable(e)
                    .markSevere()
                    .send();
        } finally {
            // Runs on every path, including the early return when AppUsages is missing.
            PlaytimeDatabase.clearActivityLog(context);
        }
    }

    public static String describePartnerApps(Context context) {
        Map<String, PartnerApp> allApps = PlaytimeDatabase.getAllPartnerApps(context);

        StringBuilder sb = new StringBuilder();

        // Package names each followed by a space; an empty map gives an empty string.
        for (String pkg : allApps.keySet()) {
            sb.append(pkg).append(" ");
        }

        return sb.toString();
    }

    /**
     * Records the time of this check and tells whether the usage semaphore may be used.
     *
     * @return true if a lock was acquired and it is not held elsewhere
     */
    public static boolean isSemaphoreAcquired(@NonNull Context context, @Nullable UsageSemaphore.Lock lock) {

        SettingsStore config = SettingsStore.provider.get(context);

        // The check time is stored on every call, whether or not a lock was obtained.
        config.putLong("bh", System.currentTimeMillis());

        Logger.debug("Playtime", "App Tracker Semaphore Status: " + lock);

        boolean heldElsewhere;

        if (lock == null) {
            // A null lock is reported, only with verbose usage logging, and makes the method
            // return false.
            reportUsageError(context, null, "Could not acquire Usage Sem");
            heldElsewhere = false;
        } else {
            heldElsewhere = lock.isHeldElsewhere();
        }

        return lock != null && !heldElsewhere;
    }

    /**
     * Removes the usage entries that should not be sent and merges adjacent ones.
     *
     * @param context The context.
     * @param usage   The usage list
     */
    public static void filterUsageEntries(Context context, SortedSet<AppActivityLogEntry> usage) {

        Iterator<AppActivityLogEntry> it = usage.iterator();

        SettingsStore config = SettingsStore.provider.get(context);
        AppActivityLogEntry previous = null;

        // Kept entries must both start and stop after this bg value, which defaults to 0.
        long minimumBackgroundDuration = config.getValue("bg", Long.class, 0L);

        while (it.hasNext()) {
            AppActivityLogEntry item = it.next();
            String packageName = item.getPackageName();

            boolean stillValid = item.isValid();
            // Each check short-circuits, so later lookups such as the installed check run only for
            // entries that passed the earlier ones.
            stillValid = stillValid && hasAppRecord(context, packageName);

            stillValid = stillValid && DeviceUtils.isInstalled(context, packageName);

            stillValid = stillValid && item.getStartTime() > minimumBackgroundDuration;
            stillValid = stillValid && item.getStopTime() > minimumBackgroundDuration;

            if (stillValid) {
                item.setPartnerApp(true);

                // Merge with the previously kept entry where possible
                boolean merge = item.mergeWith(previous);

                // A merged item is removed through the iterator, which avoids
                // ConcurrentModificationException, and previous stays the same kept entry; the
                // first kept item is given a null previous.
                if (merge) {
                    it.remove();
                }

                if (!merge) {
                    previous = item;
                }
            } else {
                // Rejected entries are dropped from the caller's set, so submitUnsentUsage sends
                // only what remains.
                it.remove();
            }
        }
    }

}

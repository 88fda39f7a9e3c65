/*
 * Reads and writes the playtime tables AppActivityLog, AppList, RewardLevel, PartnerApp and
 * PartnerAppIcon through the app's ContentResolver, using the Uri that DatabaseContentProvider.a
 * returns for each table name. Reads run a query and pass the cursor to a shared read helper,
 * which turns rows into AppActivityLogEntry, AppInfo, RewardLevelEntry or PartnerApp objects.
 * Writes pack all entries into one Bundle and hand it to ContentResolver.call with a named insert
 * method. The Bundle holds a "count" int plus one sub-bundle per entry, keyed "0", "1" and so on.
 * The methods that touch the resolver catch exceptions, log them and return 0, -1, null or an
 * empty collection instead of throwing, and they close their cursors in finally. No state is kept
 * between calls; markPartnerAppsInstalled is the one method that reads stored rows and writes
 * changed ones back.
 */
package app.playtime;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.adjoe.sdk.internal.DatabaseContentProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Final class with only static methods and no fields, so each call goes straight to the provider
 * with nothing cached.
 */
public final class PlaytimeDatabase {

    /**
     * Passing null as both the where clause and its arguments deletes every AppActivityLog row,
     * for all packages. A failure is only logged, so the caller cannot tell whether the rows are
     * gone.
     */
    public static void clearActivityLog(Context context) {
        try {
            Uri uriAppActivityLog = DatabaseContentProvider.a(context, "AppActivityLog");
            context.getContentResolver().delete(uriAppActivityLog, null, null);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
        }
    }

    /**
     * @param packageName The package name of the reward level entries; if null, 0 is returned without querying.
     * @param lowerBound The lower bound (exclusive) of the level range.
     * @param upperBound The upper bound (inclusive) of the level range.
     */
    public static long getRewardValueBetweenLevels(@NonNull Context context, @Nullable String packageName, int lowerBound, int upperBound) {
        // A null package gives 0, the same result as a package with no levels in range, so callers
        // cannot tell these cases apart.
        if (packageName == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"SUM(value)"};
            // The range is half-open, (lowerBound, upperBound]. For example, lowerBound 2 and
            // upperBound 5 sum the value column of levels 3, 4 and 5. If lowerBound >= upperBound,
            // no row matches. The two ints are concatenated into the SQL text; only packageName is
            // bound as a ? argument.
            String selection = "package_name = ? AND level > " + lowerBound + " AND level <= " + upperBound;
            String[] selectionArgs = new String[]{packageName};
            cursor = context.getContentResolver().query(DatabaseContentProvider.a(context, "RewardLevel"), projection, selection, selectionArgs, null);
            // A SUM query returns one row even when no level matches, and its SUM is then NULL.
            // The 0 fallback below covers only a null cursor or a result with no row.
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return 0;
        } catch (Exception e) {
            Logger.error("Pokemon", e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns only AppList rows whose flags column equals exactly 10, keyed by package name. On
     * any error it returns an immutable empty map; otherwise it returns the mutable HashMap built
     * by readAppList.
     */
    public static Map<String, AppInfo> getFlaggedAppList(Context context) {
        Cursor cursor = null;
        try {
            String selection = "flags = 10";
            cursor = context.getContentResolver().query(DatabaseContentProvider.a(context, "AppList"), null, selection, null, null);
            // readAppList reads the whole cursor before the finally block closes it, so the
            // returned map does not depend on the cursor.
            return readAppList(cursor);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
            return Collections.emptyMap();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @NonNull
    public static SortedSet<AppActivityLogEntry> getUnsentActivityLogs(
            @NonNull Context context, @Nullable String packageName) {
        // Selects rows for one package whose is_sending is 0. A null package or a failed query
        // yields a new, mutable, empty TreeSet rather than null.
        if (packageName == null) {
            return new TreeSet<>();
        }
        Cursor cursor = null;
        try {
            String selection = "package_name = ? AND is_sending = 0";
            String[] selectionArgs = new String[]{packageName};
            cursor = context.getContentResolver().query(DatabaseContentProvider.a(context, "AppActivityLog"), null, selection, selectionArgs, null);
            return readActivityLogs(cursor);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
            return new TreeSet<>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @NonNull
    public static SortedSet<AppActivityLogEntry> readActivityLogs(@Nullable Cursor cursor) {
        // Entries are ordered by AppActivityLogEntry's own compareTo. Rows that compare equal
        // collapse into one entry, so the set can hold fewer entries than the cursor had rows.
        TreeSet<AppActivityLogEntry> activityLogEntries = new TreeSet<>();
        if (cursor == null) {
            return activityLogEntries;
        }
        // getColumnIndexOrThrow throws if the cursor lacks any of these columns. Callers that wrap
        // this in try/catch then log the error and return an empty set.
        int idxPackageName = cursor.getColumnIndexOrThrow("package_name");
        int idxStart = cursor.getColumnIndexOrThrow("start");
        int idxStop = cursor.getColumnIndexOrThrow("stop");
        int idxIsPartnerApp = cursor.getColumnIndexOrThrow("is_partner_app");
        int idxIsSending = cursor.getColumnIndexOrThrow("is_sending");
        int idxTransactionId = cursor.getColumnIndexOrThrow("transaction_id");
        int idxUpdatedAt = cursor.getColumnIndexOrThrow("updated_at");
        // moveToNext starts from the cursor's current position, so rows the caller has already
        // passed are not read.
        while (cursor.moveToNext()) {
            AppActivityLogEntry entry = new AppActivityLogEntry();
            entry.setPackageName(cursor.getString(idxPackageName));
            entry.setStart(cursor.getLong(idxStart));
            entry.setStopTime(cursor.getLong(idxStop));
            // Flags are stored as integers. Only 1 maps to true; 0 and any other value map to
            // false. The same rule applies to is_sending below.
            entry.setPartnerApp(cursor.getInt(idxIsPartnerApp) == 1);
            entry.setSending(cursor.getInt(idxIsSending) == 1);
            entry.setTransactionId(cursor.getString(idxTransactionId));
            entry.setUpdatedAt(cursor.getLong(idxUpdatedAt));
            activityLogEntries.add(entry);
        }
        return activityLogEntries;
    }

    /**
     * Finds the highest level whose cumulative seconds, meaning the sum of seconds over all levels
     * up to and including it, still fit in secondsPlayed. For example, levels 1, 2 and 3 with
     * seconds 60, 120 and 300 have cumulative values 60, 180 and 480. With secondsPlayed 200 the
     * result is level 2; with 30 no level fits and null is returned.
     */
    @Nullable
    public static RewardLevelEntry getRewardLevelForSeconds(
            @NonNull Context context, @Nullable String packageName, long secondsPlayed) {
        if (packageName == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            String tempAlias = "rlo";
            String aggregateField = "cum_seconds";
            // The outer table is aliased rlo so the correlated subquery, aliased rl, can compare
            // against the outer row's level and package. The subquery's result becomes the
            // cum_seconds column.
            String[] projection = new String[]{tempAlias + ".*",
                    "(SELECT SUM(rl.seconds) FROM RewardLevel rl"
                            + " WHERE rl.level <= " + tempAlias + ".level"
                            + " AND rl.package_name = " + tempAlias + ".package_name"
                            + ") AS " + aggregateField};
            // The filter uses the cum_seconds alias from the projection, and secondsPlayed is
            // concatenated in as a number. Only packageName is bound.
            String selection = tempAlias + ".package_name = ? AND " + aggregateField + " <= " + secondsPlayed;
            String[] selectionArgs = new String[]{packageName};
            // The query overload used here has no limit parameter, so LIMIT 1 is appended to the
            // sort order. That leaves only the highest qualifying level.
            String sortOrder = tempAlias + ".level DESC LIMIT 1";
            cursor = context.getContentResolver()
                    .query(DatabaseContentProvider.a(context, "RewardLevel " + tempAlias), projection, selection, selectionArgs, sortOrder);
            // rlo.* supplies the five columns readRewardLevels needs. The extra cum_seconds column
            // is ignored.
            List<RewardLevelEntry> rewardLevelEntries = readRewardLevels(cursor);
            if (rewardLevelEntries.isEmpty()) {
                return null;
            }
            return rewardLevelEntries.get(0);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the row whose level equals the package's maximum level, or null if the package has
     * no levels or the query fails.
     */
    @Nullable
    public static RewardLevelEntry getHighestRewardLevel(@NonNull Context context, @Nullable String packageName) {
        if (packageName == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            String tempAlias = "rlo";
            String[] projection = new String[]{tempAlias + ".*"};
            String selection = tempAlias + ".package_name = ? AND " + tempAlias + ".level = (SELECT MAX(level) FROM RewardLevel WHERE package_name = ?)";
            // The selection has two ? placeholders, one in the outer filter and one in the
            // subquery, so packageName is bound twice, in that order.
            String[] selectionArgs = new String[]{packageName, packageName};
            // If several rows share the maximum level, LIMIT 1 keeps just one of them.
            String sortOrder = tempAlias + ".level DESC LIMIT 1";
            cursor = context.getContentResolver()
                    .query(DatabaseContentProvider.a(context, "RewardLevel " + tempAlias), projection, selection, selectionArgs, sortOrder);
            List<RewardLevelEntry> rewardLevelEntries = readRewardLevels(cursor);
            if (rewardLevelEntries.isEmpty()) {
                return null;
            }
            return rewardLevelEntries.get(0);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * For each stored partner app whose package is in packageNames and whose hideEngagementNotif
     * is still false, this sets the flag to true and writes those apps back. Only that flag
     * changes; the installed column keeps its stored value. Apps already flagged are skipped. If
     * nothing qualifies, insertPartnerApps gets an empty list and returns without calling the
     * provider.
     */
    public static void markPartnerAppsInstalled(@NonNull Context context, @NonNull Collection<String> packageNames) {
        // If reading fails, getAllPartnerApps returns an empty map, so this method then writes
        // nothing.
        Collection<PartnerApp> partnerApps = getAllPartnerApps(context).values();
        List<PartnerApp> installedApps = new ArrayList<>();
        for (PartnerApp app : partnerApps) {
            if (packageNames.contains(app.getPackageName()) && !app.isHideEngagementNotif()) {
                app.setHideEngagementNotif(true);
                installedApps.add(app);
            }
        }
        insertPartnerApps(context, installedApps);
    }

    /**
     * A null or empty collection returns before any provider call.
     */
    public static void insertAppList(@NonNull Context context, @Nullable Collection<AppInfo> apps) {
        if (apps == null || apps.isEmpty()) {
            return;
        }
        int size = apps.size();
        try {
            Uri uriAppList = DatabaseContentProvider.a(context, "AppList");
            // The size passed to the Bundle is only a capacity hint. The Bundle ends up with count
            // + 1 keys: "count" plus "0" through "count-1".
            Bundle bundle = new Bundle(size);
            bundle.putInt("count", size);
            int i = 0;
            // Sub-bundle keys follow the collection's iteration order, so entry i is stored under
            // the key String.valueOf(i).
            for (AppInfo app : apps) {
                Bundle appEntryBundle = app.toBundle();
                bundle.putBundle(String.valueOf(i++), appEntryBundle);
            }
            // The whole batch goes to the provider in one call, using the method name
            // "insert_app_list_entry" and the table name as the arg string.
            context.getContentResolver().call(uriAppList, "insert_app_list_entry", "AppList", bundle);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
        }
    }

    public static void insertActivityLogEntry(@NonNull Context context, @Nullable AppActivityLogEntry activityLog) {
        // With a null activityLog, the singleton list still holds one element, so the size check
        // below passes. logEntry.toBundle() then throws inside the try; the error is logged and
        // nothing is written.
        Collection<AppActivityLogEntry> activityLogs = Collections.singletonList(activityLog);
        if (activityLogs == null || activityLogs.isEmpty()) {
            return;
        }

        int size = activityLogs.size();
        try {
            Uri uriAppActivityLog = DatabaseContentProvider.a(context, "AppActivityLog");
            Bundle bundle = new Bundle(size);
            bundle.putInt("count", size);
            int i = 0;
            for (AppActivityLogEntry logEntry : activityLogs) {
                Bundle logEntryBundle = logEntry.toBundle();
                bundle.putBundle(String.valueOf(i++), logEntryBundle);
            }
            context.getContentResolver().call(uriAppActivityLog, "insert_app_activity_log_entry", "AppActivityLog", bundle);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
        }
    }

    /**
     * Returns -1 if {@code packageName} is null, the query fails or yields no row, else the (possibly 0) sum.
     **/
    public static long getSumSecondsUpToLevel(@NonNull Context context, @Nullable String packageName, int levelUpperBound) {
        if (packageName == null) {
            return -1;
        }
        Cursor cursor = null;
        try {
            // The upper bound is inclusive. With seconds 60, 120 and 300 for levels 1 to 3,
            // levelUpperBound 2 returns 180.
            String selection = "package_name = ? AND level <= " + levelUpperBound;
            cursor = context.getContentResolver().query(DatabaseContentProvider.a(context, "RewardLevel"), new String[]{"SUM(seconds)"}, selection, new String[]{packageName}, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Logger.error("Pokemon", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached after a null cursor, a result with no row, or a caught exception. Each of these
        // gives -1.
        return -1;
    }

    @NonNull
    public static Map<String, AppInfo> getAllAppList(@NonNull Context context) {
        Cursor cursor = null;
        try {
            // Passing null for the projection, selection and sort order returns every AppList
            // column and row, in whatever order the provider gives.
            cursor = context.getContentResolver().query(DatabaseContentProvider.a(context, "AppList"), null, null, null, null);
            return readAppList(cursor);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
            return Collections.emptyMap();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @NonNull
    public static Map<String, AppInfo> readAppList(@Nullable Cursor cursor) {
        if (cursor == null) {
            return Collections.emptyMap();
        }
        // Rows are keyed by package_name. If two rows share a package, the later row replaces the
        // earlier one.
        Map<String, AppInfo> appInfos = new HashMap<>();
        int idxPackageName = cursor.getColumnIndexOrThrow("package_name");
        int idxInstalledAt = cursor.getColumnIndexOrThrow("installed_at");
        int idxFlags = cursor.getColumnIndexOrThrow("flags");
        int idxSecondsSum = cursor.getColumnIndexOrThrow("seconds_sum");
        while (cursor.moveToNext()) {
            AppInfo appInfo = new AppInfo();
            appInfo.setPackageName(cursor.getString(idxPackageName));
            appInfo.setInstalledAt(cursor.getLong(idxInstalledAt));
            appInfo.setFlags(cursor.getInt(idxFlags));
            appInfo.setSecondsSum(cursor.getLong(idxSecondsSum));

            appInfos.put(cursor.getString(idxPackageName), appInfo);
        }
        return appInfos;
    }

    /**
     * Returns partner apps not yet installed that carry a non-empty click_uuid. The result is the
     * values() view of the map that readPartnerApps builds.
     */
    @NonNull
    public static Collection<PartnerApp> getPendingClickedPartnerApps(@NonNull Context context) {
        Cursor cursor = null;
        try {
            String selection = "installed = 0 AND click_uuid IS NOT NULL AND click_uuid != ?";
            String[] selectionArgs = new String[]{""};
            cursor = context.getContentResolver().query(DatabaseContentProvider.a(context, "PartnerApp"), null, selection, selectionArgs, null);
            return readPartnerApps(cursor).values();
        } catch (Exception e) {
            Logger.error("Pokemon", e);
            // On failure the result is an immutable empty list. On success it is a map's value
            // view, which does not support adding elements.
            return Collections.emptyList();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @NonNull
    public static Map<String, PartnerApp> getAllPartnerApps(@NonNull Context context) {
        Cursor cursor = null;
        try {
            // Passing null for the projection, selection and arguments loads every PartnerApp row,
            // keyed by package name.
            cursor = context.getContentResolver().query(DatabaseContentProvider.a(context, "PartnerApp"), null, null, null, null);
            return readPartnerApps(cursor);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
            return Collections.emptyMap();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unlike most methods here, failures are reported as "Device-Database" log events that carry
     * the packageName, rather than through Logger.
     */
    @Nullable
    public static PartnerApp getPartnerAppByPackage(@NonNull Context context, @Nullable String packageName) {
        if (packageName == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // A null resolver is reported and treated as "not found" instead of causing a
            // NullPointerException in query.
            if (contentResolver == null) {
                new LogEventBuilder("Device-Database", null)
                        .withMessage("Content resolver is not available")
                        .withString("packageName", packageName).send();
                return null;
            }
            cursor = contentResolver.query(
                    DatabaseContentProvider.a(context, "PartnerApp"),
                    null,
                    "package_name = ?",
                    new String[]{packageName}, null
            );

            Map<String, PartnerApp> partnerApps = readPartnerApps(cursor);
            // The map is keyed by package_name and filtered on one package, so it has at most one
            // entry. The loop returns that entry, or falls through when the map is empty.
            for (PartnerApp app : partnerApps.values()) {
                return app;
            }
        } catch (Exception e) {
            new LogEventBuilder("Device-Database", null)
                    .withMessage("Unable to retrieve partnerApp")
                    .withString("packageName", packageName)
                    .withThrowable(e)
                    .send();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when no row matched the package.
        return null;
    }

    @Nullable
    public static PartnerApp getUnrewardedPartnerApp(@NonNull Context context, @Nullable String packageName) {
        if (packageName == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // An unrewarded app is one that is installed (installed = 1) and has
            // post_install_reward_coins equal to 0. Null is returned when there is no such row or
            // the query fails.
            String selection = "package_name = ? AND installed = 1 AND post_install_reward_coins = 0";
            cursor = context.getContentResolver().query(DatabaseContentProvider.a(context, "PartnerApp"), null, selection, new String[]{packageName}, null);
            Map<String, PartnerApp> partnerApps = readPartnerApps(cursor);
            for (PartnerApp app : partnerApps.values()) {
                return app;
            }
        } catch (Exception e) {
            Logger.error("Pokemon", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Deletes levels strictly above levelThreshold for one package. For example, threshold 3
     * removes levels 4 and up and keeps 1 to 3. The threshold is concatenated into the where
     * clause; the package is bound.
     */
    public static void deleteRewardLevelsAbove(@NonNull Context context, @Nullable String packageName, int levelThreshold) {
        if (packageName == null) {
            return;
        }
        try {
            String whereClause = "package_name = ? AND level > " + levelThreshold;
            String[] whereArgs = new String[]{packageName};
            context.getContentResolver().delete(DatabaseContentProvider.a(context, "RewardLevel"), whereClause, whereArgs);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
        }
    }

    /**
     * A null partnerApp is still wrapped in a one-element list. It then fails in toBundle inside
     * insertPartnerApps, and the error is only logged.
     */
    public static void insertPartnerApp(@NonNull Context context, @Nullable PartnerApp partnerApp) {
        insertPartnerApps(context, Collections.singletonList(partnerApp));
    }

    public static void insertPartnerApps(@NonNull Context context, @Nullable Collection<PartnerApp> partnerApps) {
        if (partnerApps == null || partnerApps.isEmpty()) {
            return;
        }

        int size = partnerApps.size();
        try {
            Uri uriPartnerApp = DatabaseContentProvider.a(context, "PartnerApp");
            Bundle bundle = new Bundle(size);
            bundle.putInt("count", size);
            int i = 0;
            for (PartnerApp partnerApp : partnerApps) {

                // A missing app name only triggers a warning with a stack trace; the app is still
                // inserted.
                if (partnerApp.getAppName() == null) {
                    Logger.warn("Playtime", "Partner App name is null. This is used in user notification.",
                            new Exception("Partner App name is null"));
                }

                Bundle partnerAppBundle = partnerApp.toBundle();
                bundle.putBundle(String.valueOf(i++), partnerAppBundle);
            }

            // All partner apps go in one call, "insert_partner_app", using the same count and
            // indexed-bundle layout as the other inserts.
            context.getContentResolver().call(uriPartnerApp, "insert_partner_app", "PartnerApp", bundle);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
        }
    }

    /**
     * Each icon becomes a two-key sub-bundle holding package_name and image_data. A null byte
     * array is stored as it is.
     */
    public static void insertPartnerAppIcons(@NonNull Context context, @Nullable Map<String, byte[]> partnerAppIcons) {
        if (partnerAppIcons == null || partnerAppIcons.isEmpty()) {
            return;
        }
        try {
            Uri uriPartnerAppIcon = DatabaseContentProvider.a(context, "PartnerAppIcon");
            Bundle bundle = new Bundle(partnerAppIcons.size());
            bundle.putInt("count", partnerAppIcons.size());
            int i = 0;
            for (Map.Entry<String, byte[]> entry : partnerAppIcons.entrySet()) {
                Bundle iconBundle = new Bundle(2);
                iconBundle.putString("package_name", entry.getKey());
                iconBundle.putByteArray("image_data", entry.getValue());
                bundle.putBundle(String.valueOf(i++), iconBundle);
            }

            context.getContentResolver().call(uriPartnerAppIcon, "insert_partner_app_icon", "PartnerAppIcon", bundle);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
        }
    }

    /**
     * Uses the same batch layout as the other inserts. A null or empty collection skips the
     * provider call.
     */
    public static void insertRewardLevels(@NonNull Context context, @Nullable Collection<RewardLevelEntry> rewardLevels) {
        if (rewardLevels == null || rewardLevels.isEmpty()) {
            return;
        }

        int size = rewardLevels.size();
        try {
            Uri uriRewardLevel = DatabaseContentProvider.a(context, "RewardLevel");
            Bundle bundle = new Bundle(size);
            bundle.putInt("count", size);
            int i = 0;
            for (RewardLevelEntry rewardLevel : rewardLevels) {
                Bundle rewardLevelBundle = rewardLevel.toBundle();
                bundle.putBundle(String.valueOf(i++), rewardLevelBundle);
            }

            context.getContentResolver().call(uriRewardLevel, "insert_reward_level", "RewardLevel", bundle);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
        }
    }

    @NonNull
    public static List<RewardLevelEntry> readRewardLevels(@Nullable Cursor cursor) {
        if (cursor == null) {
            return Collections.emptyList();
        }
        List<RewardLevelEntry> rewardLevelEntries = new ArrayList<>();
        // All five columns must be present or getColumnIndexOrThrow throws. The queries above that
        // select rlo.* supply them.
        int idxLevel = cursor.getColumnIndexOrThrow("level");
        int idxPackageName = cursor.getColumnIndexOrThrow("package_name");
        int idxSeconds = cursor.getColumnIndexOrThrow("seconds");
        int idxValue = cursor.getColumnIndexOrThrow("value");
        int idxCurrency = cursor.getColumnIndexOrThrow("currency");
        while (cursor.moveToNext()) {
            RewardLevelEntry rewardLevel = new RewardLevelEntry();
            rewardLevel.setLevel(cursor.getInt(idxLevel));
            rewardLevel.setPackageName(cursor.getString(idxPackageName));
            rewardLevel.setSeconds(cursor.getLong(idxSeconds));
            rewardLevel.setValue(cursor.getLong(idxValue));
            rewardLevel.setCurrency(cursor.getString(idxCurrency));
            rewardLevelEntries.add(rewardLevel);
        }
        return rewardLevelEntries;
    }

    @Nullable
    public static AppActivityLogEntry getLatestActivityLog(@NonNull Context context) {
        Cursor cursor = null;
        try {
            // Sorting by start descending with LIMIT 1 keeps only the row with the latest start,
            // across all packages.
            cursor = context.getContentResolver().query(DatabaseContentProvider.a(context, "AppActivityLog"), null, null, null, "start DESC LIMIT 1");
            // With at most one row, last() is that row.
            SortedSet<AppActivityLogEntry> activityLogEntries = readActivityLogs(cursor);
            if (activityLogEntries.isEmpty()) {
                return null;
            }
            return activityLogEntries.last();
        } catch (Exception e) {
            Logger.error("Pokemon", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @NonNull
    public static Map<String, PartnerApp> getInstalledPartnerApps(@NonNull Context context) {
        Cursor cursor = null;
        try {
            // The filter installed = 1 matches the 1-means-true rule that readPartnerApps uses for
            // the installed flag.
            cursor = context.getContentResolver().query(DatabaseContentProvider.a(context, "PartnerApp"), null, "installed = 1", null, null);
            return readPartnerApps(cursor);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
            return Collections.emptyMap();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @NonNull
    public static Map<String, PartnerApp> getActivePartnerApps(@NonNull Context context) {
        Cursor cursor = null;
        try {
            // An app counts as active only if it is installed and its campaign_type is exactly
            // 'advance' or 'advance_plus'. The string literals are written straight into the
            // selection.
            String selectionString = "installed = 1 AND (" +
                    "campaign_type = 'advance' OR " +
                    "campaign_type = 'advance_plus'" +
                    ")";
            cursor = context.getContentResolver().query(DatabaseContentProvider.a(context, "PartnerApp"), null, selectionString, null, null);
            return readPartnerApps(cursor);
        } catch (Exception e) {
            Logger.error("Pokemon", e);
            return Collections.emptyMap();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @NonNull
    public static Map<String, PartnerApp> readPartnerApps(@Nullable Cursor cursor) {
        if (cursor == null) {
            return Collections.emptyMap();
        }
        // getCount sizes the HashMap up front. The map still uses one key per package, so
        // duplicate packages shrink it.
        Map<String, PartnerApp> partnerApps = new HashMap<>(cursor.getCount());
        int idxPackageName = cursor.getColumnIndexOrThrow("package_name");
        int idxInstallClicked = cursor.getColumnIndexOrThrow("install_clicked");
        int idxInstalled = cursor.getColumnIndexOrThrow("installed");
        int idxClickUuid = cursor.getColumnIndexOrThrow("click_uuid");
        int idxViewUuid = cursor.getColumnIndexOrThrow("view_uuid");
        int idxCreativeSetUuid = cursor.getColumnIndexOrThrow("creative_set_uuid");
        int idxTargetingGroupUuid = cursor.getColumnIndexOrThrow("targeting_group_uuid");
        int idxClickUrl = cursor.getColumnIndexOrThrow("click_url");
        int idxViewUrl = cursor.getColumnIndexOrThrow("view_url");
        int idxCampaignUuid = cursor.getColumnIndexOrThrow("campaign_uuid");
        int idxUsage = cursor.getColumnIndexOrThrow("usage");
        int idxLastRewardTime = cursor.getColumnIndexOrThrow("last_reward_time");
        int idxAppName = cursor.getColumnIndexOrThrow("app_name");
        int idxInstalledAt = cursor.getColumnIndexOrThrow("installed_at");
        int idxPostInstallRewardCoins = cursor.getColumnIndexOrThrow("post_install_reward_coins");
        int idxHideEngagementNotif = cursor.getColumnIndexOrThrow("hide_engagement_notif");
        int idxCampaignType = cursor.getColumnIndexOrThrow("campaign_type");
        while (cursor.moveToNext()) {
            PartnerApp partnerApp = new PartnerApp();
            partnerApp.setPackageName(cursor.getString(idxPackageName));
            partnerApp.setInstallClicked(cursor.getLong(idxInstallClicked));
            partnerApp.setInstalled(cursor.getInt(idxInstalled) == 1);
            partnerApp.setClickUuid(cursor.getString(idxClickUuid));
            partnerApp.setViewUuid(cursor.getString(idxViewUuid));
            partnerApp.setCreativeSetUuid(cursor.getString(idxCreativeSetUuid));
            partnerApp.setTargetingGroupUuid(cursor.getString(idxTargetingGroupUuid));
            partnerApp.setClickUrl(cursor.getString(idxClickUrl));
            partnerApp.setViewUrl(cursor.getString(idxViewUrl));
            partnerApp.setCampaignUuid(cursor.getString(idxCampaignUuid));
            partnerApp.setUsage(cursor.getLong(idxUsage));
            partnerApp.setLastRewardTime(cursor.getLong(idxLastRewardTime));
            partnerApp.setAppName(cursor.getString(idxAppName));

            // A null app name is logged along with the package, but the row is still added to the
            // result.
            if (partnerApp.getAppName() == null) {
                Logger.warn("Playtime", "Partner App name is null (" + partnerApp.getPackageName() + "). This is used in user notification.",
                        new Exception("Partner App name is null"));
            }

            partnerApp.setInstalledAt(cursor.getLong(idxInstalledAt));
            partnerApp.setPostInstallRewardCoins(cursor.getInt(idxPostInstallRewardCoins));
            partnerApp.setHideEngagementNotif(cursor.getInt(idxHideEngagementNotif) == 1);
            // The campaign type string itself is not kept on the object. It only sets the
            // offerwall flag, based on CampaignTypes.areEqual with "offerwall".
            partnerApp.setOfferwall(CampaignTypes.areEqual(cursor.getString(idxCampaignType), "offerwall"));
            // Entries are keyed by package name, so a later row for the same package replaces the
            // earlier one.
            partnerApps.put(partnerApp.getPackageName(), partnerApp);
        }
        return partnerApps;
    }
}

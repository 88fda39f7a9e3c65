/*
 * Serves the library's SQLite tables through the ContentProvider interface, taking the table name
 * from the last path segment of each Uri that a builds. The database file is created from SCHEMA
 * on the first request for a readable or writable handle, not in onCreate. Plain query, insert,
 * update and delete pass straight to SQLiteDatabase. The insert_… call methods instead write
 * batched upserts: each row is inserted, and when its key is already stored, the same columns are
 * written over that row, with KEYS naming the key columns. All methods share the one helper made
 * in onCreate.
 */
package io.adjoe.sdk.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Set;

/**
 * The library's device database: one SQLite database, one Uri per table under this app's authority
 */
public final class DatabaseContentProvider extends ContentProvider {

    /**
     * These statements run in order on a new database only. Each table's primary key matches its
     * entry in KEYS, which call relies on to find the row that an ignored insert collided with.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE AppActivityLog (package_name TEXT, start INTEGER NOT NULL, stop INTEGER NOT NULL,"
                    + " is_partner_app INTEGER NOT NULL DEFAULT 0, is_sending INTEGER NOT NULL DEFAULT 0,"
                    + " transaction_id TEXT, updated_at INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (package_name, start))",
            "CREATE TABLE AppList (package_name TEXT PRIMARY KEY, installed_at INTEGER NOT NULL DEFAULT 0,"
                    + " flags INTEGER NOT NULL DEFAULT 0, seconds_sum INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE PartnerApp (package_name TEXT PRIMARY KEY, install_clicked INTEGER NOT NULL DEFAULT 0,"
                    + " installed INTEGER NOT NULL DEFAULT 0, click_uuid TEXT, view_uuid TEXT, creative_set_uuid TEXT,"
                    + " targeting_group_uuid TEXT, click_url TEXT, view_url TEXT, campaign_uuid TEXT,"
                    + " usage INTEGER NOT NULL DEFAULT 0, last_reward_time INTEGER NOT NULL DEFAULT 0, app_name TEXT,"
                    + " installed_at INTEGER NOT NULL DEFAULT 0, post_install_reward_coins INTEGER NOT NULL DEFAULT 0,"
                    + " hide_engagement_notif INTEGER NOT NULL DEFAULT 0, campaign_type TEXT)",
            "CREATE TABLE PartnerAppIcon (package_name TEXT PRIMARY KEY, image_data BLOB)",
            "CREATE TABLE RewardLevel (package_name TEXT NOT NULL, level INTEGER NOT NULL,"
                    + " seconds INTEGER NOT NULL DEFAULT 0, value INTEGER NOT NULL DEFAULT 0, currency TEXT,"
                    + " PRIMARY KEY (package_name, level))"};

    /** The key columns of each table: a row written again with the same key updates the stored one. */
    private static final Map<String, String[]> KEYS = Map.of(
            "AppActivityLog", new String[]{"package_name", "start"},
            "AppList", new String[]{"package_name"},
            "PartnerApp", new String[]{"package_name"},
            "PartnerAppIcon", new String[]{"package_name"},
            "RewardLevel", new String[]{"package_name", "level"});

    /**
     * Only these method names are handled by call; any other name goes to the ContentProvider
     * default.
     */
    private static final Set<String> INSERT_METHODS = Set.of("insert_app_list_entry", "insert_app_activity_log_entry",
            "insert_partner_app", "insert_partner_app_icon", "insert_reward_level");

    /**
     * Set in onCreate, which the platform runs before any other provider method, so the other
     * methods use it without a null check.
     */
    private SQLiteOpenHelper helper;

    /**
     * The Uri of a table, which may carry an alias ("RewardLevel rlo")
     */
    public static Uri a(Context context, String table) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".database")
                .appendPath(table).build();
    }

    @Override
    public boolean onCreate() {
        // The database is version 1 with no upgrade steps. The file opens lazily, so the helper's
        // onCreate runs SCHEMA on the first database access rather than here.
        helper = new SQLiteOpenHelper(getContext(), "playtime.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The decoded last segment is used as the table, so an alias in it becomes part of the
        // FROM clause. No grouping or having is applied.
        return helper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        long rowId = helper.getWritableDatabase().insert(uri.getLastPathSegment(), null, values);
        // A failed insert returns -1 and so gives a null Uri. Otherwise the row id is appended, so
        // row 5 of AppList gives …/AppList/5.
        return rowId == -1 ? null : uri.buildUpon().appendPath(String.valueOf(rowId)).build();
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return helper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return helper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }

    /**
     * Writes the rows of an insert_… call in one transaction. extras holds "count" and a bundle per
     * row under "0", "1", …; a row's columns left out of its bundle keep their stored values.
     */
    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String table, @Nullable Bundle extras) {
        if (!INSERT_METHODS.contains(method)) {
            return super.call(method, table, extras);
        }
        // The second argument of call carries the table name. Its key columns build the where
        // clause: package_name and start give "package_name = ? AND start = ?", and a single key
        // gives "package_name = ?".
        String[] keys = KEYS.get(table);
        String where = String.join(" = ? AND ", keys) + " = ?";
        SQLiteDatabase db = helper.getWritableDatabase();
        // All rows of one call commit together. An exception on any row skips
        // setTransactionSuccessful, so endTransaction rolls every row back.
        db.beginTransaction();
        try {
            // A missing count reads as 0, so no rows are written.
            for (int i = 0; i < extras.getInt("count"); i++) {
                ContentValues values = toValues(extras.getBundle(String.valueOf(i)));
                // With CONFLICT_IGNORE, a row whose key is already stored is not inserted and -1
                // comes back. The stored row is then updated with only the columns this bundle
                // holds, and its other columns keep their values.
                if (db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                    String[] keyValues = new String[keys.length];
                    for (int k = 0; k < keys.length; k++) {
                        // Key values are bound as strings from the row itself, so each bundle must
                        // carry every key column of its table.
                        keyValues[k] = values.getAsString(keys[k]);
                    }
                    db.update(table, values, where, keyValues);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return null;
    }

    /**
     * Converts one row bundle. Byte arrays stay blobs, and any Number is stored as its long value,
     * so 2.7 becomes 2. Null stays NULL, and anything else is stored as its toString text.
     */
    private static ContentValues toValues(Bundle row) {
        ContentValues values = new ContentValues();
        for (String column : row.keySet()) {
            Object value = row.get(column);
            if (value instanceof byte[]) {
                values.put(column, (byte[]) value);
            } else if (value instanceof Number) {
                values.put(column, ((Number) value).longValue());
            } else {
                values.put(column, value == null ? null : value.toString());
            }
        }
        return values;
    }
}

/*
 * Exposes the game's SQLite tables to other components through content URIs, mapping each URI to a
 * table and, for single-row paths, to one row id. Each operation resolves the table with
 * getTableName, narrows item URIs to an _id clause, and runs against the database held in a static
 * field that onCreate fills. After a write that changed rows, it notifies observers of the request
 * URI. Database calls go through an instrumentation wrapper when the holder is an SQLiteDatabase
 * and straight to the holder otherwise. Queries register their cursor on the request URI so those
 * notifications reach it.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

/**
 * Every public operation first calls getTableName, so a URI outside the registered patterns throws
 * IllegalArgumentException before any database work.
 */
public class GameContentProvider extends ContentProvider {

    private final static String TAG = GameContentProvider.class.getSimpleName();

    /**
     * Shared by all instances and set only in onCreate; each operation dereferences it, so none
     * may run before onCreate.
     */
    private static GameDatabaseHelper database;

    private static final UriMatcher uriMatcher;

    static {

        // NO_MATCH makes match return -1 for unregistered URIs. getTableName rejects these, and
        // the item helpers treat them as non-item paths because -1 / 100 is 0.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        /**
         * Paths for table lists, single items and update notifications.
         */
        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getBasePath("achievements"), 100);
        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getItemBasePath("achievements"), 200);

        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getBasePath("categories"), 101);
        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getItemBasePath("categories"), 201);

        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getBasePath("game_info"), 102);
        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getItemBasePath("game_info"), 202);

        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getBasePath("rule_actions"), 103);
        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getItemBasePath("rule_actions"), 203);

        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getBasePath("player_progress"), 104);
        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getItemBasePath("player_progress"), 204);
        // Update paths live under game/update/ rather than game/<table>/, so they are separate
        // URIs for the same table; only player_progress and player have one.
        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getUpdateBasePath("player_progress"), 304);

        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getBasePath("player"), 105);
        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getItemBasePath("player"), 205);
        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getUpdateBasePath("player"), 305);

        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getBasePath("player_actions"), 106);
        uriMatcher.addURI("com.pelnenix.appG9GJghcXhs.game.provider", getItemBasePath("player_actions"), 206);

    }

    private static String getBasePath(String item) {
        return "game/" + item + "/";
    }

    private static String getItemBasePath(String item) {
        // The # wildcard matches one numeric segment, such as game/categories/12, whose value
        // getItemSelectionArgs later reads as the row id.
        return getBasePath(item) + "#";
    }

    private static String getUpdateBasePath(String item) {
        return "game/update/" + item + "/";
    }

    /**
     * Build the content URI to the base path of the given table.
     *
     * @param item the table name
     * @return a base URI to the table
     */
    public static Uri getUri(String item) {

        // For example, getUri("player") yields the provider's authority followed by game/player/,
        // the same path registered with code 105.
        return Uri.parse("content://com.pelnenix.appG9GJghcXhs.game.provider/" + getBasePath(item));
    }

    public static Uri getUpdateUri(String item) {

        return Uri.parse("content://com.pelnenix.appG9GJghcXhs.game.provider/" + getUpdateBasePath(item));
    }

    @Override
    public boolean onCreate() {
        // Returning true reports successful startup; each call replaces the shared static helper.
        database = new GameDatabaseHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        String table = getTableName(uri);
        selection = getItemSelection(uri, selection);
        selectionArgs = getItemSelectionArgs(uri, selectionArgs);

        // The writable database is used for reads as well.
        SQLiteDatabaseHolder db = database.getWritableDatabase();

        Cursor rawCursor;

        // The holder is cast through Object because its declared type is not SQLiteDatabase. When
        // the runtime object is one, the call goes through the instrumentation wrapper; otherwise
        // the holder's own method runs. The same split recurs in every operation.
        if (!((Object) db instanceof SQLiteDatabase)) {
            rawCursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            rawCursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, table, projection, selection, selectionArgs, null, null, sortOrder);
        }

        if (rawCursor != null) {
            ContentResolver resolver = getContentResolver();
            if (resolver != null) {
                // Binding the cursor to the request URI lets notifyChange calls on that URI from
                // insert, update, delete or bulkInsert reach it; without a context no binding is
                // made.
                rawCursor.setNotificationUri(resolver, uri);
            }
        }

        return rawCursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Only the two update paths report a type; every table and item URI yields null.
        switch (uriMatcher.match(uri)) {
            case 305:
                return "playerUpdateType";
            case 304:
                return "playerProgressUpdateType";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        String table = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();

        long id;

        if (!((Object) db instanceof SQLiteDatabase)) {
            id = db.insert(table, null, values);
        } else {
            id = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db, table, null, values);
        }

        Uri insertedUri = Uri.EMPTY;
        // A negative id means the insert failed, so the caller gets Uri.EMPTY and no notification
        // is sent. On success, for example id 42 into player, the result is the table base URI
        // with 42 appended as a path segment.
        if (id >= 0) {
            insertedUri = ContentUris.withAppendedId(getUri(table), id);
            // Observers of the request URI are notified, not observers of the returned row URI.
            notifyChange(uri);
        }

        return insertedUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        String table = getTableName(uri);
        selection = getItemSelection(uri, selection);
        selectionArgs = getItemSelectionArgs(uri, selectionArgs);

        SQLiteDatabaseHolder db = database.getWritableDatabase();

        int affectedRows = 0;

        // Any exception from the delete is logged and swallowed, leaving affectedRows at 0, so the
        // caller sees 0 and no notification fires.
        try {
            if (!((Object) db instanceof SQLiteDatabase)) {
                affectedRows = db.delete(table, selection, selectionArgs);
            } else {
                affectedRows = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, table, selection, selectionArgs);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
        }


        if (affectedRows > 0) {
            notifyChange(uri);
        }

        return affectedRows;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTableName(uri);
        selection = getItemSelection(uri, selection);
        selectionArgs = getItemSelectionArgs(uri, selectionArgs);

        SQLiteDatabaseHolder db = database.getWritableDatabase();

        int affectedRows;

        // Unlike delete, failures here are not caught and reach the caller.
        if (!((Object) db instanceof SQLiteDatabase)) {
            affectedRows = db.update(table, values, selection, selectionArgs);
        } else {
            affectedRows = SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, table, values, selection, selectionArgs);
        }

        if (affectedRows > 0) {
            notifyChange(uri);
        }

        return affectedRows;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {

        String table = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // All inserts run in one transaction, so the batch is committed together and observers are
        // notified once rather than once per row.
        db.beginTransaction();

        int count = 0;
        try {

            for (ContentValues value : values) {

                long id;

                if (!((Object) db instanceof SQLiteDatabase)) {
                    // insertOrThrow signals failure by throwing. The exception leaves the loop,
                    // skips setTransactionSuccessful and reaches the finally block with the
                    // transaction unmarked.
                    id = db.insertOrThrow(table, null, value);
                } else {
                    id = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, table, null, value);
                }

                // A negative id stops the batch. Rows inserted before it stay in the transaction,
                // which is still marked successful, and count reports only those rows.
                if (id < 0) {
                    break;
                }
                count++;
            }

            if (count >= 0) {
                db.setTransactionSuccessful();
                notifyChange(uri);
            }
        } finally {
            // endTransaction runs on every path, closing the transaction opened above whether or
            // not the loop finished.
            db.endTransaction();
        }

        return count;
    }

    private String getTableName(Uri uri) {

        String tableName;

        // Codes 1xx are table paths, 2xx are single-row paths ending in a numeric id (narrowed to
        // that _id by getItemSelection), and 3xx are update paths. Each group maps to the same
        // table, so an update URI reads and writes the same rows as the table URI. An unmatched URI
        // throws IllegalArgumentException before the database is touched.
        switch (uriMatcher.match(uri)) {
            case 100:
            case 200:
                tableName = "achievements";
                break;
            case 101:
            case 201:
                tableName = "categories";
                break;
            case 102:
            case 202:
                tableName = "game_info";
                break;
            case 103:
            case 203:
                tableName = "rule_actions";
                break;
            case 104:
            case 204:
            case 304:
                tableName = "player_progress";
                break;
            case 105:
            case 205:
            case 305:
                tableName = "player";
                break;
            case 106:
            case 206:
                tableName = "player_actions";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return tableName;
    }

    /**
     * A single-row path (2xx) adds its id as "_id = ?" to the caller's selection.
     */
    private static String getItemSelection(Uri uri, String selection) {
        // For an item URI ending in game/achievements/7 with selection "name = ?" and args ["x"],
        // match returns 200, and 200 / 100 is 2. The selection becomes "(name = ?) AND (_id = ?)",
        // and getItemSelectionArgs turns the args into ["x", "7"]. Table and update URIs pass
        // through unchanged.
        return uriMatcher.match(uri) / 100 == 2 ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] getItemSelectionArgs(Uri uri, String[] selectionArgs) {
        // The added argument is the last path segment, which the # pattern requires to be numeric.
        // Appending it last keeps it aligned with the _id placeholder that getItemSelection adds
        // at the end.
        return uriMatcher.match(uri) / 100 == 2
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    @Nullable
    private ContentResolver getContentResolver() {
        // getContext returns null when the provider is not attached; callers then get null and
        // skip notification or cursor binding.
        if (getContext() == null) {
            return null;
        }
        return getContext().getContentResolver();
    }

    private void notifyChange(@NonNull Uri uri) {
        ContentResolver resolver = getContentResolver();
        if (resolver == null) {
            return;
        }
        try {
            // Passing null excludes no observer from the notification. A
            // ConcurrentModificationException during delivery is dropped, so the write still
            // returns its result.
            resolver.notifyChange(uri, null);
        } catch (ConcurrentModificationException ignored) {
        }
    }

}

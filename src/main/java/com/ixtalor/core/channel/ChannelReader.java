package com.ixtalor.core.channel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixtalor.core.provider.ApplicationWrapper;

import java.io.File;

/**
 * Reads the channel from the option row the SDK stores at register, in xian_tu_option.db. Until
 * that row exists every value is empty; once found it is kept for the life of the process.
 */
public class ChannelReader {
    private static final ChannelReader instance = new ChannelReader();
    private static final Channel EMPTY = new Channel("", "", "", "");
    /**
     * Volatile, so a channel read on one thread is seen by the others; null means no row has been
     * found yet.
     */
    private volatile Channel channel;

    public static ChannelReader with() {
        return instance;
    }

    public Channel getChannel() {
        // When no row is found, channel stays null and the next call reads the file again.
        if (channel == null) channel = read();
        return channel != null ? channel : EMPTY;
    }

    private Channel read() {
        File file = ApplicationWrapper.context().getDatabasePath("xian_tu_option.db");
        // Before register there is no file, and opening read-only would not create one.
        if (!file.exists()) return null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            cursor = db.rawQuery("SELECT promote_id, promote_account, id, game_name FROM \"option\" LIMIT 1", null);
            // Only the first row is read; the column order matches the constructor's parameters.
            return cursor.moveToFirst() ? new Channel(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)) : null;
        } catch (SQLiteException e) {
            // The table is not there yet.
            return null;
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
    }
}

/*
 * Keeps an SQLite FTS4 full-text table of client ids with lower-cased full names and searches it
 * by name prefix. insert can first delete the rows for the given ids and then writes the batch in
 * one transaction. search returns the ids of matching rows, and clear empties the table.
 */
package com.lorletor.waiter.db_tables.fts;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoClient;

import java.util.ArrayList;
import java.util.List;

public class ClientVirtualTable {

    private static final String TAG = "ClientVirtualTable";

    private static final String ID = "id";
    private static final String NAME = "name";

    // table name
    public static final String CLIENT_SEARCH = "client_search";

    /**
     * FTS4 columns carry no constraints, and INSERT OR REPLACE conflicts only on the auto-assigned
     * rowid. Inserting a client again therefore adds a second row unless the old one was deleted
     * first.
     */
    public static final String CREATE_TABLE = "CREATE VIRTUAL TABLE " + CLIENT_SEARCH + " USING FTS4("
            + ID + ", "
            + NAME
            + ")";

    /**
     * The delete runs outside the insert transaction, so if the insert then fails, the deleted
     * rows stay deleted. Insert errors are only printed, and the caller gets no status.
     */
    public static void insert(DatabaseHandler db, List<InfoClient> clients, boolean isClearData) {
        if (isClearData) {
            delete(db, clients);
        }

        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();
        try {
            sqLiteDatabase.beginTransaction();
            SQLiteStatement statement = sqLiteDatabase
                    .compileStatement("INSERT OR REPLACE INTO " + CLIENT_SEARCH +
                            " (" +
                            ID + ", " +
                            NAME +
                            ") VALUES (?, ?)");
            for (int i = 0; i < clients.size(); i++) {
                final InfoClient client = clients.get(i);
                statement.bindString(1, client.id);
                if (TextUtils.isEmpty(client.getFullName())) {
                    // A client with a null or empty full name is still stored, with an empty name
                    // that no search can match.
                    statement.bindString(2, "");
                } else {
                    // Stored lower-cased like the query, as FTS4 folds the case of ASCII letters
                    // only and a Cyrillic name would never match.
                    statement.bindString(2, client.getFullName().toLowerCase());
                }
                statement.execute();

                statement.clearBindings();
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * A null or empty list returns early; otherwise the statement would end in "IN ()", which is a
     * syntax error.
     */
    private static void delete(DatabaseHandler db, List<InfoClient> clientList) {
        if (clientList == null || clientList.isEmpty()) {
            return;
        }

        // Builds a quoted, comma-separated id list: ids a and b give id IN ('a','b').
        // sqlEscapeString quotes each id and doubles any single quote inside it.
        StringBuilder builder = new StringBuilder("(");

        int i = 0;
        for (InfoClient client : clientList) {
            builder.append(DatabaseUtils.sqlEscapeString(client.id));
            if (i < clientList.size() - 1) {
                builder.append(",");
            }
            i++;
        }
        builder.append(")");
        final String where =  ID +
                " IN " +
                builder;
        db.getMyWritableDatabase().delete(CLIENT_SEARCH,
                where,
                null);
    }

    public static List<String> search(DatabaseHandler db, String query) {
        // query must be non-null. Double quotes are removed so that they cannot open an FTS
        // phrase, and a query made only of quotes returns an empty list.
        String cleanQuery = query.replace("\"", "");
        if (TextUtils.isEmpty(cleanQuery)) {
            return new ArrayList<>();
        }
        // The trailing * asks for a prefix match: "Ann" becomes MATCH 'ann*', which matches any
        // name with a word that starts with ann.
        final String sqlRawQuery = "SELECT * FROM " +
            CLIENT_SEARCH +
            " WHERE " +
            NAME +
            " MATCH " +
            DatabaseUtils.sqlEscapeString(cleanQuery.toLowerCase() + "*");
        Cursor cursor = db.getMyWritableDatabase().rawQuery(sqlRawQuery, null);
        List<String> userIdList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                // SELECT * returns the columns in declared order, so index 0 is the id.
                String id = cursor.getString(0);
                userIdList.add(id);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return userIdList;
    }

    public static void clear(DatabaseHandler db) {
        db.getMyWritableDatabase().delete(CLIENT_SEARCH, null, null);
    }

}

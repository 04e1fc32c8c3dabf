/*
 * Maps the ClientCard table of client cards: column names, the CREATE statement, a bulk upsert of
 * synced card records, the sync start date, and reads that turn active, unexpired cards into
 * UICard objects. Expiry is checked in Java rather than in SQL, by comparing the ValidTo text with
 * today's date from UtilDate.getDate. A null ValidTo counts as a card with no end. getSyncDate
 * uses the newest UpdatedAt unless it is ahead of the server time held in SettingTable.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoClientCard;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.utils.UtilDate;

import java.util.ArrayList;

public class ClientCardTable {

    public static final String CLIENT_CARD = "ClientCard";

    public static final String KEY_ID = "Id";
    public static final String KEY_CLIENT_ID = "ClientId";

    public static final String KEY_RESTAURANT_ID = "RestaurantId";
    public static final String KEY_FROM_RESTAURANT_ID = "FromRestaurantId";
    public static final String KEY_CARD_CODE = "CardCode";
    public static final String KEY_CARD_NUMBER = "CardNumber";

    public static final String KEY_DISCOUNT = "Discount";
    public static final String KEY_ACCUMULATION_ACCOUNT = "AccumulationAccount";

    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_UPDATED_AT = "UpdatedAt";

    public static final String KEY_VALID_TO = "ValidTo";

    public static final String KEY_MARKETING_EVENT_ID = "MarketingEventId";

    /**
     * Discount and AccumulationAccount are whole numbers, IsActive holds 0 or 1, and Id is the key
     * for the upsert.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + CLIENT_CARD + "("
            + KEY_ID + " TEXT PRIMARY KEY, "
            + KEY_CLIENT_ID + " TEXT,    "
            + KEY_RESTAURANT_ID + " TEXT,    "
            + KEY_FROM_RESTAURANT_ID + " TEXT,    "
            + KEY_CARD_CODE + " TEXT,    "
            + KEY_CARD_NUMBER + " TEXT,    "
            + KEY_DISCOUNT + " INTEGER, "
            + KEY_ACCUMULATION_ACCOUNT + " INTEGER, "
            + KEY_IS_ACTIVE + " INTEGER, "
            + KEY_UPDATED_AT + " TEXT,    "
            + KEY_VALID_TO + " TEXT,    "
            + KEY_MARKETING_EVENT_ID + " TEXT)"
            + "    ";


    /**
     * Upserts every card in one transaction and returns 1 on commit, or 2 after any exception, in
     * which case endTransaction rolls back the whole batch. Id, ClientId, RestaurantId,
     * FromRestaurantId and UpdatedAt must be non-null, because bindString throws on null.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoClientCard> ds) {
        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();

        String sql = "INSERT OR REPLACE INTO " + CLIENT_CARD
                + "(" + KEY_ID + ", " + KEY_CLIENT_ID + ", " + KEY_RESTAURANT_ID + ", " + KEY_FROM_RESTAURANT_ID
                + ", " + KEY_CARD_CODE + ", " + KEY_CARD_NUMBER
                + ", " + KEY_DISCOUNT + ", " + KEY_ACCUMULATION_ACCOUNT
                + ", " + KEY_IS_ACTIVE + ", " + KEY_UPDATED_AT
                + ", " + KEY_VALID_TO + ", " + KEY_MARKETING_EVENT_ID + ") "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

        try {
            sqLiteDatabase.beginTransaction();

            SQLiteStatement insertStatement = sqLiteDatabase.compileStatement(sql);

            for (int i = 0, length = ds.size(); i < length; i++) {

                InfoClientCard infoClientCard = ds.get(i);

                insertStatement.bindString(1 , infoClientCard.id);
                insertStatement.bindString(2 , infoClientCard.clientId);
                insertStatement.bindString(3 , infoClientCard.restaurantId);
                insertStatement.bindString(4 , infoClientCard.fromRestaurantId);
                // Null and empty card code or number are both stored as NULL. The card code is
                // stored as given, with no encryption.
                if(TextUtils.isEmpty(infoClientCard.cardCode)) {
                    insertStatement.bindNull(5);
                }else {
                    insertStatement.bindString(5 , infoClientCard.cardCode);
                }
                if(TextUtils.isEmpty(infoClientCard.cardNumber)) {
                    insertStatement.bindNull(6);
                }else {
                    insertStatement.bindString(6 , infoClientCard.cardNumber);
                }
                insertStatement.bindLong(7, infoClientCard.discount);
                insertStatement.bindLong(8 , infoClientCard.accumulationAccount);
                insertStatement.bindLong(9 , (infoClientCard.isActive) ? 1 : 0);
                insertStatement.bindString(10 , infoClientCard.updatedAt);

                // A missing ValidTo is stored as NULL, which both readers below treat as a card
                // that never expires.
                if(TextUtils.isEmpty(infoClientCard.validTo)) {
                    insertStatement.bindNull(11);
                }else {
                    insertStatement.bindString(11 , infoClientCard.validTo);
                }

                if(TextUtils.isEmpty(infoClientCard.marketingEventId)) {
                    insertStatement.bindNull(12);
                }else {
                    insertStatement.bindString(12 , infoClientCard.marketingEventId);
                }

                insertStatement.execute();
                insertStatement.clearBindings();
            }

            sqLiteDatabase.setTransactionSuccessful();

            return 1;

        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Returns the newest UpdatedAt, or the oldest when the newest sorts after the server time. An
     * empty table gives null.
     */
    public static String getSyncDate(DatabaseHandler db) {

        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();

        String serverDateTime = SettingTable.getServerDateTime(db);
        String dateUpdatedAt = null;
        Cursor cursor = sqLiteDatabase.query(CLIENT_CARD, new String[]{ClientCardTable.KEY_UPDATED_AT}, null, null, null, null, ClientCardTable.KEY_UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst()) {
            dateUpdatedAt = cursor.getString(0);
            cursor.close();
        }

        // newest local date is ahead of the server time: fall back to the oldest one
        if (dateUpdatedAt != null && serverDateTime != null && ((dateUpdatedAt.compareTo(serverDateTime)) > 0)) {


            cursor = sqLiteDatabase.query(CLIENT_CARD, new String[]{ClientCardTable.KEY_UPDATED_AT}, null, null, null, null, ClientCardTable.KEY_UPDATED_AT + " ASC", "1");
            if (cursor.moveToFirst()) {
                dateUpdatedAt = cursor.getString(0);
                cursor.close();
            }


        }

        return dateUpdatedAt;
    }

    /**
     * Builds the client's active cards, each with the client's full name and the restaurant title.
     * The inner joins drop cards whose client or restaurant row is missing. Expired cards are read
     * but not added to the list.
     */
    public static ArrayList<UICard> getUIClientCards(DatabaseHandler db, String clientId) {
        ArrayList<UICard> ds = new ArrayList<>();

        String dateToday = UtilDate.getDate();
        String fullName;
        // One builder is reused for every row and emptied with setLength(0) before each name.
        StringBuilder strBuilder = new StringBuilder();


        String sql = "SELECT cc.Id, cc.ClientId, cc.CardCode, cc.CardNumber, cc.Discount, cc.AccumulationAccount, cc.ValidTo, cc.RestaurantId, c.FirstName, c.LastName, c.Patronymic, r.Title "
                + "FROM " + CLIENT_CARD + " cc "
                + "JOIN Client c ON c.Id = cc.ClientId "
                + "JOIN Restaurant r ON r.Id = cc.RestaurantId "
                + "WHERE cc.IsActive = 1 AND cc.ClientId = ?";

        Cursor cursor = db.getMyWritableDatabase().rawQuery(sql, new String[]{clientId});
        if (cursor.moveToFirst()) {
            do {
                UICard card = new UICard();

                card.id = cursor.getString(0);
                card.clientId = cursor.getString(1);
                card.cardCode = cursor.getString(2);
                card.cardNumber = cursor.getString(3);
                card.discount = cursor.getInt(4);
                card.accumulationAccount = cursor.getInt(5);
                card.validTo = cursor.getString(6);
                card.restaurantId = cursor.getString(7);

                // Column 11 is r.Title, while columns 8 to 10 hold the client's name parts.
                card.restaurantTitle = cursor.getString(11);

                //fullName
                String fName = cursor.getString(8);
                String lName = cursor.getString(9);
                String patro = cursor.getString(10);
                strBuilder.setLength(0);
                // Order is last name, first name, patronymic, with one space between parts that
                // are present, and trim removes the edges. For example, last "L", first "F",
                // patronymic null gives "L F"; last null, first "F", patronymic "P" gives "F P".
                strBuilder.append((lName == null) ? "" : lName + " ").append(fName)
                        .append((patro == null) ? "" : " " + patro);
                fullName = strBuilder.toString().trim();
                card.clientFullName = fullName;

                // Dates are compared as text, so ValidTo and today's string must share one format.
                // A card whose ValidTo equals today is still kept.
                if (card.validTo == null || card.validTo.compareToIgnoreCase(dateToday) >= 0) { //today <= ValidTo
                    ds.add(card);
                }
                // Runs after the card is added, but the list holds this same object, so the
                // default title still appears in the returned list.
                if(card.restaurantTitle == null) {
                    card.restaurantTitle = "Restaurant";
                }

            } while (cursor.moveToNext());
            cursor.close();
        }

        return ds;
    }


    /**
     * Returns one card by Id, or null when it is missing, inactive, or its ValidTo sorts before
     * today. The client name and restaurant title stay unset, since no joins are made.
     */
    public static UICard getClientCard(DatabaseHandler db, String id) {
        String dateToday = UtilDate.getDate();
        UICard card = null;

        String sql = "SELECT cc.Id, cc.ClientId, cc.CardCode, cc.CardNumber, cc.Discount, cc.AccumulationAccount, cc.ValidTo, cc.RestaurantId  "
                + "FROM " + CLIENT_CARD + " cc "
                + "WHERE cc.IsActive = 1 AND cc.Id = ?";

        Cursor cursor = db.getMyWritableDatabase().rawQuery(sql, new String[]{id});
        if (cursor.moveToFirst()) {

            card = new UICard();

            card.id = cursor.getString(0);
            card.clientId = cursor.getString(1);
            card.cardCode = cursor.getString(2);
            card.cardNumber = cursor.getString(3);
            card.discount = cursor.getInt(4);
            card.accumulationAccount = cursor.getInt(5);
            card.validTo = cursor.getString(6);
            card.restaurantId = cursor.getString(7);

            if (card.validTo != null && card.validTo.compareToIgnoreCase(dateToday) < 0) { //today > ValidTo
                card = null;
            }

            cursor.close();
        }

        return card;
    }

}

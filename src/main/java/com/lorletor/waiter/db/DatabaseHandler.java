/*
 * Defines and opens the app's local SQLite database as a single shared helper. The database holds
 * bills, users and permissions, clients, courses and menu categories, halls and tables, marketing
 * data, and a full-text client search index. getInstance hands out one helper, and
 * getMyWritableDatabase caches the open handle in a static field that close releases. Opening the
 * handle makes the Android framework run onCreate on a fresh database, or onUpgrade when the
 * stored version is older than DATABASE_VERSION. onUpgrade drops every table and then calls
 * onCreate, so any version change wipes all local data. clearTable empties one table through the
 * cached handle.
 */
package com.lorletor.waiter.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The schema lives in the two callbacks SQLiteOpenHelper runs on first open, and reads and writes
 * go through the cached writable handle. The database file is named "Restaurant", which also
 * happens to be a table name; the two do not clash because one is a file and the other a table
 * inside it.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Database Version
     */
    private static final int DATABASE_VERSION = 16;
    /**
     * Database Name
     */
    private static final String DB_NAME = "Restaurant";
    /**
     * Database TAG
     */
    private static final String TAG = "DB_LOG";
    /**
     * The single helper, created on the first getInstance call and reused after that; nothing in
     * this class sets it back to null, so it lives as long as the process.
     */
    private static DatabaseHandler mInstance;
    /**
     * The Context passed to whichever getInstance call built the helper; contexts passed in later
     * calls are ignored, and getMyContext returns this one.
     */
    private final Context myContext;
    /**
     * A static cache of the open writable database shared by every caller; close nulls it so that
     * the next getMyWritableDatabase call opens a fresh handle.
     */
    private static SQLiteDatabase myWritableDb;

    /**
     * All Tables
     */
    private static final String TABLE_BILL = "Bill";
    /**
     * Each name below is used twice, once in onCreate and once in onUpgrade; a new table needs
     * both a CREATE in onCreate and a DROP in onUpgrade, plus a higher DATABASE_VERSION so that
     * installed databases run the upgrade.
     */
    private static final String TABLE_BILL_TABLE = "BillTable";
    private static final String TABLE_BILL_COURSE = "BillCourse";
    private static final String TABLE_BILL_COURSE_MODIFIER = "BillCourseModifier";
    private static final String TABLE_COURSE_POPULAR = "PopularCourse";
    private static final String TABLE_USER = "User";
    private static final String TABLE_PERMISSION_DEFAULT = "PermissionDefault";
    private static final String TABLE_PERMISSION = "Permission";
    private static final String TABLE_USER_PERMISSION = "UserPermission";
    private static final String TABLE_POSITION = "Position";
    private static final String TABLE_SETTING = "Setting";
    private static final String TABLE_CLIENT_CARD = "ClientCard";
    private static final String TABLE_CLIENT_DEPOSIT = "ClientDeposit";
    private static final String TABLE_CLIENT_RESTAURANT_CODE = "ClientRestaurantCode";
    private static final String TABLE_CLIENT = "Client";
    private static final String TABLE_CLIENT_RESTAURANT = "ClientRestaurant";
    private static final String TABLE_COURSE_CATEGORY_CATEGORY = "CourseCategoryCategory";
    private static final String TABLE_COURSE_CATEGORY = "CourseCategory";
    private static final String TABLE_COURSE_COUNT = "CourseCount";
    private static final String TABLE_COURSE = "Course";
    private static final String TABLE_DEPARTMENT = "Department";
    private static final String TABLE_STOCK = "Stock";
    private static final String TABLE_HALL_PLAN = "HallPlan";
    private static final String TABLE_HALL = "Hall";
    private static final String TABLE_MARKETING_BONUS = "MarketingBonus";
    private static final String TABLE_MARKETING_EVENT = "MarketingEvent";
    private static final String TABLE_MARKETING_TEMP = "MarketingTemp";
    private static final String TABLE_MODIFIER = "Modifier";
    private static final String TABLE_TABLE_STATE = "TableState";
    // "Table" is an SQL keyword, so the name is quoted
    private static final String TABLE_TABLES = "'Table'";
    private static final String TABLE_USER_DEPARTMENT = "UserDepartment";
    private static final String TABLE_TABLE_RESERVED = "TableReserved";
    private static final String TABLE_RESTAURANT = "Restaurant";
    /**
     * Names the FTS4 virtual table that onCreate builds for client search; unlike the others it is
     * lower-case and has no primary key.
     */
    private static final String TABLE_SEARCH_CLIENT = "client_search";

    /**
     * Builds the helper lazily on the first call and returns the same object after that, so every
     * caller shares one schema and one cached database handle. For example, if an Activity calls
     * first and a Service calls later, both get the helper built with the Activity's Context.
     */
    public static DatabaseHandler getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new DatabaseHandler(ctx);
        }
        return mInstance;
    }

    /**
     * Private so that getInstance is the only way to get a helper. The super call only records the
     * name, the version (16) and a null cursor factory, which means the default cursors; the file
     * is not opened or created until a writable database is first requested.
     */
    private DatabaseHandler(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        this.myContext = context;
        Log.d(TAG, "initialising db...");
    }

    /**
     * Returns the cached handle and opens a new one only when there is none yet or the previous
     * one was closed. The first open runs the version check: a missing file (version 0) leads to
     * onCreate alone, while a stored version 15 against 16 leads to onUpgrade(db, 15, 16), which
     * drops all tables and rebuilds them. Any of these steps can take some time, because it
     * happens inside this call.
     */
    public SQLiteDatabase getMyWritableDatabase() {

        // isOpen covers the case where the handle was closed directly instead of through close(),
        // so a stale closed object is never handed out.
        if (myWritableDb == null || !myWritableDb.isOpen()) {
            myWritableDb = getWritableDatabase();
        }

        return myWritableDb;
    }

    /**
     * Overrides the helper's close so that the static cache is released together with the helper's
     * own handle. Setting the field to null is what makes the next getMyWritableDatabase call
     * reopen the database instead of returning a closed object. The method is synchronized, like
     * the base method, so two closes on the helper do not interleave.
     */
    @Override
    public synchronized void close(){
        super.close();
        if (myWritableDb != null) {
            myWritableDb.close();
            myWritableDb = null;
        }
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        //region Bill
        final String CREATE_BILL_TABLE = "CREATE TABLE " + TABLE_BILL + "(" +
                "Id TEXT PRIMARY KEY, " +
                "Number TEXT, " +
                "   WaiterId TEXT, " +
                "   TableId TEXT, " +
                "   CoursesAmount REAL, " +
                "   Entry REAL, " +
                "   Service INTEGER, " +
                "Discount INTEGER, " +
                "PeopleCount INTEGER, " +
                "IsActive INTEGER, " +
                "Amount REAL, " +
                "   WorkDate TEXT, " +
                "   TerminalId TEXT, " +
                "   OpenDate TEXT, " +
                "   CloseDate TEXT, " +
                "   BillType INTEGER, " +
                "DiscountSum REAL, " +
                "   CardCode TEXT, " +
                "   DiscountAmount REAL, " +
                "   ServiceAmount REAL, " +
                "   IsOnline INTEGER, " +
                "ClientId TEXT, " +
                "   ClientCardId TEXT, " +
                "   AccumulationAccount INTEGER, " +
                "Deposit REAL, " +
                "   Description TEXT, " +
                "   PayDescription TEXT, " +
                "   TableDeposit REAL, " +
                "   Tax INTEGER, " +
                "IsAccumulation INTEGER, " +
                "Color REAL, " +
                "   Information TEXT, " +
                "   UpdatedAt TEXT, " +
                "   TaxSum REAL, " +
                "   AccumulationSum REAL, " +
                "   NotifierId TEXT, " +
                "   DeliveryAmount REAL, " +
                "   IsDeliveryInCash INTEGER, " +
                "AdvancedText TEXT, " +
                "   GuestHostessId TEXT, " +
                "   TableReserveId TEXT" +
                ")    ";
        // Creates the bill header table. Like every table here except PopularCourse and the search
        // index, it is keyed by a text Id supplied by the app. Links such as WaiterId, TableId and
        // ClientId are plain TEXT columns with no REFERENCES clause, so SQLite does not enforce
        // them. That is also why the order of these CREATE and DROP statements does not matter.
        // Flags such as IsActive are stored as INTEGER 0/1 because SQLite has no boolean type, and
        // dates are stored as TEXT.
        db.execSQL(CREATE_BILL_TABLE);

        final String CREATE_BILL_TABLE_TABLE = "CREATE TABLE " + TABLE_BILL_TABLE + "(" +
                "Id TEXT PRIMARY KEY, " +
                "BillId TEXT, " +
                "   TableId TEXT, " +
                "   TimePrice REAL, " +
                "   TimeMinimum INTEGER, " +
                "TimeStart TEXT, " +
                "   TimeEnd TEXT, " +
                "   TimeAmount REAL, " +
                "   Amount REAL, " +
                "   DateTime TEXT, " +
                "   IsActive INTEGER, " +
                "UpdatedAt TEXT, " +
                "   IsTimeDiscount INTEGER, " +
                "IsTimeService INTEGER" +
                ") ";
        // Creates the table linking a bill to the tables it occupies; its time-charge columns
        // (price, minimum, start, end, amount) have the same names as the columns on 'Table'.
        db.execSQL(CREATE_BILL_TABLE_TABLE);

        final String CREATE_BILL_COURSE_TABLE = "CREATE TABLE " + TABLE_BILL_COURSE + "(" +
                "Id TEXT PRIMARY KEY, " +
                "BillId TEXT, " +
                "   CourseId TEXT, " +
                "   CourseCount REAL, " +
                "   CoursePrice REAL, " +
                "   DepartmentId TEXT, " +
                "   IsActive INTEGER, " +
                "TimeAdd TEXT, " +
                "   IsException INTEGER, " +
                "Tax INTEGER, " +
                "CourseAmount REAL, " +
                "   UpdatedAt TEXT, " +
                "   CourseSale REAL, " +
                "   Discount INTEGER, " +
                "MarketingEventId TEXT, " +
                "   ResignMinCount REAL" +
                ")    ";
        // Creates the bill line items; CourseCount is REAL, so a line can hold a fractional
        // quantity such as 0.5 of a course.
        db.execSQL(CREATE_BILL_COURSE_TABLE);

        final String CREATE_BILL_COURSE_MODIFIER_TABLE = "CREATE TABLE " + TABLE_BILL_COURSE_MODIFIER + "(" +
                "Id TEXT PRIMARY KEY, " +
                "ModifierId TEXT, " +
                "   IsActive TEXT, " +
                "   BillCourseId TEXT, " +
                "   UpdatedAt TEXT" +
                ")    ";
        // Creates the modifiers attached to a bill line, joined to BillCourse only through
        // BillCourseId.
        db.execSQL(CREATE_BILL_COURSE_MODIFIER_TABLE);

        final String CREATE_COURSE_POPULAR_TABLE = "CREATE TABLE " + TABLE_COURSE_POPULAR + "(" +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "CourseId TEXT, " +
                "   Position INTEGER, " +
                "UpdatedAt TEXT" +
                ")    ";
        // PopularCourse is the only table with an integer key that SQLite assigns itself. With
        // AUTOINCREMENT the ids of deleted rows are never handed out again, and SQLite keeps the
        // counter in its sqlite_sequence table. Inserts therefore leave Id out and let SQLite fill
        // it in.
        db.execSQL(CREATE_COURSE_POPULAR_TABLE);
//endregion

        //region User
        final String CREATE_USER_TABLE = "CREATE TABLE " + TABLE_USER + "(" +
                "Id TEXT PRIMARY KEY, " +
                "FirstName TEXT, " +
                "   LastName TEXT, " +
                "   Patronymic TEXT, " +
                "   IsActive INTEGER, " +
                "DeleteDate TEXT, " +
                "   DeleteReason TEXT, " +
                "   PositionId TEXT, " +
                "   CardCode TEXT, " +
                "   Password TEXT, " +
                "   DeviceToken TEXT, " +
                "   DeviceType TEXT, " +
                "   UpdatedAt TEXT, " +
                "   UserType INTEGER, " +
                "IsConvert INTEGER" +
                ") ";
        // Creates the staff user table; PositionId refers to Position rows by their text id.
        db.execSQL(CREATE_USER_TABLE);

        final String CREATE_PERMISSION_DEFAULT_TABLE = "CREATE TABLE " + TABLE_PERMISSION_DEFAULT + "(" +
                "Id TEXT PRIMARY KEY, " +
                "PermissionId TEXT, " +
                "   PositionId TEXT, " +
                "   IsPermit INTEGER, " +
                "UpdatedAt TEXT" +
                ")    ";
        // Creates the per-position default permission table; IsPermit holds a 0/1 flag for each
        // PermissionId and PositionId pair.
        db.execSQL(CREATE_PERMISSION_DEFAULT_TABLE);

        final String CREATE_PERMISSION_TABLE = "CREATE TABLE " + TABLE_PERMISSION + "(" +
                "Id TEXT PRIMARY KEY, " +
                "Name TEXT, " +
                "   Section TEXT, " +
                "   UpdatedAt TEXT" +
                ")    ";
        // Creates the permission catalogue that PermissionDefault and UserPermission refer to by
        // id.
        db.execSQL(CREATE_PERMISSION_TABLE);

        final String CREATE_USER_PERMISSION_TABLE = "CREATE TABLE " + TABLE_USER_PERMISSION + "(" +
                "Id TEXT PRIMARY KEY, " +
                "UserId TEXT, " +
                "   PermissionId TEXT, " +
                "   IsActive INTEGER, " +
                "UpdatedAt TEXT" +
                ")    ";
        // Creates the per-user permission rows that sit alongside the per-position defaults.
        db.execSQL(CREATE_USER_PERMISSION_TABLE);

        final String CREATE_POSITION_TABLE = "CREATE TABLE " + TABLE_POSITION + "(" +
                "Id TEXT PRIMARY KEY, " +
                "Name TEXT, " +
                "   UpdatedAt TEXT" +
                ")    ";
        // Creates the position lookup table referenced by User.PositionId and
        // PermissionDefault.PositionId.
        db.execSQL(CREATE_POSITION_TABLE);

        final String CREATE_SETTING_TABLE = "CREATE TABLE " + TABLE_SETTING + "(" +
                "Id TEXT PRIMARY KEY, " +
                "SyncKey TEXT, " +
                "   Tax INTEGER, " +
                "TransitionTime TEXT, " +
                "   UpdatedAt TEXT, " +
                "   CourseButtonColor INTEGER, " +
                "CourseTextColor INTEGER, " +
                "CategoryButtonColor INTEGER, " +
                "CategoryTextColor INTEGER, " +
                "AdminRole TEXT, " +
                "   ServerTime TEXT, " +
                "   IsInvite INTEGER, " +
                "DeviceId TEXT, " +
                "   AuthKey TEXT" +
                ")    ";
        // Creates the settings table; the colour columns are INTEGER so that packed colour values
        // can be stored as numbers.
        db.execSQL(CREATE_SETTING_TABLE);
//endregion

        //region Client
        final String CREATE_CLIENT_CARD_TABLE = "CREATE TABLE " + TABLE_CLIENT_CARD + "(" +
                "Id TEXT PRIMARY KEY, " +
                "ClientId TEXT, " +
                "   RestaurantId TEXT, " +
                "   FromRestaurantId TEXT, " +
                "   CardCode TEXT, " +
                "   CardNumber TEXT, " +
                "   Discount INTEGER, " +
                "AccumulationAccount INTEGER, " +
                "IsActive INTEGER, " +
                "UpdatedAt TEXT, " +
                "   ValidTo TEXT, " +
                "   MarketingEventId TEXT" +
                ")    ";
        // Creates the client loyalty card table with a card's discount, accumulation account and
        // ValidTo date.
        db.execSQL(CREATE_CLIENT_CARD_TABLE);

        final String CREATE_CLIENT_DEPOSIT_TABLE = "CREATE TABLE " + TABLE_CLIENT_DEPOSIT + "(" +
                "Id TEXT PRIMARY KEY, " +
                "ClientId TEXT, " +
                "   RestaurantId TEXT, " +
                "   Deposit REAL, " +
                "   BillId TEXT" +
                ")    ";
        // Creates the client deposit table; unlike most tables it has no UpdatedAt or IsActive
        // column.
        db.execSQL(CREATE_CLIENT_DEPOSIT_TABLE);

        final String CREATE_CLIENT_RESTAURANT_CODE_TABLE = "CREATE TABLE " + TABLE_CLIENT_RESTAURANT_CODE + "(" +
                "Id TEXT PRIMARY KEY, " +
                "ClientId TEXT, " +
                "   Code TEXT, " +
                "   IsActivated INTEGER, " +
                "UpdatedAt TEXT" +
                ")    ";
        // Creates the table of per-client restaurant codes with their activation flag.
        db.execSQL(CREATE_CLIENT_RESTAURANT_CODE_TABLE);

        final String CREATE_CLIENT_TABLE = "CREATE TABLE " + TABLE_CLIENT + "(" +
                "Id TEXT PRIMARY KEY, " +
                "FirstName TEXT, " +
                "   LastName TEXT, " +
                "   Patronymic REAL, " +
                "   Sex INTEGER, " +
                "Birthday TEXT, " +
                "   Phone TEXT, " +
                "   IsActivated INTEGER, " +
                "AvatarUrl TEXT, " +
                "   UpdatedAt TEXT, " +
                "   IsSync INTEGER" +
                ") ";
        // Creates the client table; name and phone are stored here, while text search over clients
        // goes through the separate client_search index.
        db.execSQL(CREATE_CLIENT_TABLE);

        final String CREATE_CLIENT_RESTAURANT_TABLE = "CREATE TABLE " + TABLE_CLIENT_RESTAURANT + "(" +
                "Id TEXT PRIMARY KEY, " +
                "ClientId TEXT, " +
                "   IsActive INTEGER, " +
                "IsIgnored INTEGER, " +
                "CreatedAt TEXT, " +
                "   UpdatedAt TEXT, " +
                "   ReferalClientId TEXT" +
                ")    ";
        // Creates the table of client records per restaurant, including ReferalClientId to point
        // at another client.
        db.execSQL(CREATE_CLIENT_RESTAURANT_TABLE);
//endregion

        //region Course
        final String CREATE_COURSE_CATEGORY_CATEGORY_TABLE = "CREATE TABLE " + TABLE_COURSE_CATEGORY_CATEGORY + "(" +
                "Id TEXT PRIMARY KEY, " +
                "ParentCategoryId TEXT, " +
                "   ChildCategoryId TEXT, " +
                "   IsActive INTEGER, " +
                "UpdatedAt TEXT" +
                ")    ";
        // Creates the parent-to-child links between course categories, so that categories can nest
        // to any depth with one row per edge.
        db.execSQL(CREATE_COURSE_CATEGORY_CATEGORY_TABLE);

        final String CREATE_COURSE_CATEGORY_TABLE = "CREATE TABLE " + TABLE_COURSE_CATEGORY + "(" +
                "Id TEXT PRIMARY KEY, " +
                "IsActive INTEGER, " +
                "Title TEXT, " +
                "   DepartmentId TEXT, " +
                "   OnlineVisibility INTEGER, " +
                "ButtonColor INTEGER, " +
                "TextColor INTEGER, " +
                "UpdatedAt TEXT" +
                ")    ";
        // Creates the course category table, with its own button and text colours stored as
        // INTEGER.
        db.execSQL(CREATE_COURSE_CATEGORY_TABLE);

        final String CREATE_COURSE_COUNT_TABLE = "CREATE TABLE " + TABLE_COURSE_COUNT + "(" +
                "Id TEXT PRIMARY KEY, " +
                "CourseId TEXT, " +
                "   CountLeft REAL, " +
                "   UpdatedAt TEXT" +
                ")    ";
        // Creates the table of remaining stock per course; CountLeft is REAL, which allows
        // fractional amounts.
        db.execSQL(CREATE_COURSE_COUNT_TABLE);

        final String CREATE_COURSE_TABLE = "CREATE TABLE " + TABLE_COURSE + "(" +
                "Id TEXT PRIMARY KEY, " +
                "CourseCategoryId TEXT, " +
                "   IsActive INTEGER, " +
                "Title TEXT, " +
                "   Price REAL, " +
                "   IsVisible INTEGER, " +
                "IsPiece INTEGER, " +
                "IsNew INTEGER, " +
                "PrepareTime TEXT, " +
                "   IsException INTEGER, " +
                "PriceForOnlineOrder REAL, " +
                "   OnlineOrder INTEGER, " +
                "OnlineVisibility INTEGER, " +
                "Tax INTEGER, " +
                "UpdatedAt TEXT, " +
                "   ParentId TEXT, " +
                "   ParentCourseId TEXT, " +
                "   TextColor INTEGER, " +
                "ButtonColor INTEGER" +
                ") ";
        // Creates the course (menu item) table; ParentId and ParentCourseId are plain text links
        // with no constraint.
        db.execSQL(CREATE_COURSE_TABLE);

        final String CREATE_DEPARTMENT_TABLE = "CREATE TABLE " + TABLE_DEPARTMENT + "(" +
                "Id TEXT PRIMARY KEY, " +
                "Title TEXT, " +
                "   IsActive INTEGER, " +
                "StockId TEXT, " +
                "   UpdatedAt TEXT" +
                ")    ";
        // Creates the department table, each department pointing at a Stock row through StockId.
        db.execSQL(CREATE_DEPARTMENT_TABLE);

        final String CREATE_STOCK_TABLE = "CREATE TABLE " + TABLE_STOCK + "(" +
                "Id TEXT PRIMARY KEY, " +
                "Title TEXT, " +
                "   IsActive INTEGER, " +
                "UpdatedAt TEXT" +
                ")    ";
        // Creates the stock table referenced by Department.StockId.
        db.execSQL(CREATE_STOCK_TABLE);
//endregion

        //region Place
        final String CREATE_HALL_PLAN_TABLE = "CREATE TABLE " + TABLE_HALL_PLAN + "(" +
                "Id TEXT PRIMARY KEY, " +
                "HallId TEXT, " +
                "   IsActive INTEGER, " +
                "WorkDate TEXT, " +
                "   Plan TEXT, " +
                "   IsDefault INTEGER, " +
                "UpdatedAt TEXT" +
                ")    ";
        // Creates the hall plan table; Plan is TEXT, so the layout is stored in serialized form,
        // and IsDefault marks one plan per hall.
        db.execSQL(CREATE_HALL_PLAN_TABLE);

        final String CREATE_HALL_TABLE = "CREATE TABLE " + TABLE_HALL + "(" +
                "Id TEXT PRIMARY KEY, " +
                "Title TEXT, " +
                "   IsActive INTEGER, " +
                "WorkDate TEXT, " +
                "   UpdatedAt TEXT" +
                ")    ";
        // Creates the hall table that hall plans and dining tables point to through HallId.
        db.execSQL(CREATE_HALL_TABLE);

        final String CREATE_MARKETING_BONUS_TABLE = "CREATE TABLE " + TABLE_MARKETING_BONUS + "(" +
                "Id TEXT PRIMARY KEY, " +
                "MarketingEventId TEXT, " +
                "   FromBillId TEXT, " +
                "   ClientId TEXT, " +
                "   ReceivedDateTime TEXT, " +
                "   Type TEXT, " +
                "   CourseId TEXT, " +
                "   Quantity REAL, " +
                "   Value REAL, " +
                "   Amount REAL, " +
                "   Validity TEXT, " +
                "   ToBillId TEXT, " +
                "   BillCourseId TEXT, " +
                "   ClientCardId TEXT, " +
                "   TookDateTime TEXT, " +
                "   Status INTEGER, " +
                "IsActive INTEGER, " +
                "UpdatedAt TEXT, " +
                "   IsActivity INTEGER, " +
                "ValidInterval INTEGER, " +
                "FromClientId TEXT, " +
                "   Level INTEGER" +
                ") ";
        // Creates the marketing bonus table, which records who received a bonus and where it was
        // spent through FromBillId, ToBillId and BillCourseId.
        db.execSQL(CREATE_MARKETING_BONUS_TABLE);

        final String CREATE_MARKETING_EVENT_TABLE = "CREATE TABLE " + TABLE_MARKETING_EVENT + "(" +
                "Id TEXT PRIMARY KEY, " +
                "EventType TEXT, " +
                "   Title TEXT, " +
                "   Validity TEXT, " +
                "   DateFrom TEXT, " +
                "   DateTo TEXT, " +
                "   Days INTEGER, " +
                "TimeStart TEXT, " +
                "   TimeEnd TEXT, " +
                "   Status INTEGER, " +
                "Conditions TEXT, " +
                "   IsOrder INTEGER, " +
                "IsClientOnly INTEGER, " +
                "IsInventory INTEGER, " +
                "IsActive INTEGER, " +
                "UpdatedAt TEXT, " +
                "   TotalPrizesCount INTEGER, " +
                "WinnedPrizesCount INTEGER, " +
                "ParentId TEXT" +
                ")    ";
        // Creates the marketing event table; Conditions is TEXT, and ParentId links one event to
        // another.
        db.execSQL(CREATE_MARKETING_EVENT_TABLE);

        final String CREATE_MARKETING_TEMP_TABLE = "CREATE TABLE " + TABLE_MARKETING_TEMP + "(" +
                "Id TEXT PRIMARY KEY, " +
                "MarketingEventId TEXT, " +
                "   ClientId TEXT, " +
                "   DateTime TEXT, " +
                "   Amount REAL, " +
                "   IsActive INTEGER, " +
                "BillId TEXT, " +
                "   WorkDate TEXT, " +
                "   UpdatedAt TEXT, " +
                "   PayType TEXT" +
                ")    ";
        // Creates the temporary marketing table, which ties an event to a client, a bill and a
        // work date.
        db.execSQL(CREATE_MARKETING_TEMP_TABLE);

        final String CREATE_MODIFIER_TABLE = "CREATE TABLE " + TABLE_MODIFIER + "(" +
                "Id TEXT PRIMARY KEY, " +
                "IsActive INTEGER, " +
                "Title TEXT, " +
                "   Price REAL, " +
                "   UpdatedAt TEXT" +
                ")    ";
        // Creates the modifier catalogue referenced by BillCourseModifier.ModifierId.
        db.execSQL(CREATE_MODIFIER_TABLE);

        final String CREATE_TABLE_STATE_TABLE = "CREATE TABLE " + TABLE_TABLE_STATE + "(" +
                "Id TEXT PRIMARY KEY, " +
                "TableId TEXT, " +
                "   WorkDate TEXT, " +
                "   Status INTEGER, " +
                "IsActive INTEGER, " +
                "UpdatedAt TEXT" +
                ")    ";
        // Creates the per-work-date status table for dining tables.
        db.execSQL(CREATE_TABLE_STATE_TABLE);

        final String CREATE_TABLES_TABLE = "CREATE TABLE " + TABLE_TABLES + "(" +
                "Id TEXT PRIMARY KEY, " +
                "Number TEXT, " +
                "   HallId TEXT, " +
                "   IsActive INTEGER, " +
                "ServicePercent INTEGER, " +
                "Coordinate TEXT, " +
                "   HallPlanId TEXT, " +
                "   Deposit REAl, " +
                "   TimePrice REAL, " +
                "   TimeMinimum INTEGER, " +
                "UpdatedAt TEXT, " +
                "   IsTimeDiscount INTEGER, " +
                "IsTimeService INTEGER" +
                ") ";
        // Creates the dining table table under the quoted name, because the bare word Table would
        // be read as a keyword. SQLite matches type names case-insensitively, so the Deposit
        // column gets the same REAL affinity as the others.
        db.execSQL(CREATE_TABLES_TABLE);

        final String CREATE_USER_DEPARTMENT_TABLE = "CREATE TABLE " + TABLE_USER_DEPARTMENT + "(" +
                "Id TEXT PRIMARY KEY, " +
                "UserId TEXT, " +
                "   DepartmentId TEXT, " +
                "   IsActive INTEGER, " +
                "UpdatedAt TEXT" +
                ")    ";
        // Creates the table linking users to departments.
        db.execSQL(CREATE_USER_DEPARTMENT_TABLE);

        final String CREATE_TABLE_RESERVED_TABLE = "CREATE TABLE " + TABLE_TABLE_RESERVED + "(" +
                "Id TEXT PRIMARY KEY, " +
                "ClientId TEXT, " +
                "   IsActive INTEGER, " +
                "TableId TEXT, " +
                "   DateTime TEXT, " +
                "   Description TEXT, " +
                "   ContactInformation TEXT, " +
                "   Status INTEGER, " +
                "PeopleCount INTEGER, " +
                "ForWhom TEXT, " +
                "   UpdatedAt TEXT" +
                ")    ";
        // Creates the reservation table, keyed by its own id and pointing at a dining table and,
        // optionally, a client.
        db.execSQL(CREATE_TABLE_RESERVED_TABLE);
//endregion

        //region Other

        final String CREATE_RESTAURANT_TABLE = "CREATE TABLE " + TABLE_RESTAURANT + "(" +
                "Id TEXT PRIMARY KEY, " +
                "Title TEXT" +
                ")             ";
        // Creates the restaurant lookup table with just an id and a title.
        db.execSQL(CREATE_RESTAURANT_TABLE);

        final String CREATE_SEARCH_CLIENT_TABLE = "CREATE VIRTUAL TABLE " + TABLE_SEARCH_CLIENT + " USING FTS4(id, name)";
        // Builds an FTS4 full-text index with two untyped columns; it is searched with MATCH
        // instead of LIKE, and SQLite keeps its data in its own shadow tables.
        db.execSQL(CREATE_SEARCH_CLIENT_TABLE);
        //endregion
    }

    // Upgrading Tables
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        System.out.println("oldVersion---->" + oldVersion);
        // The version pair shows which upgrade path ran; for example, an install at version 15
        // opened by this code prints 15 and then 16.
        System.out.println("newVersion---->" + newVersion);

        //region Drops
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BILL);
        // Every table that onCreate builds is dropped here, so an upgrade throws away all locally
        // stored data; whatever the app needs again must be reloaded. IF EXISTS keeps a drop from
        // failing when an older schema never had that table, and the drop order is free because no
        // table declares foreign keys.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BILL_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BILL_COURSE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BILL_COURSE_MODIFIER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COURSE_POPULAR);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PERMISSION_DEFAULT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PERMISSION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_PERMISSION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_POSITION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTING);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLIENT_CARD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLIENT_DEPOSIT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLIENT_RESTAURANT_CODE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLIENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLIENT_RESTAURANT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COURSE_CATEGORY_CATEGORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COURSE_CATEGORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COURSE_COUNT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COURSE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEPARTMENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STOCK);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HALL_PLAN);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HALL);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MARKETING_BONUS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MARKETING_EVENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MARKETING_TEMP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MODIFIER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TABLE_STATE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TABLES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_DEPARTMENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TABLE_RESERVED);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESTAURANT);
        // Dropping the virtual table also removes its FTS shadow tables, so the onCreate call that
        // follows can create client_search again without a name clash.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH_CLIENT);
        //endregion
        // Create tables again
        onCreate(db);
    }

    /**
     * Gives callers the Context held by the single helper, which is the one from the first
     * getInstance call.
     */
    public Context getMyContext() {
        return myContext;
    }

    /**
     * Deleting with a null where clause removes every row but keeps the table and its schema, and
     * the number of deleted rows is thrown away. The name is placed into the SQL as given, so the
     * dining tables must be passed in quoted form ('Table'). The call goes through the cached
     * handle, so if the database is not open yet, it is opened first and the create or upgrade
     * step runs before anything is deleted.
     */
    public void clearTable(String tableName) {
        getMyWritableDatabase().delete(tableName, null, null);
    }
}

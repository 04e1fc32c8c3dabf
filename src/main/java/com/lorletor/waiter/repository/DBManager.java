/*
 * Reads and writes the local database for the app's screens. Each method passes the one stored
 * DatabaseHandler to a static helper on a per-table class and returns that helper's UI or Info
 * objects unchanged. A few methods do more than forward: loadClients runs a two-step search
 * followed by a lookup, saveClients writes the same client list to two stores, and clearDb empties
 * a fixed list of tables. Besides the handler the class keeps no state, so nothing is cached here
 * and every call goes back to the database.
 */
package com.lorletor.waiter.repository;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoClient;
import com.lorletor.waiter.db_models.InfoCourseCount;
import com.lorletor.waiter.db_models.InfoSettings;
import com.lorletor.waiter.db_tables.bill_scheme.BillCourseModifierTable;
import com.lorletor.waiter.db_tables.bill_scheme.BillCourseTable;
import com.lorletor.waiter.db_tables.bill_scheme.BillTable;
import com.lorletor.waiter.db_tables.bill_scheme.BillTableTable;
import com.lorletor.waiter.db_tables.fts.ClientVirtualTable;
import com.lorletor.waiter.db_tables.internal_scheme.PopularCourseTable;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.db_tables.local_scheme.UserPermissionTable;
import com.lorletor.waiter.db_tables.local_scheme.UserTable;
import com.lorletor.waiter.db_tables.public_scheme.ClientCardTable;
import com.lorletor.waiter.db_tables.public_scheme.ClientRestaurantCodeTable;
import com.lorletor.waiter.db_tables.public_scheme.ClientTable;
import com.lorletor.waiter.db_tables.public_scheme.CourseCategoryTable;
import com.lorletor.waiter.db_tables.public_scheme.CourseCountTable;
import com.lorletor.waiter.db_tables.public_scheme.CourseTable;
import com.lorletor.waiter.db_tables.public_scheme.DepartmentTable;
import com.lorletor.waiter.db_tables.public_scheme.HallPlanTable;
import com.lorletor.waiter.db_tables.public_scheme.HallTable;
import com.lorletor.waiter.db_tables.public_scheme.ModifierTable;
import com.lorletor.waiter.db_tables.public_scheme.TableReservedTable;
import com.lorletor.waiter.db_tables.public_scheme.TableStateTable;
import com.lorletor.waiter.db_tables.public_scheme.TableTable;
import com.lorletor.waiter.ui_models.UIBill;
import com.lorletor.waiter.ui_models.UIBillCourse;
import com.lorletor.waiter.ui_models.UIBillCourseModifier;
import com.lorletor.waiter.ui_models.UIBillSettings;
import com.lorletor.waiter.ui_models.UIBillTable;
import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.ui_models.UIClient;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UIDepartment;
import com.lorletor.waiter.ui_models.UIHall;
import com.lorletor.waiter.ui_models.UIHallPlan;
import com.lorletor.waiter.ui_models.UIModifier;
import com.lorletor.waiter.ui_models.UIReserve;
import com.lorletor.waiter.ui_models.UITable;
import com.lorletor.waiter.ui_models.UITableState;
import com.lorletor.waiter.ui_models.UIUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DBManager {

    /**
     * Final and set once, so every method for the life of this object works against the same
     * handler.
     */
    private final DatabaseHandler mDatabaseHandler;

    public DBManager(DatabaseHandler databaseHandler) {
        this.mDatabaseHandler = databaseHandler;
    }

    public ArrayList<UIHall> loadHalls() {
        return HallTable.getUIHalls(mDatabaseHandler);
    }

    public UIHallPlan getHallPlan(String id) {
        return HallPlanTable.getUIHallPlan(mDatabaseHandler, id);
    }

    /**
     * The active flag is an int rather than a boolean and is passed through unchanged with
     * clientId. This method adds no filtering of its own.
     */
    public ArrayList<UIBill> loadBills(int isActive, String clientId) {
        return BillTable.getUIBills(mDatabaseHandler, isActive, clientId);
    }

    /**
     * Forwards with a hall id. loadAllDepartments below uses the overload that takes no id.
     */
    public ArrayList<UIDepartment> loadDepartments(String hallId) {
        return DepartmentTable.getUIDepartments(mDatabaseHandler, hallId);
    }

    public ArrayList<UIDepartment> loadAllDepartments() {
        return DepartmentTable.getUIDepartments(mDatabaseHandler);
    }

    /**
     * The raw cast needs getCourseCounts to return an actual ArrayList instance. Any other List
     * implementation would fail here with a ClassCastException.
     */
    public ArrayList<InfoCourseCount> loadCourseCounts() {
        return (ArrayList) CourseCountTable.getCourseCounts(mDatabaseHandler);
    }

    /**
     * Despite the wrapper's name, the helper called is the top-categories query, filtered by the
     * given categoryId.
     */
    public ArrayList<UICategory> loadCategories(String categoryId) {
        return CourseCategoryTable.getUITopCategories(mDatabaseHandler, categoryId);
    }

    /**
     * The helper asks for active categories only, so "all" here means all active ones.
     */
    public ArrayList<UICategory> loadAllCategories() {
        return CourseCategoryTable.getActiveUICategories(mDatabaseHandler);
    }

    public ArrayList<UICourse> loadCoursesAndInnerCategories(String categoryId) {
        return CourseTable.getUICoursesAndInnerCategories(mDatabaseHandler, categoryId);
    }

    /**
     * The department overload and the no-argument overload below call two different getUICourses
     * variants on CourseTable.
     */
    public ArrayList<UICourse> loadAllActiveCourses(String departmentId) {
        return CourseTable.getUICourses(mDatabaseHandler, departmentId);
    }

    public ArrayList<UICourse> loadAllActiveCourses() {
        return CourseTable.getUICourses(mDatabaseHandler);
    }

    public ArrayList<UICourse> loadPopularCourses(String hallId) {
        return PopularCourseTable.getUIPopularCourses(mDatabaseHandler, hallId);
    }

    /**
     * Looks the code up through ClientTable, whereas deactivatePersonalCode writes to
     * ClientRestaurantCodeTable.
     */
    public UIClient getClientByPersonalCode(String code) {
        return ClientTable.getClientByCode(mDatabaseHandler, code);
    }

    public UIClient getClientById(String clientId) {
        return ClientTable.getClientById(mDatabaseHandler, clientId);
    }

    public void deactivatePersonalCode(String code) {
        ClientRestaurantCodeTable.deactivateCode(mDatabaseHandler, code);
    }

    /**
     * Moves bills from one waiter id to another in a single helper call. Nothing is checked or
     * returned here.
     */
    public void updateBillsWaiterId(String oldWaiterId, String newWaiterId) {
        BillTable.updateWaiterId(mDatabaseHandler, oldWaiterId, newWaiterId);
    }

    // CLIENTS
    public ArrayList<UIClient> loadClients(String search, int searchColumn) {
        // An empty query returns a fresh empty list before any database work. A null query would
        // throw a NullPointerException on this call.
        if (search.isEmpty()) {
            return new ArrayList<>();
        }
        // Step one: the search table returns matching client ids, not full clients.
        List<String> clientIds = ClientVirtualTable.search(mDatabaseHandler, search);
        // No hits means the ClientTable lookup is skipped and a new empty list is returned.
        // Callers always get a list, never null, from both early exits.
        if (clientIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Step two: the ids from the search are resolved to full clients, and searchColumn is
        // passed along to that lookup. Search results therefore only appear once saveClients has
        // filled both stores.
        return ClientTable.getUIClients(mDatabaseHandler, clientIds, searchColumn);
    }

    public ArrayList<UICard> loadClientCards(String clientId) {
        return ClientCardTable.getUIClientCards(mDatabaseHandler, clientId);
    }

    // PERMISSIONS
    public boolean hasPermission(String userId, String permission) {
        // Plain check with no password involved. hasPermissionWithPassword below calls a separate
        // helper with the same arguments.
        return UserPermissionTable.hasPermission(mDatabaseHandler, userId, permission);
    }

    public ArrayList<UIUser> getUsersWithPermission(String permission) {
        return UserPermissionTable.getUsersWithPermission(mDatabaseHandler, permission);
    }

    public boolean hasPermissionWithPassword(String userId, String permission) {
        return UserPermissionTable.hasPermissionWithPassword(mDatabaseHandler, userId, permission);
    }

    /**
     * Returns whatever String getUserWithPasswordId yields for this password and permission pair.
     */
    public String getUserWithPassword(String password, String permission) {
        return UserPermissionTable.getUserWithPasswordId(mDatabaseHandler, password, permission);
    }

    public boolean isManager(String userId) {
        return UserTable.isManager(mDatabaseHandler, userId);
    }

    /**
     * Checks a password against managers through UserTable, not UserPermissionTable, unlike the
     * permission checks above.
     */
    public boolean isManagersPassword(String userPassword) {
        return UserTable.isManagersPassword(mDatabaseHandler, userPassword);
    }

    public ArrayList<UIUser> getManagers() {
        return UserTable.getManagers(mDatabaseHandler);
    }

    public UICard getClientCard(String cardId) {
        return ClientCardTable.getClientCard(mDatabaseHandler, cardId);
    }

    public ArrayList<UIUser> getUsers() {
        return UserTable.getUIUsers(mDatabaseHandler);
    }

    public UITable getUITable(String tableId) {
        return TableTable.getUITable(mDatabaseHandler, tableId);
    }

    public ArrayList<UIBillCourse> loadBillCourses(String billId) {
        return BillCourseTable.getUIBillCourses(mDatabaseHandler, billId);
    }

    public ArrayList<UIBillTable> loadBillTables(String billId) {
        return BillTableTable.getUIBillTables(mDatabaseHandler, billId);
    }

    /**
     * The result is a map of modifier lists keyed by String, built for one bill in a single call.
     */
    public HashMap<String, ArrayList<UIBillCourseModifier>> loadBillCourseModifiers(String billId) {
        return BillCourseModifierTable.getUIBillCourseModifiers(mDatabaseHandler, billId);
    }

    public UIBillSettings getUIBillSettings(String billId) {
        return BillTable.getUIBillSettings(mDatabaseHandler, billId);
    }

    public InfoSettings getSettings() {
        return SettingTable.getSetting(mDatabaseHandler);
    }

    public ArrayList<UIModifier> getUIModifiers() {
        return ModifierTable.getUIModifiers(mDatabaseHandler);
    }

    public UIBill getUIBill(String billId) {
        return BillTable.getUIBill(mDatabaseHandler, billId);
    }

    /**
     * The date is passed as a String, and the helper builds the map of reserve lists.
     */
    public HashMap<String, ArrayList<UIReserve>> getReserves(String date) {
        return TableReservedTable.getReserves(mDatabaseHandler, date);
    }

    /**
     * Takes the same String date as getReserves and returns table states grouped the same way.
     */
    public HashMap<String, ArrayList<UITableState>> getTableStates(String date) {
        return TableStateTable.getTableStates(mDatabaseHandler, date);
    }

    public boolean isInvite() {
        return SettingTable.isInvite(mDatabaseHandler);
    }

    public void saveClients(ArrayList<InfoClient> clients) {
        // Stores the client rows first.
        ClientTable.persistInTransaction(mDatabaseHandler, clients);
        // The same list then goes into the search table, which is the store loadClients queries
        // first. If this line were skipped, the saved clients could not be found by search. The
        // true flag is passed as is.
        ClientVirtualTable.insert(mDatabaseHandler, clients, true);
    }

    public String getClientSyncDate() {
        return ClientTable.getSyncDate(mDatabaseHandler);
    }

    /**
     * Each table is cleared by its own call in the order below. If one call throws, the tables
     * after it are left untouched.
     */
    public void clearDb() {
        mDatabaseHandler.clearTable("Bill");
        mDatabaseHandler.clearTable("BillTable");
        mDatabaseHandler.clearTable("BillCourse");
        mDatabaseHandler.clearTable("BillCourseModifier");
        mDatabaseHandler.clearTable("PopularCourse");
        mDatabaseHandler.clearTable("PermissionDefault");
        mDatabaseHandler.clearTable("Permission");
        mDatabaseHandler.clearTable("Position");
        mDatabaseHandler.clearTable("Setting");
        mDatabaseHandler.clearTable("UserPermission");
        mDatabaseHandler.clearTable("User");
        mDatabaseHandler.clearTable("ClientCard");
        mDatabaseHandler.clearTable("ClientDeposit");
        mDatabaseHandler.clearTable("ClientRestaurantCode");
        mDatabaseHandler.clearTable("Client");
        mDatabaseHandler.clearTable("CourseCategoryCategory");
        mDatabaseHandler.clearTable("CourseCategory");
        mDatabaseHandler.clearTable("CourseCount");
        mDatabaseHandler.clearTable("Course");
        mDatabaseHandler.clearTable("Department");
        mDatabaseHandler.clearTable("HallPlan");
        mDatabaseHandler.clearTable("Hall");
        mDatabaseHandler.clearTable("MarketingBonus");
        mDatabaseHandler.clearTable("MarketingEvent");
        mDatabaseHandler.clearTable("MarketingTemp");
        mDatabaseHandler.clearTable("Modifier");
        mDatabaseHandler.clearTable("Stock");
        mDatabaseHandler.clearTable("TableState");
        // Quoted because TABLE is an SQL keyword and cannot be used bare as a table name.
        mDatabaseHandler.clearTable("'Table'");
        mDatabaseHandler.clearTable("ClientRestaurant");
        mDatabaseHandler.clearTable("UserDepartment");
        mDatabaseHandler.clearTable("TableReserved");
        mDatabaseHandler.clearTable("Restaurant");
        // The search table filled by saveClients is cleared last.
        mDatabaseHandler.clearTable("client_search");
    }
}

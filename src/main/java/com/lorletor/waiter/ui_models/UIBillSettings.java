/*
 * Editable bill settings: ids and names for client, table, hall, staff and terminal, deposits,
 * people count, service, sums, discount, accumulation and time pricing. getTableAndHallName builds
 * a display label from hallTitle and tableName.
 */
package com.lorletor.waiter.ui_models;

public class UIBillSettings {

    public boolean isDepositUpdated;

    public String billNumber;
    public String clientId;
    public String reserveId;
    public String guestHostessId;
    public String guestHostessName;
    public String clientCardId;
    public String clientName;
    public String tableId;
    public String terminalId;
    public String actionId;
    public String billId;
    public String description;
    public String userId;
    public String userName;
    public String tableName;
    public String hallId;
    public String hallTitle;

    /**
     * Starts at -1, unlike the other numeric fields, which default to 0.
     */
    public double clientDeposit = -1;
    public double[] deposits;
    public int peopleCount;
    public int service;
    public double sumAmount;
    public double sumDiscount;
    public double tableDeposit;
    public int discount; //%
    public int accumulation; //%
    public double timePrice;
    public double courseAmount;
    public int minTime;

    public String[] restaurants;

    /**
     * Hall "H" with table "T" gives "H, T"; only a table gives "T"; both null or empty give "".
     * The comma is added only when both parts are present.
     */
    public String getTableAndHallName() {
        String tableAndHallName = "";
        if (hallTitle != null && !hallTitle.isEmpty()) tableAndHallName = tableAndHallName + hallTitle;
        if (tableName != null && !tableName.isEmpty()) {
            tableAndHallName = tableAndHallName + (tableAndHallName.isEmpty() ? tableName : ", " + tableName);
        }
        return tableAndHallName;
    }
}

/*
 * Public-field record with no behavior; dates, times and validity are unparsed strings, days,
 * status and eventType are int, and the two prize counts are separate int counters.
 */
package com.lorletor.waiter.db_models;

public class InfoMarketingEvent {
    public String id;
    public String title;
    public String conditions;
    public String dateFrom;
    public String dateTo;
    public int days;
    public String timeStart;
    public String timeEnd;
    public int totalPrizesCount;
    public int winnedPrizesCount;
    public String validity;
    public int status;
    public String parentId;
    public int eventType;
    public boolean isActive;
    public boolean isInventory;
    public boolean isClientOnly;
    public boolean isOrder;
    public String updatedAt;
}

/*
 * Mutable model of a marketing action whose int days field is a weekday bit mask; getWeekDays
 * unpacks it into seven 0/1 flags and getDaysInString joins them into text.
 */
package com.lorletor.waiter.ui_models;

import java.util.ArrayList;

public class UIAction {

    public String id;

    public int eventType;

    public String title;

    public int days;
    public String timeStart;
    public String timeEnd;

    public String validity;
    public String dateFrom;
    public String dateTo;

    public boolean isClientOnly;
    public boolean isActive;

    public String conditions;

    public String updatedAt;

    public int status;

    public int totalPrizesCount;
    public int winnedPrizesCount;

    public boolean isOrder;
    public boolean isInventory;

    /**
     * Element i is bit i of days, so days = 5 (binary 101) gives [1,0,1,0,0,0,0]; bits above the
     * seventh are never read.
     */
    public ArrayList<Integer> getWeekDays() {
        ArrayList<Integer> weekDays = new ArrayList<Integer>(7);
        for (int i = 0; i < 7; i++) {
            //noinspection MagicNumber
            weekDays.add(getBit(days, i));
        }

        return weekDays;
    }

    /**
     * Result always has seven entries joined by commas, for days = 5 "1,0,1,0,0,0,0". The local
     * days shadows the field, which getWeekDays has already read.
     */
    public String getDaysInString() {
        ArrayList<Integer> weekDays = getWeekDays();
        String days = "";
        for (int i = 0; i < weekDays.size(); i++) {
            days += weekDays.get(i);
            if (i + 1 != weekDays.size()) days += ",";
        }

        return days;
    }

    private static int getBit(int pos, int bitPosition) {
        // Shifts right, then masks the lowest bit, so the result is only ever 0 or 1.
        return (pos >> bitPosition) & 1;
    }
}

/*
 * Keeps the ids of unread slips in one list guarded by the instance lock, so the count and updates
 * stay consistent across threads.
 */
package com.lorletor.waiter.utils;

import java.util.ArrayList;
import java.util.List;

public class NotificationUtils {
    private static final String TAG = NotificationUtils.class.getSimpleName();
    private final List<String> mSlips;

    public NotificationUtils() {
        mSlips = new ArrayList<>();
    }

    public synchronized void setUnreadSlips(ArrayList<String> slips) {
        mSlips.clear();
        mSlips.addAll(slips);
    }

    /**
     * Skips ids already present: [a, b] plus [b, c] gives [a, b, c], count 3. setUnreadSlips
     * copies as given, so duplicates there count twice.
     */
    public synchronized void addUnreadSlips(ArrayList<String> slips) {
        for (String slip : slips) {
            if (!mSlips.contains(slip)) mSlips.add(slip);
        }
    }

    public synchronized int getUnreadCount() {
        return mSlips.size();
    }

    /**
     * A false readStatus leaves the list alone; true removes the first matching id, and an unknown
     * id changes nothing.
     */
    public synchronized void updateReadStatus(boolean readStatus, String slipId) {
        if (!readStatus) return;
        mSlips.remove(slipId);
    }
}

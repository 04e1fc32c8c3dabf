/*
 * Maps an int error code to a localized message from string resources, returning an empty string
 * for any code not listed.
 */
package com.lorletor.waiter.utils;

import android.content.Context;

import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.R;

public class ErrorMessageUtils {

    public static String getAppErrorCodeDescription(Context context, int code) {
        String res = "";
        switch (code) {

            // These three QueryStatus codes share one network-error message; Java rejects
            // duplicate case labels, so their values differ from each other and from 1 through 8.
            case QueryStatus.FAILURE:
            case QueryStatus.SQL_QUERY_ERROR:
            case QueryStatus.CONNECTION_ERROR:
                res = context.getString(R.string.error_network);
                break;

            // Codes 1 through 8 each pick one service message: discount or accumulation service
            // not active or expired, mobile waiter not active, expired or at zero count, and
            // terminal blocked.
            case 1:
                res = context.getString(R.string.discount_service_not_active);
                break;
            case 2:
                res = context.getString(R.string.discount_service_expired);
                break;
            case 3:
                res = context.getString(R.string.accumulation_service_not_active);
                break;
            case 4:
                res = context.getString(R.string.accumulation_service_expired);
                break;
            case 5:
                res = context.getString(R.string.mobile_waiter_service_not_active);
                break;
            case 6:
                res = context.getString(R.string.mobile_waiter_service_expired);
                break;
            case 7:
                res = context.getString(R.string.mobile_waiter_zero_count);
                break;
            case 8:
                res = context.getString(R.string.mobile_terminal_blocked);
                break;
        }
        return res;
    }

}

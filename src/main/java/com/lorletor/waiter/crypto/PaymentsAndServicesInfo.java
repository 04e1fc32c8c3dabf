/*
 * Holds the three service entries decoded from the auth key JSON. For each service it answers
 * whether the service is active, or which ServiceErrorCodes value explains why not. Every check
 * compares UtilDate.getCurrentDate() with the entry's date. A result above zero is treated as
 * expired, and zero or below as still valid. A missing entry or an empty date always counts as
 * inactive.
 */
package com.lorletor.waiter.crypto;

import com.google.gson.annotations.SerializedName;
import com.lorletor.waiter.utils.UtilDate;

public class PaymentsAndServicesInfo {

    @SerializedName("accumulation")
    public ServiceInfo accumulation;

    @SerializedName("discount")
    public ServiceInfo discount;

    @SerializedName("mobile_waiter")
    public ServiceInfo mobileWaiter;

    /**
     * Null entry, null date or empty date all return false. Otherwise the result depends only on
     * the date comparison.
     */
    public boolean isAccumulationActive() {
        if (accumulation == null) {
            return false;
        } else if (accumulation.date != null && !accumulation.date.isEmpty()) {
            String currentDate = UtilDate.getCurrentDate();
            return UtilDate.compareDates(currentDate, accumulation.date) <= 0;
        }
        return false;
    }

    public boolean isDiscountActive() {
        if (discount == null) {
            return false;
        } else if (discount.date != null && !discount.date.isEmpty()) {
            String currentDate = UtilDate.getCurrentDate();
            return UtilDate.compareDates(currentDate, discount.date) <= 0;
        }
        return false;
    }

    /**
     * Needs both a valid date and count above zero: a valid date with count 0 still gives false.
     */
    public boolean isTerminalActive() {
        if (mobileWaiter == null) {
            return false;
        } else if (mobileWaiter.date != null && !mobileWaiter.date.isEmpty()) {
            String currentDate = UtilDate.getCurrentDate();
            if (UtilDate.compareDates(currentDate, mobileWaiter.date) > 0) {
                return false;
            }
            if (mobileWaiter.count > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns DISCOUNT_EXPIRED only for a set date that compares above zero. Every other case,
     * including an active discount, gives DISCOUNT_NOT_ACTIVATED, so the code is only meaningful
     * after isDiscountActive returned false.
     */
    public int getDiscountServiceError() {
        if(discount!=null){
            if (discount.date != null && !discount.date.isEmpty()) {
                String currentDate = UtilDate.getCurrentDate();
                if (UtilDate.compareDates(currentDate, discount.date) > 0) {
                    return ServiceErrorCodes.DISCOUNT_EXPIRED;
                }
            }
        }
        return ServiceErrorCodes.DISCOUNT_NOT_ACTIVATED;
    }

    /**
     * Same pattern as the discount check: expiry is reported only for a set, passed date, and
     * everything else is not-activated.
     */
    public int getAccumulationServiceError() {
        if (accumulation == null) {
            return ServiceErrorCodes.ACCUMULATION_NOT_ACTIVATED;
        } else if (accumulation.date != null && !accumulation.date.isEmpty()) {
            String currentDate = UtilDate.getCurrentDate();
            if(UtilDate.compareDates(currentDate, accumulation.date) > 0){
                return ServiceErrorCodes.ACCUMULATION_EXPIRED;
            }
        }
        return ServiceErrorCodes.ACCUMULATION_NOT_ACTIVATED;
    }

    /**
     * Expiry is tested before count, so an expired entry with count 0 reports
     * MOBILE_WAITER_EXPIRED, not the limit code.
     */
    public int getMobileTerminalErrorCode() {
        if (mobileWaiter == null) {
            return ServiceErrorCodes.MOBILE_WAITER_NOT_ACTIVATED;
        } else if(mobileWaiter.date!=null && !mobileWaiter.date.isEmpty()){
            String currentDate = UtilDate.getCurrentDate();
            if(UtilDate.compareDates(currentDate,mobileWaiter.date)>0){
                return ServiceErrorCodes.MOBILE_WAITER_EXPIRED;
            }else if(mobileWaiter.count <= 0){
                return ServiceErrorCodes.MOBILE_WAITER_LIMIT_COUNT;
            }
        }
        return ServiceErrorCodes.MOBILE_WAITER_NOT_ACTIVATED;
    }
}

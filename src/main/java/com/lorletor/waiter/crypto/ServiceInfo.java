/*
 * One JSON service entry: a date string and an integer count.
 */
package com.lorletor.waiter.crypto;

import com.google.gson.annotations.SerializedName;

public class ServiceInfo {

    @SerializedName("date")
    public String date;

    @SerializedName("count")
    public int count;
}

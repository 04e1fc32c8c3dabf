/*
 * Public-field record with no behavior; x and y are float, while angle, percent and minTime are
 * int.
 */
package com.lorletor.waiter.db_models;

public class InfoTableData {

    public String id;
    public float x;
    public float y;
    public int angle;
    public String picture;
    public String number;
    public double priceForMinute;
    public int percent;
    public int minTime;
    public double deposit;
}

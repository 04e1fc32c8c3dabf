/*
 * Public-field record with no behavior; courseCount and resignMinCount are float, so fractional
 * quantities fit, while prices and amounts are double.
 */
package com.lorletor.waiter.db_models;

public class InfoBillCourse {
    public String id;
    public String billId;
    public String courseId;
    public float courseCount;
    public String timeAdd;
    public int tax;
    public double coursePrice;
    public int discount;
    public boolean isActive;
    public double courseAmount;
    public double courseSale;
    public boolean isException;
    public String departmentId;
    public String updatedAt;
    public float resignMinCount;
    public String marketingEventId;
}

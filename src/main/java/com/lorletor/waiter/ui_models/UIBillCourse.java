package com.lorletor.waiter.ui_models;

/**
 * Course line stored in a bill; courseCount is a float so it can hold fractional amounts.
 */
public class UIBillCourse {

    public boolean isException;

    public String id;
    public String billId; // id счета
    public String courseId; // id блюда
    public float courseCount; // количество блюда
    public double coursePrice;
    public double courseSale;
    public int discount;
    public String title;
    public int tax;
    public String timeAdd;
    public String marketingEventId; // id маркетингового события прибавившего блюдо в счет
    public float resignMinCount;
}

package com.lorletor.waiter.ui_models;

/**
 * Editable bill details; discount, tax and service are percents, discountSum is an amount.
 */
public class UIBillDetail {

    public String clientId;
    public String tableId;
    public String clientCardId;
    public String description;
    public String billId;
    public int peopleCount;
    public int discount; // процент
    public int tax; // процент, наценка на счет (тариф)
    public int service;
    public double discountSum; // сумма скидки
}

/*
 * Flat bill record: ids linking terminal, hall, waiter, client, card and table, dates kept as
 * strings, total sum, people count, percentage discount and accumulation, client deposit and
 * service.
 */
package com.lorletor.waiter.ui_models;

public class UIBill {

    public String id;
    public String terminalId;
    public String hallId; // id зала
    public String waiterId;
    public String clientId;
    public String clientCardId;
    public String tableId;
    public String billNumber;

    public long color;
    public String workDate;
    public String openDate;
    public String closeDate;
    public String description;
    public String tableNumber; // название стола (Стол 1)
    public String hallTitle;
    public double sumAmount; // общая сумма
    public int peopleCount;
    public int discount; // скидка на сумму в процентах
    public int accumulation; // %
    public double clientDeposit;
    public int service;
}

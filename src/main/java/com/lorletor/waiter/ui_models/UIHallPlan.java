/*
 * Plan record for one hall: its own id, hall id and name, with the plan stored as a string.
 */
package com.lorletor.waiter.ui_models;

public class UIHallPlan {

    public String id;
    public String hallId;
    public String hallName;
    public String hallPlan;
}

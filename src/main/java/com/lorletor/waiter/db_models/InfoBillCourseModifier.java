/*
 * Public-field record of four strings and one boolean, with no behavior.
 */
package com.lorletor.waiter.db_models;

public class InfoBillCourseModifier {
    public String id;
    public String billCourseId;
    public String modifierId;
    public String updatedAt;
    public boolean isActive;
}

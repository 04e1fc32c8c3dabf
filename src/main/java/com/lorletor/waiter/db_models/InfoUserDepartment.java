/*
 * Public-field record linking a user id and a department id, with an active flag.
 */
package com.lorletor.waiter.db_models;

public class InfoUserDepartment {
    public String id;
    public String userId;
    public String departmentId;
    public boolean isActive;
    public String updatedAt;
}

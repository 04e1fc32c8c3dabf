/*
 * Public-field record linking a user id and a permission id, with an active flag.
 */
package com.lorletor.waiter.db_models;

public class InfoUserPermission {
    public String id;
    public String userId;
    public String permissionId;
    public boolean isActive;
    public String updatedAt;
}

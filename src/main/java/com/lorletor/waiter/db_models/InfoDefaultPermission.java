/*
 * Public-field record pairing a position id and a permission id with isPermit.
 */
package com.lorletor.waiter.db_models;

public class InfoDefaultPermission {
    public String id;
    public String positionId;
    public String permissionId;
    public boolean isPermit;
    public String updatedAt;
}

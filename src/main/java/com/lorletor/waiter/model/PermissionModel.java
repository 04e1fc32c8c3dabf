/*
 * Answers permission and manager questions about users by passing each call straight to the local
 * database manager. Every call runs synchronously on the caller's thread, with no callback and no
 * task flag.
 */
package com.lorletor.waiter.model;

import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIUser;
import com.lorletor.waiter.utils.LogManager;

import java.util.ArrayList;

public class PermissionModel extends BaseModel {

    private static final String TAG = "PermissionModel";

    public PermissionModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);

        LogManager.print(TAG, "new instance");
    }


    public boolean hasPermission(String password, String permissionId) {
        return mRepositoryFactory.getDbManager().hasPermission(password, permissionId);
    }


    public ArrayList<UIUser> getUsersWithPermission(String permissionId) {
        return mRepositoryFactory.getDbManager().getUsersWithPermission(permissionId);
    }


    public boolean hasPermissionWithPassword(String password, String permissionId) {
        return mRepositoryFactory.getDbManager().hasPermissionWithPassword(password, permissionId);
    }


    /**
     * Returns the string from getUserWithPassword for this password and permission, not a boolean
     * like the other checks.
     */
    public String hasPermissionWithPasswordAnGetId(String password, String permissionId) {
        return mRepositoryFactory.getDbManager().getUserWithPassword(password, permissionId);
    }


    public boolean isManager(String userId) {
        return mRepositoryFactory.getDbManager().isManager(userId);
    }


    /**
     * Checks a password against managers without any user id, unlike isManager, which takes one.
     */
    public boolean isManagersPassword(String password) {
        return mRepositoryFactory.getDbManager().isManagersPassword(password);
    }

    public ArrayList<UIUser> getManagers() {
        return mRepositoryFactory.getDbManager().getManagers();
    }
}

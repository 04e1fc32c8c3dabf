/*
 * User picker that shows users, with separate callbacks to request a password and to report that a
 * user was or was not authorized.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.ui_models.UIUser;

import java.util.ArrayList;

public interface UserListView extends BaseView{
    void showResult(ArrayList<UIUser> userList);
    void requestPassword(UIUser to);
    void userAuthorized(UIUser to);
    void userNotAuthorized(UIUser to);
}

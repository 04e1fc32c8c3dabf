/*
 * Notification list screen that shows UINotification items and marks one as selected.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.ui_models.UINotification;

import java.util.ArrayList;

public interface NotificationListView extends BaseView{
    void showResult(ArrayList<UINotification> notificationList);
    void selectItem(UINotification to);
}

/*
 * Settings screen for a bill, built around UIBillSettings. It shows the settings and opens
 * separate pickers for host, waiters, hall plan, discount, service, people count, description and
 * client. It also reports discount, accumulation and deposit-update outcomes. exitView hands the
 * settings back with a flag telling whether an update is needed.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.crypto.PaymentsAndServicesInfo;
import com.lorletor.waiter.ui_models.UIBillSettings;
import com.lorletor.waiter.ui_models.UIUser;

import java.util.ArrayList;

public interface BillSettingsView extends BaseView{

    void showDataLoadErrorAndExit();

    void showResult(UIBillSettings to);
    void showNoPermissionMessage(String message, int id);
    void showUsersWithCurrentPermission(ArrayList<UIUser> waiterList);
    /**
     * Accumulation and discount errors share one shape: an integer code plus a
     * PaymentsAndServicesInfo.
     */
    void showAccumulationServiceError(int accumulationCode, PaymentsAndServicesInfo discountError);
    void showDiscountServiceError(int discountCode, PaymentsAndServicesInfo discountError);
    void showDepositUpdateProgress();
    void showDepositUpdateFinish();
    void showDepositUpdateCancel();

    void openHostessView(ArrayList<UIUser> waiterList, String hostessId);
    void openWaiterListView(ArrayList<UIUser> waiterList, String hostessId, String hostTitle);
    void openHallPlanView(String hallId);
    /**
     * Takes the discount type as an int and two double values, one for self and one for personal.
     */
    void openDiscountView(int disType, double disSelf, double disPersonal);
    void openServiceView(int disType);
    void openPeopleCountView(int peopleCount);
    void openDescriptionView(String description);
    void openClientListView(String clientCode, String clientNumber);

    void exitView(UIBillSettings to, boolean needSettingUpdate);

    void askUserToSaveSettings();
}

/*
 * Hall floor screen: the plan arrives with reserves and table states, each grouped by table id,
 * and a busy table's reserves and states can be shown on their own.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.ui_models.UIHallPlan;
import com.lorletor.waiter.ui_models.UIReserve;
import com.lorletor.waiter.ui_models.UITableState;

import java.util.ArrayList;
import java.util.HashMap;

public interface HallPlanView extends BaseView {
    void showHallPlan(UIHallPlan hallPlan,
                      HashMap<String, ArrayList<UIReserve>> reservesListByTableId,
                      HashMap<String, ArrayList<UITableState>> tableStatesByTableId);

    void showBusyTableView(ArrayList<UIReserve> tableReserves, ArrayList<UITableState> tableStates, String tableId);

    /**
     * Reports the chosen table with total and used seats as doubles but reserved seats as an int.
     * The people count and the original table id come with it.
     */
    void onTableSelection(String hallListTitle, String tableId, String tableCode, String tableNumber, double seatCount, int reserveSeatCount, double usedSeatCount, int peopleCount, String originalTableId);
}

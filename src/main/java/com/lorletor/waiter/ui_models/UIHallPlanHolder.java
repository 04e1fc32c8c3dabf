/*
 * Bundles one hall plan with reserves and table states, each grouped in lists under string keys.
 */
package com.lorletor.waiter.ui_models;

import java.util.ArrayList;
import java.util.HashMap;

public class UIHallPlanHolder {

    public UIHallPlan hallPlan;
    public HashMap<String, ArrayList<UIReserve>> reserves;
    public HashMap<String, ArrayList<UITableState>> tableStates;

    public UIHallPlanHolder() {
    }
}

/*
 * Client search result: a status, flags, the client list and cards grouped in lists under string
 * keys.
 */
package com.lorletor.waiter.ui_models;

import java.util.ArrayList;
import java.util.HashMap;

public class UIClientContainer {

    public int status;

    public boolean isCard;
    public boolean isClient;
    public boolean isClientFromPersonalCode;
    public ArrayList<UIClient> clients;
    public HashMap<String, ArrayList<UICard>> clientCards;

    public UIClientContainer() {
        // Sets status to 0, the same value an int field gets by default.
        this.status = 0;
    }

}

/*
 * Holds client deposit data for the UI in public fields with no logic; status starts at -1 until a
 * caller assigns it.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.db_models.InfoClientDeposit;
import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.ui_models.UIClient;

import java.util.ArrayList;
import java.util.HashMap;

public class UIClientDepositInfo {

	public int status = -1;
	public HashMap<String, ArrayList<UICard>> cards;
	public ArrayList<UIClient> clients;
	public double[] deposits;
	public String[] restaurants;
	public InfoClientDeposit deposit;
}

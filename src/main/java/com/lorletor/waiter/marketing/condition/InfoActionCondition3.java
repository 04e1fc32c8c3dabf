/*
 * Condition of type 3: inside the time window, it passes when the order total reaches the "amount"
 * minimum read from the JSON. The "value" and "type" fields are stored but take no part in the
 * check.
 */
package com.lorletor.waiter.marketing.condition;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoActionCondition3 extends InfoActionCondition {
	private double minSum;
	private int percent;
	private String type;

	public InfoActionCondition3(String actionId, String timeStart,
			String timeEnd, String jsonString) {
		this.actionId = actionId;
		this.timeStart = timeStart;
		this.timeEnd = timeEnd;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			minSum = jsonObject.getDouble("amount");
			percent = jsonObject.getInt("value");
			type = jsonObject.getString("type");
		} catch (JSONException e) {
			// Fields read before the error keep their values and the rest stay at defaults. For
			// example, a missing "amount" leaves minSum at 0.
			e.printStackTrace();
		}
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public boolean meetConditions(Object o,String restaurantCode) {
		return meetConditions1(o,restaurantCode);
	}

	@Override
	public boolean meetConditions1(Object o,String restaurantCode) {
		if(!isTimeValid(restaurantCode)){
			return false;
		}
		// The argument must be a boxed Double holding the order total; a null argument throws when
		// unboxed.
		double sum = (Double) o;
		// The minimum is inclusive: a total of 100 against a minimum of 100 passes.
		if (sum >= minSum) {
			return true;
		}
		return false;
	}

	@Override
	public boolean almostMeetConditions(Object o) {
		return false;
	}

	@Override
	public String showConditions(Object o) {
		return null;
	}
}

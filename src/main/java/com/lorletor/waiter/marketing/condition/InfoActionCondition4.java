/*
 * Condition of type 4 for tiered totals, where each entry in "levels" gives a minimum amount, a
 * last valid day ("term") and a value. meetConditions1 walks the levels in JSON order. It passes
 * when some level the total reaches is still within its term, comparing today's date from UtilDate
 * with each term.
 */
package com.lorletor.waiter.marketing.condition;

import com.lorletor.waiter.utils.UtilDate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoActionCondition4 extends InfoActionCondition {
	private ArrayList<Double> sums = new ArrayList<Double>();
	private ArrayList<String> terms = new ArrayList<String>();
	private ArrayList<Integer> values = new ArrayList<Integer>();
	private String type;

	public InfoActionCondition4(String actionId, String timeStart,
			String timeEnd, String jsonString) {
		this.actionId = actionId;
		this.timeStart = timeStart;
		this.timeEnd = timeEnd;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			type = jsonObject.getString("type");
			JSONArray jsonArray = jsonObject.getJSONArray("levels");
			int length = jsonArray.length();
			sums = new ArrayList<Double>(length);
			terms = new ArrayList<String>(length);
			values = new ArrayList<Integer>(length);
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject1 = jsonArray.getJSONObject(i);
				double sum = jsonObject1.getDouble("amount");
				String term = jsonObject1.getString("term");
				int value = jsonObject1.getInt("value");
				sums.add(sum);
				terms.add(term);
				values.add(value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public boolean meetConditions(Object o,String restaurantCode) {
		return meetConditions1(o,restaurantCode);
	}

	@Override
	public boolean meetConditions1(Object o,String restaurantCode) {
		// Terms are compared with today as strings, so they must use the same format as
		// UtilDate.getDate. A level counts while today sorts at or before its term.
		String today = UtilDate.getDate();
		double sum = (Double) o;
		int index = -1;
		// The loop stops at the first level whose amount exceeds the total, so levels are read as
		// ascending. For example, with amounts 50, 100 and 200 and a total of 120, levels 50 and
		// 100 qualify and the loop breaks at 200.
		for (int i = 0; i < sums.size(); i++) {
			if (sum >= sums.get(i) && today.compareToIgnoreCase(terms.get(i)) <= 0) {
				// Holds the value of the last matching level, but only whether it moved off -1
				// decides the result.
				index = values.get(i);
			}
			if (sum < sums.get(i)) {
				break;
			}
		}
		if (index != -1) {
			return true;
		} else {
			return false;
		}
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

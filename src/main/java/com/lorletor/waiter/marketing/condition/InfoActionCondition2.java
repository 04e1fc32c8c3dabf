/*
 * Condition of type 2: inside the time window, it passes when the order holds at least one of the
 * listed courses. The constructor reads id, value and type for each entry of the "courses" array
 * into three parallel lists. Only the ids take part in the checks, through meetConditions1 and
 * isCourseFromAction.
 */
package com.lorletor.waiter.marketing.condition;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoActionCondition2 extends InfoActionCondition {
	private ArrayList<String> courseIds = new ArrayList<String>();
	private ArrayList<Double> values = new ArrayList<Double>();
	private ArrayList<String> types = new ArrayList<String>();

	public InfoActionCondition2(String actionId, String timeStart,
			String timeEnd, String jsonString) {
		this.actionId = actionId;
		this.timeStart = timeStart;
		this.timeEnd = timeEnd;
		// The lists are re-created after "courses" is read, so bad JSON leaves them empty or
		// holding the courses read before the error.
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray jsonArray = jsonObject.getJSONArray("courses");
			int length = jsonArray.length();
			types = new ArrayList<String>(length);
			values = new ArrayList<Double>(length);
			courseIds = new ArrayList<String>(length);
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject1 = jsonArray.getJSONObject(i);
				String courseId = jsonObject1.getString("id");
				double value = jsonObject1.getDouble("value");
				String type = jsonObject1.getString("type");
				courseIds.add(courseId);
				values.add(value);
				types.add(type);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getType() {
		return 2;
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
		ArrayList<String> list = new ArrayList<String>();
		// The argument must be a HashMap keyed by course id. Only whether a key is present counts,
		// not the quantity, so an empty id list or an empty order returns false.
		HashMap<String, Double> orderMap = (HashMap<String, Double>) o;
		list.addAll(courseIds);
		for (int i = 0; i < list.size(); i++) {
			if (orderMap.containsKey(list.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells whether a course id appears among the parsed ids, without checking the time window or
	 * any order.
	 */
	public boolean isCourseFromAction(String courseId) {
		return courseIds.contains(courseId);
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

/*
 * Condition of type 1: the order must contain every listed course in at least the listed quantity.
 * The constructor reads course ids and quantities from the "courses" array into two parallel
 * lists. meetConditions checks those lists against an order map from course id to quantity, and
 * getPrizeCount tells how many times the requirement is covered.
 */
package com.lorletor.waiter.marketing.condition;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoActionCondition1 extends InfoActionCondition {
	private ArrayList<String> courseIds;
	private ArrayList<Double> counts;
	/**
	 * Set when the JSON cannot be read. Courses read before the error stay in the lists, but
	 * meetConditions1 then rejects every order.
	 */
	private boolean parseFailed;

	public InfoActionCondition1(String actionId, String timeStart,
                                String timeEnd, String jsonString) {
		this.actionId = actionId;
		this.timeStart = timeStart;
		this.timeEnd = timeEnd;
		courseIds = new ArrayList<String>();
		counts = new ArrayList<Double>();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray jsonArray = jsonObject.getJSONArray("courses");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject1 = jsonArray.getJSONObject(i);
				String courseId = jsonObject1.getString("id");
				// The quantity is read as an int and stored as a double, so it can be compared
				// with the order's double amounts.
				double count = jsonObject1.getInt("quantity");
				courseIds.add(courseId);
				counts.add(count);
			}
		} catch (JSONException e) {
			parseFailed = true;
			e.printStackTrace();
		}
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public boolean meetConditions(Object o,String restaurantCode) {
		return meetConditions1(o,restaurantCode);
	}

	@Override
	public boolean meetConditions1(Object o,String restaurantCode) {
		if(parseFailed || !isTimeValid(restaurantCode)){
			return false;
		}
		ArrayList<String> list=new ArrayList<String>();
		ArrayList<Double> list1=new ArrayList<Double>();
		list.addAll(courseIds);
		list1.addAll(counts);
		// The argument must be a HashMap from course id to ordered quantity; any other type throws
		// ClassCastException.
		HashMap<String,Double> orderMap=(HashMap<String,Double>)o;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) != null) {
				String courseId=list.get(i);
				double count=list1.get(i);
				if (orderMap.containsKey(courseId)) {
					// For example, if 2 of a course are required and only 1 is ordered, the order
					// is rejected; equal quantities pass.
					if (orderMap.get(courseId)<count) {
						return false;
					}
				}else{
					return false;
				}
			}
		}
		return true;
	}

	public boolean isCourseFromAction(String courseId) {
		return courseIds.contains(courseId);
	}

	public ArrayList<String> getCourseIds() {
		return courseIds;
	}

	public ArrayList<Double> getCourseCounts() {
		return counts;
	}

	/**
	 * Returns the smallest whole number of times the order covers each listed course it contains.
	 * For example, with 2 and 3 required and 5 and 7 ordered, 5/2 and 7/3 truncate to 2. Courses
	 * absent from the order are skipped, and if none is present the result is 1.
	 */
	public int getPrizeCount(HashMap<String, Double> orderMap) {
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<Double> list1 = new ArrayList<Double>();
		list.addAll(courseIds);
		list1.addAll(counts);
		int flag = Integer.MAX_VALUE;
		for (int i = 0; i < list.size(); i++) {
			String courseId = list.get(i);
			double count = list1.get(i);
			if (orderMap.containsKey(courseId)) {
				flag = (int) Math.min(flag, orderMap.get(courseId) / count);
			}
		}
		return flag == Integer.MAX_VALUE ? 1 : flag;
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

/*
 * Prize of type 1: a set of courses read from the "courses" array inside the "prize" object, each
 * with an id, quantity and value, plus the prize's overall "type". The constructor fills three
 * parallel lists. getPrize returns them under MapKeys entries and does not look at its argument.
 */
package com.lorletor.waiter.marketing.prize;

import com.lorletor.waiter.marketing.MapKeys;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoActionPrize1 extends InfoActionPrize {
	private ArrayList<String> courseIds;
	private ArrayList<Integer> counts;
	private ArrayList<Double> values;
	private String prizeType;

	public InfoActionPrize1(String actionId, String jsonString) {
		this.actionId = actionId;
		courseIds = new ArrayList<String>();
		counts = new ArrayList<Integer>();
		values = new ArrayList<Double>();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONObject jsonObject_prize=jsonObject.getJSONObject("prize");
			JSONArray jsonArray = jsonObject_prize.getJSONArray("courses");
			// Read after the array lookup, so a missing "courses" leaves prizeType null while the
			// lists stay empty.
			prizeType=jsonObject_prize.getString("type");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject1 = jsonArray.getJSONObject(i);
				String courseId = jsonObject1.getString("id");
				int count = jsonObject1.getInt("quantity");
				double value = jsonObject1.getDouble("value");
				courseIds.add(courseId);
				counts.add(count);
				values.add(value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public HashMap<String, Object> getPrize(Object o) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The map holds the field lists themselves rather than copies, so a caller's changes to
		// them reach this prize.
		map.put(MapKeys.COURSE_ID, courseIds);
		map.put(MapKeys.COUNT, counts);
		map.put(MapKeys.VALUE, values);
		map.put(MapKeys.TYPE,prizeType);
		return map;
	}

	public ArrayList<String> getCourseIds() {
		return courseIds;
	}

	public ArrayList<Integer> getCourseCounts() {
		return counts;
	}
}

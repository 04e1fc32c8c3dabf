/*
 * Prize of type 2: reads id, value and type for each entry of a top-level "courses" array into
 * three parallel lists. getPrize returns them under the COURSE_ID, VALUE and TYPE keys and ignores
 * its argument.
 */
package com.lorletor.waiter.marketing.prize;

import com.lorletor.waiter.marketing.MapKeys;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoActionPrize2 extends InfoActionPrize {
	private ArrayList<String> courseIds;
	private ArrayList<Double> values;
	private ArrayList<String> types;

	public InfoActionPrize2(String actionId, String jsonString) {
		// The lists are created only after "courses" is read. If the JSON or the array cannot be
		// read they stay null, and getPrize then puts null values in the map.
		this.actionId = actionId;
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
	public HashMap<String, Object> getPrize(Object o) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(MapKeys.COURSE_ID, courseIds);
		map.put(MapKeys.VALUE, values);
		map.put(MapKeys.TYPE,types);
		return map;
	}
}

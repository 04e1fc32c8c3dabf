/*
 * Prize of type 4, the tiered counterpart of condition type 4, parsing the same "levels" layout of
 * amount, term and value. getPrize takes the order total and walks the levels in order. It returns
 * the value of the last level reached whose term has not passed, together with the prize type.
 */
package com.lorletor.waiter.marketing.prize;

import com.lorletor.waiter.marketing.MapKeys;
import com.lorletor.waiter.utils.UtilDate;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoActionPrize4 extends InfoActionPrize {
	private ArrayList<Double> sums;
	private ArrayList<String> terms;
	private ArrayList<Integer> values;
	private String type;

	public InfoActionPrize4(String actionId, String jsonString) {
		this.actionId = actionId;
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
	public HashMap<String, Object> getPrize(Object o) {
		double sum = (Double) o;
		String today = UtilDate.getDate();
		// Stays 0 when no level qualifies, so the map then carries a value of 0.
		int index = 0;
		for (int i = 0; i < sums.size(); i++) {
			if (sum >= sums.get(i) && today.compareToIgnoreCase(terms.get(i)) <= 0) {
				index = values.get(i);
			}
			// For example, with levels 50→5, 100→10 and 200→20, all in term, a total of 150 sets
			// 5, then 10, then breaks at 200, giving 10.
			if (sum < sums.get(i)) {
				break;
			}
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(MapKeys.VALUE, index);
		map.put(MapKeys.TYPE, type);
		return map;
	}
}

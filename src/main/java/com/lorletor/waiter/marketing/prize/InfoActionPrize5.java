/*
 * Prize of type 5: reads an integer "discount" from the JSON and returns it under the VALUE key,
 * ignoring the getPrize argument. On bad JSON the discount stays 0.
 */
package com.lorletor.waiter.marketing.prize;

import com.lorletor.waiter.marketing.MapKeys;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoActionPrize5 extends InfoActionPrize {
	private int discount;

	public InfoActionPrize5(String actionId, String jsonString) {
		this.actionId = actionId;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			discount = jsonObject.getInt("discount");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public HashMap<String, Object> getPrize(Object o) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(MapKeys.VALUE, discount);
		return map;
	}
}

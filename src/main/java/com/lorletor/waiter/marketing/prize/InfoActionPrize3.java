/*
 * Prize of type 3: a single integer "value" and a "type" string, which getPrize returns as they
 * are and ignores its argument.
 */
package com.lorletor.waiter.marketing.prize;

import com.lorletor.waiter.marketing.MapKeys;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoActionPrize3 extends InfoActionPrize {
	private int value;
	private String type;

	public InfoActionPrize3(String actionId, String jsonString) {
		this.actionId = actionId;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			value = jsonObject.getInt("value");
			type = jsonObject.getString("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public HashMap<String, Object> getPrize(Object o) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(MapKeys.VALUE, value);
		map.put(MapKeys.TYPE, type);
		return map;
	}

	/**
	 * True only for the exact, case-sensitive type "accumulation". If parsing left type null, this
	 * throws NullPointerException.
	 */
	public boolean isAccumulation() {
		if (type.equals("accumulation")) {
			return true;
		} else {
			return false;
		}
	}
}

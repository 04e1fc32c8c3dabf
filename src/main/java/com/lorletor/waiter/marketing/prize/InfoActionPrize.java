/*
 * Base for prizes that report a type code and build a result map.
 */
package com.lorletor.waiter.marketing.prize;

import java.util.HashMap;

public abstract class InfoActionPrize {
	public String actionId;

	public abstract int getType();

	public abstract HashMap<String, Object> getPrize(Object o);
}

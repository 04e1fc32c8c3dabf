/*
 * Base type for marketing conditions: each subclass parses its own JSON rule, reports a numeric
 * type code and decides in meetConditions whether an order passes, while this class keeps the
 * shared action id and optional daily time window.
 */
package com.lorletor.waiter.marketing.condition;

import com.lorletor.waiter.utils.UtilDate;

public abstract class InfoActionCondition {
	public String actionId;
	public String timeStart;
	public String timeEnd;

	public abstract int getType();

	public abstract boolean meetConditions(Object o,String restaurantCode);
	public abstract boolean meetConditions1(Object o,String restaurantCode);
	public abstract boolean almostMeetConditions(Object o);
	public abstract String showConditions(Object o);

	/**
	 * Returns true when either bound is missing. Otherwise the text after the first space of the
	 * argument, or of the current date-time when it is null, is checked against the window.
	 * Without a space, indexOf gives -1 and the whole string is used.
	 */
	public boolean isTimeValid(String restaurantCode){
		if(timeStart!=null&&timeEnd!=null){
			if(restaurantCode==null){
				restaurantCode=UtilDate.getCurrentDateTime();
			}
			// compare only the time part after the first space
			String timePoint=restaurantCode.substring(restaurantCode.indexOf(' ')+1,restaurantCode.length());
			// Plain string comparison, so the bounds and the time part must share one zero-padded
			// format. Start is inclusive and end exclusive: with 11:00 to 14:00, a value ending in
			// 12:30 passes and one ending in 14:00 fails.
			if(timeStart.compareToIgnoreCase(timePoint)<=0&&timeEnd.compareToIgnoreCase(timePoint)>0){
				return true;
			}else{
				return false;
			}
		}else{
			return true;
		}
	}
}

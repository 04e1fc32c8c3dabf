/*
 * Condition of type 5 with no rule of its own: it passes whenever the call falls inside the
 * optional time window and ignores the order argument.
 */
package com.lorletor.waiter.marketing.condition;

public class InfoActionCondition5 extends InfoActionCondition {

	public InfoActionCondition5(String actionId, String timeStart,
			String timeEnd) {
		this.actionId = actionId;
		this.timeStart = timeStart;
		this.timeEnd = timeEnd;
	}

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public boolean meetConditions(Object o,String restaurantCode) {
		return meetConditions1(o,restaurantCode);
	}

	@Override
	public boolean meetConditions1(Object o,String restaurantCode) {
		// With no timeStart or timeEnd, this accepts every call.
		return isTimeValid(restaurantCode);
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

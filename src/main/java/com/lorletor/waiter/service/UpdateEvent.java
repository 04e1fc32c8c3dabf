/*
 * Carries a single public boolean, isUpdateAllowed, and has no logic.
 */
package com.lorletor.waiter.service;

public class UpdateEvent
{
	public boolean isUpdateAllowed;
}

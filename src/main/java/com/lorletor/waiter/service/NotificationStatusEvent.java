/*
 * Carries a single public unread count that a new instance sets to zero.
 */
package com.lorletor.waiter.service;

public class NotificationStatusEvent
{
	public int unreadCount;

	public NotificationStatusEvent()
	{
		this.unreadCount = 0;
	}
}

/*
 * Carries one public boolean, pauseRunning, and has no behavior of its own.
 */
package com.lorletor.waiter.service;

public class SyncStartStopEvent
{
	public boolean pauseRunning;
}

package com.lorletor.waiter.db_models;

/**
 * Table state db table. Consists of {@link #tableId}, {@link #status}, {@link #isActive}, {@link #workDate}, {@link #updatedAt}
 */
public class InfoTableState {
    
	/**
	 * Holds the status of one table on a given work date.
	 */
	public String id;
	public String tableId;
	public int status;
    public boolean isActive;
    public String workDate;
    public String updatedAt;
}

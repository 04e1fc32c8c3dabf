/*
 * Generic holder for a query's outcome code, type, tag and typed payload.
 */
package com.lorletor.waiter;

public class QueryResult<T> {
	
	public int requestResult;
	
	public int type;
	
	public String tag;
	
	public T result;
	
}

/*
 * Public-field record with no behavior; type, model and baundrate are int.
 */
package com.lorletor.waiter.db_models;

public class InfoPrinter {
	
	public String id;
	public String title;
	public int type;
	public int model;
	public String comPort;
	public int baundrate;
}

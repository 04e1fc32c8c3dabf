/*
 * Public-field record of id, title, double price, an active flag and a timestamp.
 */
package com.lorletor.waiter.db_models;

public class InfoModifier {

	public String id;
	public String title;
	public double price;
    public boolean isActive;
    public String updatedAt;
}

/*
 * Base for table loaders: a subclass fetches rows over JDBC in load and stores them locally in
 * persist. Each instance can hold a current user id that narrows its queries.
 */
package com.lorletor.waiter.table_models;

import android.database.DatabaseUtils;

import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;

import java.sql.Connection;

public abstract class BaseTableManager<T>
{
	private String mCurrentUser;

	public abstract QueryResult<T> load(DatabaseHandler handler, Connection db);

	public abstract boolean persist(DatabaseHandler handler, QueryResult<T> value);

	/**
	 * Builds a SQL date operand. With isWorkDate, a null value becomes a server call to
	 * getWorkDate cast to timestamp. Without it, a null value falls back to the epoch start; any
	 * value is quoted via sqlEscapeString.
	 */
	protected String getDate(String value, boolean isWorkDate)
	{
		if (isWorkDate)
		{
			return value == null ? "cast(\"getWorkDate\"() as timestamp)" : DatabaseUtils.sqlEscapeString(value);
		}
		else
		{
			return DatabaseUtils.sqlEscapeString(value == null ? "1970-01-01 00:00:00" : value);
		}
	}

	public void setCurrentUser(String id)
	{
		mCurrentUser = id;
	}

	public String getCurrentUser()
	{
		return mCurrentUser;
	}

	public boolean isCurrentUserExists()
	{
		// An empty id counts as no user, the same as null.
		return mCurrentUser != null && !mCurrentUser.isEmpty();
	}
}

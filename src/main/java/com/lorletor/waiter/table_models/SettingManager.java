/*
 * Reads the server settings row together with the internal device settings, the server clock and
 * an invite flag in a single query. The outcome is stored as one InfoSettings object through
 * SettingTable. load follows a check, query, map and persist sequence, returning requestResult 2
 * on a null connection, a null statement or an SQLException.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoSettings;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SettingManager extends BaseTableManager<InfoSettings> {

	public QueryResult<InfoSettings> load(DatabaseHandler db, Connection conn) {
		ResultSet rs;
		Statement statement = null;
		QueryResult<InfoSettings> queryResult = null;
		try {
			if (conn == null) {
				queryResult = new QueryResult<>();
				queryResult.requestResult = 2;
				return queryResult;
			}
			statement = HelperFunctions.getStatement(conn);
			if (statement == null) {
				queryResult = new QueryResult<>();
				queryResult.requestResult = 2;
				return queryResult;
			}

			LogManager.print(SettingManager.class.getSimpleName(), generateQuery(db));

			rs = statement.executeQuery(generateQuery(db));
			LogManager.print(SettingManager.class.getSimpleName(), "query end");
			queryResult = convertResultToObjects(rs);
			persist(db, queryResult);
			HelperFunctions.releaseStatement(statement);
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
			HelperFunctions.releaseStatement(statement);
			queryResult = new QueryResult<>();
			queryResult.requestResult = 2;
		}
		return queryResult;
	}

	@Override
	public boolean persist(DatabaseHandler db, QueryResult<InfoSettings> queryResult) {
		// Writes the single settings object, and the result is true only when persistInTransaction
		// returns 1.
		return (SettingTable.persistInTransaction(db, queryResult.result) == 1);
	}

	private String generateQuery(DatabaseHandler db) {
		// Listing Setting and InternalSetting with a comma and no join condition pairs every
		// Setting row with every InternalSetting row, so DeviceId and AuthKey come along on each
		// settings row. now() supplies the server time as ServerTime.
		String query = "SELECT " +
				"s.*, " +
				"now() AS \"ServerTime\", " +
				"public.\"is_invite_client\"() AS \"IsInvite\", "
				+ "iset.\"DeviceId\", "
				+ "iset.\"AuthKey\" "
				+ "FROM \"Setting\" s, "
				+ "\"InternalSetting\" iset "
				+ "WHERE \"UpdatedAt\" > ";
		// getDate receives null instead of a stored sync date, so the UpdatedAt filter does not
		// depend on SettingTable's last sync.
		query += getDate(null, false);
		return query;
	}

	private QueryResult<InfoSettings> convertResultToObjects(ResultSet rs) {
		// One object is reused for all rows. With several rows the last row's values win; with no
		// rows the caller gets an InfoSettings with default field values and requestResult 1.
		InfoSettings infoSettings = new InfoSettings();
		QueryResult<InfoSettings> queryResult = new QueryResult<>();
		queryResult.requestResult = 1;
		try {
			while (rs.next()) {
				infoSettings.id = rs.getString("Id");
				infoSettings.syncKey = rs.getString("SyncKey");
				infoSettings.tax = rs.getInt("Tax");
				infoSettings.transitionTime = rs.getString("TransitionTime");
				infoSettings.updatedAt = rs.getString("UpdatedAt");
				infoSettings.serverTime = rs.getString("ServerTime");
				infoSettings.adminRole = rs.getString("AdminRole");
				infoSettings.courseButtonColor = rs.getLong("CourseButtonColor");
				infoSettings.courseTextColor = rs.getLong("CourseTextColor");
				infoSettings.categoryButtonColor = rs.getLong("CategoryButtonColor");
				infoSettings.categoryTextColor = rs.getLong("CategoryTextColor");
				infoSettings.isInvite = rs.getBoolean("IsInvite");
				infoSettings.deviceId = rs.getString("DeviceId");
				infoSettings.authKey = rs.getString("AuthKey");
			}
			queryResult.result = infoSettings;
			queryResult.requestResult = 1;
		} catch (SQLException e) {
			e.printStackTrace();
			queryResult.result = null;
			queryResult.requestResult = 2;
		}
		return queryResult;
	}
}

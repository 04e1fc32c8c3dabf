/*
 * Pulls popular-course rows from a server-side function over a JDBC connection, maps each row into
 * an InfoPopularCourse and replaces the whole local PopularCourseTable with them. load drives the
 * sequence: it checks the connection and statement, builds the query, maps the ResultSet and calls
 * persist. It reports requestResult 1 after a successful mapping and 2 when the connection,
 * statement or query fails.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoPopularCourse;
import com.lorletor.waiter.db_tables.internal_scheme.PopularCourseTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class PopularCourseManager extends BaseTableManager<ArrayList<InfoPopularCourse>> {
	/**
	 * A null connection, a null statement or an SQLException returns requestResult 2. The boolean
	 * from persist is not checked, so a failed local write still returns the mapped rows.
	 */
	public QueryResult<ArrayList<InfoPopularCourse>> load(DatabaseHandler db, Connection conn) {
		ResultSet rs;
		Statement statement = null;
		QueryResult<ArrayList<InfoPopularCourse>> queryResult = null;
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

			// generateQuery runs once for this log line and again for execution, so the sync date
			// is read from the local table twice per load.
			LogManager.print(PopularCourseManager.class.getSimpleName(), generateQuery(db));

			rs = statement.executeQuery(generateQuery(db));
			LogManager.print(PopularCourseManager.class.getSimpleName(), "query end");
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
	public boolean persist(DatabaseHandler db, QueryResult<ArrayList<InfoPopularCourse>> queryResult) {
		// Clearing first makes each load a full replacement, so courses the server no longer
		// returns disappear locally.
		PopularCourseTable.clearTable(db);
		return (PopularCourseTable.persistInTransaction(db, queryResult.result) == 1);
	}

	private String generateQuery(DatabaseHandler db) {
		// The finished query text is fixed and has no sync-date filter, which fits the
		// clear-and-replace done in persist.
		String query = "SELECT * FROM \"getCoursesTest\"(";
		query += 12;
		String syncDate = PopularCourseTable.getSyncDate(db);
		query += ", null, null, null, true)";
		return query;
	}

	private QueryResult<ArrayList<InfoPopularCourse>> convertResultToObjects(ResultSet rs) {
		ArrayList<InfoPopularCourse> courses = new ArrayList<>();
		QueryResult<ArrayList<InfoPopularCourse>> queryResult = new QueryResult<>();
		queryResult.requestResult = 1;
		try {
			while (rs.next()) {
				InfoPopularCourse course = new InfoPopularCourse();
				// Only the id and positions columns are read, and updatedAt is set to null for
				// every course.
				course.courseId = rs.getString("id");
				course.position = rs.getInt("positions");
				course.updatedAt = null;
				courses.add(course);
			}
			queryResult.result = courses;
			queryResult.requestResult = 1;
		} catch (SQLException e) {
			e.printStackTrace();
			queryResult.result = null;
			queryResult.requestResult = 2;
		}
		return queryResult;
	}
}

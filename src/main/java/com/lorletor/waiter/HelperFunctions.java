package com.lorletor.waiter;

import android.content.Context;
import android.content.SharedPreferences;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * JDBC helpers for the back office's PostgreSQL. The address comes from the "ADDRESS" setting
 * (host or host:port), the database name from "DB_NAME" and the account from "DB_USER" and
 * "DB_PASSWORD".
 */
public class HelperFunctions {

    private final static String DEFAULT_DATABASE_NAME = "restaurant";
    private final static String DATABASE_USER = "postgres";
    private final static String DATABASE_PASSWORD = "";
    private final static int TIMEOUT_SECONDS = 10;

    public static String getUrl(Context context) throws SQLException {
        SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        String address = settings.getString("ADDRESS", null);
        if (address == null || address.trim().isEmpty()) {
            throw new SQLException("No server address");
        }

        return "jdbc:postgresql://" + address.trim() + "/" + settings.getString("DB_NAME", DEFAULT_DATABASE_NAME);
    }

    /**
     * Opens a new connection with autocommit on.
     */
    public static Connection getConnection(Context context) throws SQLException {
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }

        SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        Properties properties = new Properties();
        properties.setProperty("user", settings.getString("DB_USER", DATABASE_USER));
        properties.setProperty("password", settings.getString("DB_PASSWORD", DATABASE_PASSWORD));
        properties.setProperty("connectTimeout", String.valueOf(TIMEOUT_SECONDS));
        properties.setProperty("loginTimeout", String.valueOf(TIMEOUT_SECONDS));

        return DriverManager.getConnection(getUrl(context), properties);
    }

    /**
     * True when the connection is alive and points at the given url. A connection that fails is
     * closed, so the caller opens a new one.
     */
    public static boolean checkConnection(Connection conn, String url) throws SQLException {
        if (conn == null || conn.isClosed()) return false;

        if (conn.isValid(TIMEOUT_SECONDS) && url.equals(conn.getMetaData().getURL())) return true;

        conn.close();
        return false;
    }

    /**
     * Returns null when there is no connection or createStatement fails.
     */
    public static Statement getStatement(Connection conn) {
        if (conn == null) return null;

        try {
            return conn.createStatement();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void releaseStatement(Statement st) {
        if (st == null) return;

        try {
            st.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}

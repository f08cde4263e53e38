package com.ibm.wbimonitor.rest.dbhelper;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.wbimonitor.repository.apis.RepositoryAccess;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the data that each user stores (a JSON object) in the USER_DATA table. Each
 * call takes and releases its own connection.
 */
public class UserDataAccess {

	public boolean userDataExists(String userId) throws SQLException {
		try (Connection conn = RepositoryAccess.openConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM USER_DATA WHERE USER_ID = ?")) {
			stmt.setString(1, userId);
			try (ResultSet rs = stmt.executeQuery()) {
				rs.next();
				return rs.getLong(1) > 0;
			}
		}
	}

	public void createUserData(String userId, String data) throws SQLException {
		update("INSERT INTO USER_DATA (DATA, USER_ID) VALUES (?, ?)", data, userId);
	}

	public void updateUserData(String userId, String data) throws SQLException {
		update("UPDATE USER_DATA SET DATA = ? WHERE USER_ID = ?", data, userId);
	}

	public void deleteUserData(String userId) throws SQLException {
		update("DELETE FROM USER_DATA WHERE USER_ID = ?", userId);
	}

	private static void update(String sql, String... parms) throws SQLException {
		try (Connection conn = RepositoryAccess.openConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < parms.length; i++) {
				stmt.setString(i + 1, parms[i]);
			}
			stmt.executeUpdate();
		}
	}

	/**
	 * Returns the user's stored data, or null when the user has none.
	 */
	public JSONObject getUserData(String userId) throws SQLException, IOException {
		try (Connection conn = RepositoryAccess.openConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT DATA FROM USER_DATA WHERE USER_ID = ?")) {
			stmt.setString(1, userId);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? JSONObject.parse(rs.getString(1)) : null;
			}
		}
	}

	/**
	 * Returns the IDs of the users that have stored data, sorted.
	 */
	public JSONArray getAllUsers() throws SQLException {
		JSONArray users = new JSONArray();
		try (Connection conn = RepositoryAccess.openConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT USER_ID FROM USER_DATA ORDER BY USER_ID");
				ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				users.add(rs.getString(1));
			}
		}
		return users;
	}
}

/*
 * Answers model-listing requests by reading MODEL_VERSION and MC rows through a RepositoryAccess
 * connection and wrapping the rows in a JSON result. Each public method opens its own
 * RepositoryAccess and fills a result object with a "payload" and a status set through URIHandler.
 * It closes the connection in a finally block, so the connection is released on success, on a
 * not-found answer and on SQLException. An SQLException leaves the result without a payload,
 * carrying the SQL status instead. getMonitorModelVersion prepares the MC query itself and hands
 * it to getMCs, which binds and runs it while the outer try still owns it.
 */
package com.ibm.wbimonitor.resources.apis;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.wbimonitor.repository.apis.RepositoryAccess;
import com.ibm.wbimonitor.repository.apis.RepositoryConstants;
import com.ibm.wbimonitor.rest.handlers.URIHandler;
import com.ibm.wbimonitor.rest.util.ResourceUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Lists the monitor models, their versions and the MCs of a model version, as results shaped like
 * the handlers' own: a "payload" and a status.
 */
public class ResourceAccess {

	/**
	 * Lists the models: [{"Model ID"}, ...].
	 */
	public static JSONObject getMonitorModels(Locale locale) {
		JSONObject result = new JSONObject();
		// The constructor opens the connection before the try, so a connection failure raises
		// DataAccessException to the caller and the finally never runs.
		RepositoryAccess repos = new RepositoryAccess();
		try (PreparedStatement stmt = repos.getConnection().prepareStatement(
				"SELECT DISTINCT MODEL_ID FROM MODEL_VERSION ORDER BY MODEL_ID"); ResultSet rs = stmt.executeQuery()) {
			JSONArray models = new JSONArray();
			while (rs.next()) {
				JSONObject model = new JSONObject();
				model.put("Model ID", rs.getString(1));
				models.add(model);
			}
			result.put("payload", models);
			URIHandler.setOkResultStatus(result);
		} catch (SQLException e) {
			URIHandler.setSQLExceptionStatus(result, e);
		} finally {
			repos.closeConnection();
		}
		return result;
	}

	/**
	 * Lists the versions of a model: {"Model ID", "Versions": [{"Version", "Enabled"}, ...]}.
	 */
	public static JSONObject getMonitorModelVersions(String modelId, Locale locale) {
		JSONObject result = new JSONObject();
		RepositoryAccess repos = new RepositoryAccess();
		try (PreparedStatement stmt = repos.getConnection().prepareStatement(
				"SELECT VERSION, ENABLED FROM MODEL_VERSION WHERE MODEL_ID = ? ORDER BY VERSION")) {
			stmt.setString(1, modelId);
			JSONArray versions = new JSONArray();
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					JSONObject version = new JSONObject();
					version.put("Version", rs.getLong(1));
					version.put("Enabled", rs.getBoolean(2));
					versions.add(version);
				}
			}
			// An empty list means the model ID has no MODEL_VERSION rows, which is answered as not
			// found rather than as an empty payload.
			if (versions.isEmpty()) {
				URIHandler.setMonitorObjectNotFoundStatus(result, RepositoryConstants.MODEL_VERSION, 0, modelId);
			} else {
				JSONObject payload = new JSONObject();
				payload.put("Model ID", modelId);
				payload.put("Versions", versions);
				result.put("payload", payload);
				URIHandler.setOkResultStatus(result);
			}
		} catch (SQLException e) {
			URIHandler.setSQLExceptionStatus(result, e);
		} finally {
			repos.closeConnection();
		}
		return result;
	}

	/**
	 * Returns one model version with its MCs: {"Model ID", "Version", "Enabled", "MCs": [{"MCID",
	 * "Parent MCID"}, ...]}.
	 */
	public static JSONObject getMonitorModelVersion(String modelId, Long version, Locale locale) {
		JSONObject result = new JSONObject();
		RepositoryAccess repos = new RepositoryAccess();
		try (PreparedStatement stmt = repos.getConnection().prepareStatement(
				"SELECT ENABLED FROM MODEL_VERSION WHERE MODEL_ID = ? AND VERSION = ?");
				PreparedStatement mcStmt = repos.getConnection().prepareStatement(
						"SELECT MC_ID, PARENT_MC_ID FROM MC WHERE LEFT(MC_ID, ?) = ? AND VERSION = ? ORDER BY MC_ID")) {
			stmt.setString(1, modelId);
			// version must not be null here, since it is unboxed to a long.
			stmt.setLong(2, version);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					URIHandler.setMonitorObjectNotFoundStatus(result, RepositoryConstants.MODEL_VERSION, version, modelId);
					// Returning inside the try still runs the finally, so the connection is
					// closed, and try-with-resources closes mcStmt even though it was never run.
					return result;
				}
				JSONObject payload = new JSONObject();
				payload.put("Model ID", modelId);
				payload.put("Version", version);
				payload.put("Enabled", rs.getBoolean(1));
				payload.put("MCs", getMCs(mcStmt, modelId, version));
				result.put("payload", payload);
				URIHandler.setOkResultStatus(result);
			}
		} catch (SQLException e) {
			URIHandler.setSQLExceptionStatus(result, e);
		} finally {
			repos.closeConnection();
		}
		return result;
	}

	private static JSONArray getMCs(PreparedStatement mcStmt, String modelId, long version) throws SQLException {
		JSONArray mcs = new JSONArray();
		// The model path is matched as a prefix. For model "M1" the path is "/M1/", so LEFT(MC_ID,
		// 4) = '/M1/' keeps only MC IDs that begin with it, and the trailing slash stops
		// "/M10/..." from matching.
		String modelPath = "/" + modelId + "/";
		mcStmt.setInt(1, modelPath.length());
		mcStmt.setString(2, modelPath);
		mcStmt.setLong(3, version);
		try (ResultSet rs = mcStmt.executeQuery()) {
			while (rs.next()) {
				JSONObject mc = new JSONObject();
				mc.put("MCID", ResourceUtils.convertReposIdToFeedId(rs.getString(1)));
				String parent = rs.getString(2);
				// An MC with no parent has a null PARENT_MC_ID, which stays null in the payload
				// instead of being converted.
				mc.put("Parent MCID", parent == null ? null : ResourceUtils.convertReposIdToFeedId(parent));
				mcs.add(mc);
			}
		}
		return mcs;
	}
}

package com.ibm.wbimonitor.rest.handlers;

import com.ibm.json.java.JSONObject;
import com.ibm.wbimonitor.rest.security.accesscontrol.AuthorizationService;
import com.ibm.wbimonitor.rest.util.MemberHelper;
import com.ibm.wbimonitor.rest.util.User;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

/**
 * Routes the requests below /monitor to their handlers. It builds the handler's input from the
 * request, calls retrieve, create, update or delete for GET, POST, PUT or DELETE, and writes the
 * result: its "Status Code" as the HTTP status, and as the body its "payload" on success, else
 * the result itself.
 */
public class URIRouterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final URIHandler modelHandler = new ModelHandler();
	private final URIHandler instancesHandler = new InstancesHandler();
	private final URIHandler metricValueListHandler = new MetricValueListHandler();
	private final URIHandler udfHandler = new UDFHandler();
	private final URIHandler securityHandler = new SecurityHandler();
	private final URIHandler userHandler = new UserHandler();

	/**
	 * Picks the handler by the segments of the request URI; /rest/bpm/monitor/models is 5
	 * segments, the first one empty.
	 */
	private URIHandler getHandler(String[] path) {
		if (path.length < 5) {
			return null;
		}
		String last = path[path.length - 1];
		if ("models".equals(path[4])) {
			if ("udfs".equals(last)) {
				return udfHandler;
			} else if ("valuelist".equals(last)) {
				return metricValueListHandler;
			} else if ("instances".equals(last) || "instances".equals(path[path.length - 2])) {
				return instancesHandler;
			}
			return modelHandler;
		} else if ("security".equals(path[4])) {
			return securityHandler;
		} else if ("userdata".equals(path[4])) {
			return userHandler;
		}
		return null;
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject result = new JSONObject();
		URIHandler handler = getHandler(request.getRequestURI().split("/"));
		if (handler == null) {
			URIHandler.setURINotSupportedStatus(result);
		} else {
			JSONObject input = null;
			try {
				input = getInput(request);
			} catch (IOException e) {
				URIHandler.setStatus(result, 400, MessageFormat.format(Messages.getString("DS6003.GENERAL_ERROR"), e.getMessage()));
			}
			if (input != null) {
				try {
					String method = request.getMethod();
					Object answer = null;
					if ("GET".equals(method)) {
						answer = handler.retrieve(input, request, response);
					} else if ("POST".equals(method)) {
						answer = handler.create(input, request, response);
					} else if ("PUT".equals(method)) {
						answer = handler.update(input, request, response);
					} else if ("DELETE".equals(method)) {
						answer = handler.delete(input, request, response);
					}
					if (answer == null) {
						URIHandler.setStatus(result, 405, MessageFormat.format(Messages.getString("DS6005.METHOD_NOT_SUPPORTED"), method));
					} else {
						result = (JSONObject) answer;
					}
				} catch (Exception e) {
					FFDCFilter.processException(e, "com.ibm.wbimonitor.rest.handlers.URIRouterServlet.service", "100", this);
					result = new JSONObject();
					URIHandler.setGeneralThrowableStatus(result, e);
				}
			}
		}
		// A handler that streamed its answer (the CSV export) has already written the response.
		if (response.isCommitted()) {
			return;
		}
		Number statusCode = (Number) result.get("Status Code");
		int status = statusCode == null ? 200 : statusCode.intValue();
		response.setStatus(status);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		Writer writer = response.getWriter();
		writer.write(status / 100 == 2 ? JSONValue.toJSONString(result.get("payload")) : result.toString());
		writer.flush();
	}

	/**
	 * Builds the input that the handlers read.
	 */
	private JSONObject getInput(HttpServletRequest request) throws IOException {
		JSONObject input = new JSONObject();
		input.put("requestUri", request.getRequestURI());
		// The body is read before the parameters, so that a form-encoded body stays the payload.
		StringBuilder body = new StringBuilder();
		BufferedReader reader = request.getReader();
		for (int c = reader.read(); c != -1; c = reader.read()) {
			body.append((char) c);
		}
		if (body.toString().trim().length() > 0) {
			input.put("payload", JSONObject.parse(body.toString()));
		}
		JSONObject queryStringMap = new JSONObject();
		for (Map.Entry<String, String[]> parm : request.getParameterMap().entrySet()) {
			queryStringMap.put(parm.getKey(), parm.getValue()[0]);
		}
		input.put("queryStringMap", queryStringMap);
		String outputType = request.getParameter("outputType");
		input.put("outputType", outputType == null ? "json" : outputType);
		String userid = request.getRemoteUser();
		input.put("userid", userid);
		if (userid != null) {
			List<?> users = MemberHelper.getAllUserDNs(userid);
			if (!users.isEmpty() && users.get(0) instanceof User) {
				input.put("userdn", ((User) users.get(0)).getDN());
			}
		}
		ArrayList<String> roles = new ArrayList<String>();
		for (String role : AuthorizationService.getRoleNames()) {
			if (request.isUserInRole(role)) {
				roles.add(role);
			}
		}
		input.put("roles", roles);
		return input;
	}
}

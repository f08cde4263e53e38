/*
 * Answers read requests for the user-defined XPath functions of one monitor model version, and
 * returns them as nested JSON grouped by namespace, then by function name, then by signature.
 * retrieve parses the model ID and version from fixed positions in the request URI and fetches an
 * info map through ResourceUtils.getUDFInfoList using a RepositoryAccess that it closes when it
 * finishes. It then passes the signature set to getSignaturesGroupedByNamespace. For each
 * namespace it calls appendPrefixToNamespaceObject and then addUDFArrayToNamespaceObject to fill
 * in one namespace entry. The create, update and delete handlers do no work and return null.
 */
package com.ibm.wbimonitor.rest.handlers;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.wbimonitor.repository.DataAccessException;
import com.ibm.wbimonitor.repository.apis.RepositoryAccess;
import com.ibm.wbimonitor.rest.exceptions.MonitorObjectNotFoundException;
import com.ibm.wbimonitor.rest.util.ResourceUtils;
import com.ibm.wbimonitor.xml.server.gen.exp.DataTypes;
import com.ibm.wbimonitor.xml.server.gen.exp.XPathFunctionAssistException;
import com.ibm.wbimonitor.xml.server.gen.exp.XPathFunctionSignature;
import com.ibm.websphere.logging.WsLevel;
import com.ibm.ws.ffdc.FFDCFilter;

import java.net.URI;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UDFHandler extends URIHandler {

	public static final String COPYRIGHT = "(C) Copyright IBM Corporation 2007, 2009.";
	private final static String CLASSNAME = UDFHandler.class.getName();
	/**
	 * Log messages are resolved from the handlers' message bundle named here.
	 */
	protected static Logger logger = Logger.getLogger(CLASSNAME,
			"com.ibm.wbimonitor.rest.handlers.messages");

	public UDFHandler() {
		super();
	}

	protected JSONObject create(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) {
		return null;
	}

	protected JSONObject update(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) {
		return null;
	}

	protected JSONObject delete(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) {
		return null;
	}

	/**
	 * Lookup failures, and a version that is not a number, are turned into status codes on the
	 * returned object rather than thrown, and the method still returns that object.
	 */
	public JSONObject retrieve(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) throws DataAccessException,
			SQLException {
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME,
					"retrieve(JSONObject input)", "Entry");
		}

		String requestURI = (String) input.get("requestUri");

		// String.split drops trailing empty strings, so a trailing slash does not change the
		// count. For example, "/p1/p2/p3/p4/p5/p6/p7/p8" splits into 9 parts with an empty part at
		// index 0, which puts p5 at index 5 and p7 at index 7.
		String[] uriParts = requestURI.split("/");

		JSONObject result = new JSONObject();

		// One repository connection is opened per request; the finally block closes it on every
		// exit, including the early returns inside the inner catch blocks.
		RepositoryAccess access = new RepositoryAccess();
		try {

			// Only a URI of exactly nine parts is accepted; any other shape gets the
			// URI-not-supported status.
			if (uriParts.length == 9) {

				String modelID = uriParts[5];
				String versionNumberString = uriParts[7];
				// A segment that is not a number, such as "abc", throws NumberFormatException
				// here, and the outer catch answers it as an unsupported URI.
				long versionNumber = new Long(versionNumberString);

				// If no modelID is found, this method will throw a
				// MonitorObjectNotFoundException

				// Create a payload to store the list of UDF namespaces.
				JSONObject payload = new JSONObject();

				JSONArray UDFArray = new JSONArray();

				// The payload is attached before the lookup, so error responses still carry the
				// model ID, the version and an empty UDF array next to the error status.
				payload.put("Model ID", modelID);
				payload.put("Version", versionNumber);
				payload.put("UDF Array", UDFArray);

				result.put("payload", payload);

				HashMap<String, Object> infoMap = null;

				// A MonitorObjectNotFoundException is mapped to the not-found status; the other
				// reflective and function-assist exceptions all map to the general error status.
				try {
					infoMap = ResourceUtils.getUDFInfoList(access, modelID,
							versionNumber);
				} catch (MonitorObjectNotFoundException e) {
					FFDCFilter.processException(e,
							"com.ibm.wbimonitor.rest.handlers.UDFHandler.retrieve",
							"141", this);
					setMonitorObjectNotFoundStatus(result, e);
					if (logger.isLoggable(WsLevel.SEVERE)) {
						logger
								.logp(WsLevel.SEVERE, CLASSNAME,
										"retrieve(JSONObject input)", null, e);
					}
					return result;
				} catch (InstantiationException e) {
					FFDCFilter.processException(e,
							"com.ibm.wbimonitor.rest.handlers.UDFHandler.retrieve",
							"149", this);
					setGeneralThrowableStatus(result, e);
					if (logger.isLoggable(WsLevel.SEVERE)) {
						logger
								.logp(WsLevel.SEVERE, CLASSNAME,
										"retrieve(JSONObject input)", null, e);
					}
					return result;
				} catch (ClassNotFoundException e) {
					FFDCFilter.processException(e,
							"com.ibm.wbimonitor.rest.handlers.UDFHandler.retrieve",
							"157", this);
					setGeneralThrowableStatus(result, e);
					if (logger.isLoggable(WsLevel.SEVERE)) {
						logger
								.logp(WsLevel.SEVERE, CLASSNAME,
										"retrieve(JSONObject input)", null, e);
					}
					if (logger.isLoggable(WsLevel.FINER)) {
						logger.logp(WsLevel.FINER, CLASSNAME,
								"retrieve(JSONObject input)", "Exit");
					}
					return result;
				} catch (IllegalAccessException e) {
					FFDCFilter.processException(e,
							"com.ibm.wbimonitor.rest.handlers.UDFHandler.retrieve",
							"168", this);
					setGeneralThrowableStatus(result, e);
					if (logger.isLoggable(WsLevel.SEVERE)) {
						logger
								.logp(WsLevel.SEVERE, CLASSNAME,
										"retrieve(JSONObject input)", null, e);
					}
					if (logger.isLoggable(WsLevel.FINER)) {
						logger.logp(WsLevel.FINER, CLASSNAME,
								"retrieve(JSONObject input)", "Exit");
					}
					return result;
				} catch (XPathFunctionAssistException e) {
					FFDCFilter.processException(e,
							"com.ibm.wbimonitor.rest.handlers.UDFHandler.retrieve",
							"179", this);
					setGeneralThrowableStatus(result, e);
					if (logger.isLoggable(WsLevel.SEVERE)) {
						logger
								.logp(WsLevel.SEVERE, CLASSNAME,
										"retrieve(JSONObject input)", null, e);
					}
					if (logger.isLoggable(WsLevel.FINER)) {
						logger.logp(WsLevel.FINER, CLASSNAME,
								"retrieve(JSONObject input)", "Exit");
					}
					return result;
				}
				// The info map is untyped, so the signature set and the prefix map are fetched by
				// their string keys and cast.
				Set<XPathFunctionSignature> functionSet = (Set<XPathFunctionSignature>) infoMap
						.get("XPathFunctionSignatureSet");

				Set<URI> functionNSSet = new TreeSet<URI>();

				// An absent or empty signature set returns here with an empty UDF array.
				if (functionSet == null || functionSet.isEmpty()) {
					setOkResultStatus(result);
					if (logger.isLoggable(WsLevel.FINER)) {
						logger.logp(WsLevel.FINER, CLASSNAME,
								"retrieve(JSONObject input)", "Exit");
					}
					return result; // No UDFs Found, return an Empty Payload
				}

				// The namespaces come back in URI natural order, which fixes the order of the
				// entries in the output array.
				SortedMap<URI, List<XPathFunctionSignature>> groupedFunctionsByNS = getSignaturesGroupedByNamespace(functionSet);

				Map<String, URI> prefixMap = (Map<String, URI>) infoMap
						.get("PrefixToNamespaceMap");

				// Each namespace becomes one object holding its URI text, its prefix and its
				// functions, and that object is appended to the payload array.
				for (Map.Entry<URI, List<XPathFunctionSignature>> entry : groupedFunctionsByNS
						.entrySet()) {

					URI udfNS = entry.getKey();

					JSONObject nsObject = new JSONObject();

					// Add the UDF namespace to the nsObject
					nsObject.put("UDF Namespace", udfNS.toString());

					// Use the prefixMap to find the appropriate prefix and
					// append to nsObject

					appendPrefixToNamespaceObject(nsObject, prefixMap, udfNS);

					List<XPathFunctionSignature> signatureList = entry
							.getValue();

					addUDFArrayToNamespaceObject(nsObject, signatureList);

					UDFArray.add(nsObject);

				}

				// The OK status is set only after every namespace has been processed.
				setOkResultStatus(result);

			} else {
				setURINotSupportedStatus(result);
			}
		} catch (NumberFormatException e) {
			// A malformed version number is treated as an unsupported URI rather than as a server
			// error.
			FFDCFilter.processException(e,
					"com.ibm.wbimonitor.rest.handlers.UDFHandler.retrieve",
					"227", this);
			setURINotSupportedStatus(result);
			if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME,
						"retrieve(JSONObject input)", null, e);
			}
		} finally {
			access.closeConnection();
		}

		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME,
					"retrieve(JSONObject input)", "Exit");
		}
		return result;
	}

	/**
	 * Buckets the signatures by namespace in a TreeMap, so the keys are sorted. Each signature
	 * must have a non-null namespace, because natural ordering in a TreeMap rejects null keys.
	 * Within a bucket, signatures keep the iteration order of the input set.
	 */
	private SortedMap<URI, List<XPathFunctionSignature>> getSignaturesGroupedByNamespace(
			Set<XPathFunctionSignature> signatures) {

		if (logger.isLoggable(WsLevel.FINER)) {
			logger
					.logp(
							WsLevel.FINER,
							CLASSNAME,
							"getSignaturesGroupedByNamespace(Set<XPathFunctionSignature> signatures)",
							"Entry");
		}

		SortedMap<URI, List<XPathFunctionSignature>> rval = new TreeMap<URI, List<XPathFunctionSignature>>();

		for (XPathFunctionSignature sig : signatures) {
			URI namespace = sig.getNamespace();
			// A bucket is created on the first signature seen for a namespace; later signatures
			// with the same namespace are appended to it.
			if (!rval.containsKey(namespace))
				rval.put(namespace, new Vector<XPathFunctionSignature>());
			rval.get(namespace).add(sig);
		}

		if (logger.isLoggable(WsLevel.FINER)) {
			logger
					.logp(
							WsLevel.FINER,
							CLASSNAME,
							"getSignaturesGroupedByNamespace(Set<XPathFunctionSignature> signatures)",
							"Exit");
		}
		return rval;
	}

	/**
	 * Does a reverse lookup from namespace to prefix by scanning the entries of prefixMap, and
	 * writes the result into nsObject under "UDF Prefix".
	 */
	private void appendPrefixToNamespaceObject(JSONObject nsObject,
			Map<String, URI> prefixMap, URI udfNS) {

		if (logger.isLoggable(WsLevel.FINER)) {
			logger
					.logp(
							WsLevel.FINER,
							CLASSNAME,
							"appendPrefixToNamespaceObject(JSONObject nsObject, Map<String, URI> prefixMap, URI namespace)",
							"Entry");
		}

		// Use the prefixMap to find the appropriate prefix and append to
		// nsObject
		Iterator<String> iter = prefixMap.keySet().iterator();
		String prefix = null;
		// The scan stops at the first key whose URI equals udfNS. If several prefixes map to the
		// same namespace, the map's iteration order decides which one is used.
		while (iter.hasNext() && prefix == null) {
			String currentPrefix = iter.next();
			if (udfNS.equals(prefixMap.get(currentPrefix))) {
				prefix = currentPrefix;
			}
		}

		// When no prefix maps to the namespace, an empty string is written, so the key is always
		// present.
		if (prefix == null) {
			nsObject.put("UDF Prefix", "");
		} else {
			nsObject.put("UDF Prefix", prefix);
		}
		if (logger.isLoggable(WsLevel.FINER)) {
			logger
					.logp(
							WsLevel.FINER,
							CLASSNAME,
							"appendPrefixToNamespaceObject(JSONObject nsObject, Map<String, URI> prefixMap, URI namespace)",
							"Exit");
		}
	}

	/**
	 * Builds the "UDF Function Array" for one namespace: one entry per local name, with all
	 * overloads of that name collected into its "Signature Array".
	 */
	private void addUDFArrayToNamespaceObject(JSONObject nsObject,
			List<XPathFunctionSignature> signatureList) {

		if (logger.isLoggable(WsLevel.FINER)) {
			logger
					.logp(
							WsLevel.FINER,
							CLASSNAME,
							"addUDFArrayToNamespaceObject(JSONObject nsObject, List<XPathFunctionSignature> signatures)",
							"Entry");
		}

		JSONArray UDFArray = new JSONArray();

		// A TreeMap keyed by local name merges overloads into a single entry and sorts names in
		// String order, which is case-sensitive, so "Zed" comes before "abs".
		SortedMap<String, List<XPathFunctionSignature>> groupedSigs = new TreeMap<String, List<XPathFunctionSignature>>();

		// Group the signatureList into a map based upon the function name, so
		// as to avoid duplication
		for (XPathFunctionSignature sig : signatureList) {
			String lname = sig.getLocalName();
			if (!groupedSigs.containsKey(lname))
				groupedSigs.put(lname, new Vector<XPathFunctionSignature>());
			groupedSigs.get(lname).add(sig);
		}

		for (Map.Entry<String, List<XPathFunctionSignature>> sigs : groupedSigs
				.entrySet()) {

			String udfName = sigs.getKey();

			JSONObject udfObject = new JSONObject();

			// Add the UDF Name to the UDF Object
			udfObject.put("UDF Name", udfName);

			// Iterate over the signatures, and store in a jsonArray
			JSONArray signatureArray = new JSONArray();

			// Each overload becomes one object holding its description, its return type name and
			// its parameter types in declaration order.
			for (XPathFunctionSignature sig : sigs.getValue()) {

				JSONObject signatureObject = new JSONObject();
				signatureObject.put("Signature Long Description", sig
						.getDescription());
				signatureObject.put("Output Type", DataTypes.getTypeName(sig
						.getReturnType()));

				// Iterate over the parameters and store in a jsonArray

				JSONArray parameterArray = new JSONArray();

				// Each int type code is turned into a name through DataTypes.getTypeName. A
				// function with no arguments gets an empty "Parameter Array".
				int[] parameterTypes = sig.getArgumentTypes();

				for (int pt = 0; pt < parameterTypes.length; ++pt) {
					String parameterTypeName = DataTypes
							.getTypeName(parameterTypes[pt]);

					// Create an object to add it into the JSON Array

					JSONObject currentParameter = new JSONObject();
					currentParameter.put("Parameter Type", parameterTypeName);

					// Add the Object to the jsonArray
					parameterArray.add(currentParameter);
				}
				signatureObject.put("Parameter Array", parameterArray);
				signatureArray.add(signatureObject);
			}
			udfObject.put("Signature Array", signatureArray);
			UDFArray.add(udfObject);
		}

		nsObject.put("UDF Function Array", UDFArray);
		if (logger.isLoggable(WsLevel.FINER)) {
			logger
					.logp(
							WsLevel.FINER,
							CLASSNAME,
							"addUDFArrayToNamespaceObject(JSONObject nsObject, List<XPathFunctionSignature> signatures)",
							"Exit");
		}
	}
}

package com.ibm.wbimonitor.xml.server.gen.exp;

import java.net.URI;

/**
 * The signature of one user-defined function: its namespace, local name, description, and the
 * data type codes (see DataTypes) of its result and arguments.
 */
public class XPathFunctionSignature {

	private URI namespace;
	private String localName;
	private String description;
	private int returnType;
	private int[] argumentTypes;

	public XPathFunctionSignature(URI namespace, String localName,
			String description, int returnType, int[] argumentTypes) {
		this.namespace = namespace;
		this.localName = localName;
		this.description = description;
		this.returnType = returnType;
		this.argumentTypes = argumentTypes;
	}

	public URI getNamespace() {
		return namespace;
	}

	public String getLocalName() {
		return localName;
	}

	public String getDescription() {
		return description;
	}

	public int getReturnType() {
		return returnType;
	}

	public int[] getArgumentTypes() {
		return argumentTypes;
	}
}

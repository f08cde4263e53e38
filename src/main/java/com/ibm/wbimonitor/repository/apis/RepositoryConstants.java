package com.ibm.wbimonitor.repository.apis;

/**
 * Names of the repository object types, as used in not-found messages.
 */
public interface RepositoryConstants {

	String MODEL_VERSION = "Model Version";

	String INSTANCE = "Instance";
}

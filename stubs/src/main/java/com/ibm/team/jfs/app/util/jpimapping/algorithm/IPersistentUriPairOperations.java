/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): the outcome of applying URL
 * mappings: the changes to make to the stored JPI mapping table, and the URL mappings that result
 * (the given ones plus derived ones).
 */
package com.ibm.team.jfs.app.util.jpimapping.algorithm;

import java.util.List;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;

public interface IPersistentUriPairOperations {

	List<URIPairOperation> getJpiTableOperations();

	List<URIPair> getUrlMappings();
}

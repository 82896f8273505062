/*
 * Constants naming the plain-text folder properties a query can ask for, both in the NAV
 * namespace; the private constructor keeps the class from being instantiated.
 */
package com.ibm.rdm.repository.client.query.model.properties;

import com.ibm.rdm.repository.client.query.model.QueryNamespace;

/**
 * Properties of folders.
 */
public class FolderProperties {

	public static final QueryProperty<String> NAME = new QueryProperty<String>(QueryNamespace.NAV, "name"); //$NON-NLS-1$
	public static final QueryProperty<String> SUMMARY = new QueryProperty<String>(QueryNamespace.NAV, "summary"); //$NON-NLS-1$

	private FolderProperties() {
	}
}

package com.ibm.rdm.repository.client.query;

/**
 * Properties of the elements inside an artifact.
 */
public class ElementProperties {

	/**
	 * Id of an element within its artifact, not of the artifact itself.
	 */
	public static final QueryProperty<String> ID = QueryProperty.newStringProperty("id"); //$NON-NLS-1$

	private ElementProperties() {
	}
}

package com.ibm.rdm.repository.client.query.model.properties;

import com.ibm.rdm.repository.client.query.model.QueryNamespace;

/**
 * The Dublin Core properties of the resources, by the dc predicates the server keeps them in.
 */
public class DublinCoreProperties {

	/**
	 * These are the same objects as ResourceProperties.TITLE and DESCRIPTION. Only IDENTIFIER is
	 * new here.
	 */
	public static final QueryProperty<String> TITLE = ResourceProperties.TITLE;
	public static final QueryProperty<String> DESCRIPTION = ResourceProperties.DESCRIPTION;
	public static final QueryProperty<String> IDENTIFIER = new QueryProperty<String>(QueryNamespace.DC, "identifier"); //$NON-NLS-1$

	private DublinCoreProperties() {
	}
}

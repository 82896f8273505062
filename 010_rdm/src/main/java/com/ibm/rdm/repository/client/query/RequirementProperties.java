/*
 * Declares three string query properties for requirements, each built with
 * QueryProperty.newStringProperty so the server's text is kept as is; the class only holds these
 * constants and cannot be instantiated.
 */
package com.ibm.rdm.repository.client.query;

/**
 * Properties of requirements linked to RequisitePro.
 */
public class RequirementProperties {

	public static final QueryProperty<String> REQPROID_PROPERTY = QueryProperty.newStringProperty("reqProId"); //$NON-NLS-1$
	public static final QueryProperty<String> REQPROTAG_PROPERTY = QueryProperty.newStringProperty("reqProTag"); //$NON-NLS-1$
	public static final QueryProperty<String> LINKTOREQPRO_PROPERTY = QueryProperty.newStringProperty("linkToReqPro"); //$NON-NLS-1$

	private RequirementProperties() {
	}
}

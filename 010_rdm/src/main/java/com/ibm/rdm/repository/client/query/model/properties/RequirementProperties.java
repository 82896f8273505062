package com.ibm.rdm.repository.client.query.model.properties;

import com.ibm.rdm.repository.client.query.model.QueryNamespace;

/**
 * Properties of requirement entries.
 */
public class RequirementProperties {

	/**
	 * The display name of the requirement's type (its first attribute group); the client sets it on
	 * the entries it lists, to show and sort them by type.
	 */
	public static final QueryProperty<String> REQTYPE_PROPERTY = new QueryProperty<String>(QueryNamespace.REQ, "requirementType"); //$NON-NLS-1$

	/**
	 * The RequisitePro tag of a requirement that RequisitePro manages; most requirements have none.
	 */
	public static final QueryProperty<String> REQPROTAG_PROPERTY = new QueryProperty<String>(QueryNamespace.REQ, "reqProTag").setOptional(true); //$NON-NLS-1$

	/**
	 * The link to the RequisitePro requirement that manages a requirement; none for an unmanaged one.
	 */
	public static final QueryProperty<String> LINKTOREQPRO_PROPERTY = new QueryProperty<String>(QueryNamespace.REQ, "linkToReqPro").setOptional(true); //$NON-NLS-1$

	/**
	 * Only constants live here, so no instance is ever made; each property is one static object
	 * used by every query that asks for or reads it.
	 */
	private RequirementProperties() {
	}
}

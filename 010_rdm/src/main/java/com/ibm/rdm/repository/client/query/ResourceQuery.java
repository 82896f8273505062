package com.ibm.rdm.repository.client.query;

/**
 * Conditions on the common resource properties.
 */
public class ResourceQuery {

	private ResourceQuery() {
	}

	/**
	 * The resource's format (dc:format); set the wanted types with is or isNot.
	 */
	public static QueryParameter<String> newMimeTypesParameter() {
		return new XStringParameter(XQuery.dc_namespace_var + ":format") { //$NON-NLS-1$
			protected String getUriParamName() {
				return "format"; //$NON-NLS-1$
			}
		};
	}
}

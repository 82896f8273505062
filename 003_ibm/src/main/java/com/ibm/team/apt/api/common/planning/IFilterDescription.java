package com.ibm.team.apt.api.common.planning;

/**
 * A filter description defining the implementation of the filter and its configuration.
 */
public interface IFilterDescription extends IConfigurationElement {
	
	/**
	 * Implementation names for quick-query filters, matched against a filter description's
	 * implementation name.
	 */
	final static String QUICK_QUERY_CTOR = "com.ibm.team.apt.shared.ui.internal.filter.QuickQueryFilter"; //$NON-NLS-1$
	final static String CUSTOM_QUICK_QUERY_CTOR = "com.ibm.team.apt.shared.ui.internal.filter.CustomQuickQueryFilter"; //$NON-NLS-1$
}

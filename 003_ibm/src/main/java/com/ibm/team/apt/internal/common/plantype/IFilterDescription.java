/*
 * Declares the plan-configuration filter element, stored under the "filter" path, along with
 * shared constants naming two quick-query filter implementations and three built-in filter
 * identifiers.
 */
package com.ibm.team.apt.internal.common.plantype;

import com.ibm.team.apt.internal.common.process.ConfigurationData;
import com.ibm.team.apt.internal.common.process.Path;

/**
 * Equality of filter elements is delegated to the ConfigurationElementEquality class named here.
 */
@ConfigurationData(value = "com.ibm.team.apt.configuration.planConfigurationElement", equality=IConfigurationElement.ConfigurationElementEquality.class) //$NON-NLS-1$
@Path("filter") //$NON-NLS-1$
public interface IFilterDescription extends IPlanConfigurationElement {
	
	final static String QUICK_QUERY_CTOR = "com.ibm.team.apt.shared.ui.internal.filter.QuickQueryFilter"; //$NON-NLS-1$
	final static String CUSTOM_QUICK_QUERY_CTOR = "com.ibm.team.apt.shared.ui.internal.filter.CustomQuickQueryFilter"; //$NON-NLS-1$
	
	/**
	 * These are filter identifiers, not implementation names like the two constants above.
	 */
	final static String OWNED_BY_ME = "com.ibm.team.apt.filter.ownedByMe"; //$NON-NLS-1$
	final static String OWNED_BY_OTHERS = "com.ibm.team.apt.filter.ownedByOthers"; //$NON-NLS-1$
	final static String ARCHIVED_GROUPS = "com.ibm.team.apt.filter.archivedGroups"; //$NON-NLS-1$
}

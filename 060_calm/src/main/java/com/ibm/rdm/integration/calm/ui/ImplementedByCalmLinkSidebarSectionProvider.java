/*
 * Sets the section's link type to ImplementedBy and titles it with Implemented_By_Count bound to
 * the cached link count.
 */
package com.ibm.rdm.integration.calm.ui;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmMessages;

import org.eclipse.osgi.util.NLS;

/**
 * Sidebar section provider for Implemented By links.
 */
public class ImplementedByCalmLinkSidebarSectionProvider extends AbstractCalmLinkSidebarSectionProvider{	

	@Override
	public OSLCLinkType getLinkType() {
		return OSLCLinkType.ImplementedBy;
	}
	
	public String getSectionName() {
		return NLS.bind(CalmMessages.Implemented_By_Count,getLinkCount());
	}
	
}

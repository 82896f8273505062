/*
 * Sets the section's link type to ValidatedBy and titles it with Validated_By_Count bound to the
 * cached link count.
 */
package com.ibm.rdm.integration.calm.ui;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmMessages;

import org.eclipse.osgi.util.NLS;

public class ValidatedByCalmLinkSidebarSectionProvider extends AbstractCalmLinkSidebarSectionProvider{	

	@Override
	public OSLCLinkType getLinkType() {
		return OSLCLinkType.ValidatedBy;
	}	
	
	public String getSectionName() {
		return NLS.bind(CalmMessages.Validated_By_Count,getLinkCount());
	}
}

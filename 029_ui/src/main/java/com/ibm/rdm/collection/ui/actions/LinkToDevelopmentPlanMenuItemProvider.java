/*
 * Menu entry for linking to a development plan: it fixes the link type to ImplementedBy and gives
 * its title and iteration plan icon to the shared plan-link base class.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.ui.Icons;

import org.eclipse.jface.resource.ImageDescriptor;

public class LinkToDevelopmentPlanMenuItemProvider extends AbstractLinkToPlanMenuItemProvider{

	@Override
	protected OSLCLinkType getLinkType() {
		return OSLCLinkType.ImplementedBy;
	}

	@Override
	public String getActionTitle() {
		return CalmMessages.CreateCalmLinkAction_LinkToDevelopmentPlan;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return Icons.LINK_TO_ITERATION_PLAN;
	}

}

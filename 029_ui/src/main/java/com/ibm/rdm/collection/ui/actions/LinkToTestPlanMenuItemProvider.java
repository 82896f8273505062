/*
 * Menu entry for linking to a test plan, giving the shared plan-link base class the ValidatedBy
 * link type, its title and the test plan icon.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.ui.Icons;

import org.eclipse.jface.resource.ImageDescriptor;

public class LinkToTestPlanMenuItemProvider extends AbstractLinkToPlanMenuItemProvider{

	@Override
	protected OSLCLinkType getLinkType() {
		return OSLCLinkType.ValidatedBy;
	}

	@Override
	public String getActionTitle() {
		return CalmMessages.CreateCalmLinkAction_LinkToTestPlan;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return Icons.LINK_TO_TEST_PLAN;
	}

}

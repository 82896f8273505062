/*
 * Saves selected editor text as a new development item linked with ImplementedBy, using the
 * work-item label and icon; all other behaviour comes from AbstractSaveAsCalmAction.
 */
package com.ibm.rdm.integration.calm.ui.actions;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.ui.Icons;

import org.eclipse.ui.IEditorPart;

public class SaveAsDevelopmentItemAction extends AbstractSaveAsCalmAction {

	public static final String ID = "com.ibm.rdm.integration.calm.ui.actions.SaveAsDevelopmentItemAction"; //$NON-NLS-1$
	
	public SaveAsDevelopmentItemAction(IEditorPart part) {
		super(part);
		setId(ID);
		setText(CalmMessages.SaveAsDevelopmentItemAction_DevelopmentItem);
		setImageDescriptor(Icons.WORK_ITEM);
	}

	/**
	 * This type is also the one calculateEnabled checks the project's links against.
	 */
	@Override
	protected OSLCLinkType getLinkType() {
		return OSLCLinkType.ImplementedBy;
	}
}

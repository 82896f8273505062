/*
 * Context-menu action that, once the user confirms, deletes the attribute group style behind an
 * EntryPart and then repopulates the surrounding attribute group list. The confirmation prompt has
 * the group's display name appended to it.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.repository.client.query.StyleProperties;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.attributegrouplist.AttributeGroupsComposite;
import com.ibm.rdm.ui.attributegrouplist.editparts.EntryPart;

import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class AttributeDeleteAction extends Action {
	private EntryPart part;
	
	public AttributeDeleteAction(EntryPart part) {
		this.part = part;
		setText(RDMUIMessages.AttributeGroupActionMenu_Delete);
		setImageDescriptor(Icons.REMOVE_SMALL_ICON);
	}
	@Override
	public void run() {
		if (MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				RDMUIMessages.EntryPart_confirmation, RDMUIMessages.EntryPart_remove_group
				+part.getModel().getProperty(StyleProperties.DISPLAYNAME_PROPERTY))) {

			try {
				// The style is deleted first, so the refresh below lists the groups without it.
				// The part's viewer control must sit directly inside an AttributeGroupsComposite
				// for the cast to succeed.
				AttributeUtil.getInstance().deleteAttributeGroupStyle(part.getModel());

				//refresh the results
				AttributeGroupsComposite composite = (AttributeGroupsComposite) part.getViewer().getControl().getParent();
				composite.populateResults();

			} catch (IOException e) {
				// A failed delete shows the exception message and skips the refresh, so the list
				// keeps showing the group.
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						RDMUIMessages.EntryPart_error, e.getMessage());
			}
		}

	}

}

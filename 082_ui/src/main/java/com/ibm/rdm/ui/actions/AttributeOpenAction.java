/*
 * Menu action that opens the EntryPart's attribute group dialog, passing along on every run the
 * isWritable flag given at construction.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.attributegrouplist.editparts.EntryPart;

import org.eclipse.jface.action.Action;

public class AttributeOpenAction extends Action {
	private EntryPart part;
	private boolean isWritable;
	
	public AttributeOpenAction(EntryPart part, boolean isWritable) {
		this.part = part;
		this.isWritable = isWritable;
		setText(RDMUIMessages.AttributeGroupActionMenu_Open);
	}
	@Override
	public void run() {
		part.openAttributeGroupDialog(isWritable);
	}

}

/*
 * Builds the context menu for one attribute group entry: an open action that is always present and
 * gets the writable flag, plus a delete action that is added only when writable.
 */
package com.ibm.rdm.ui.attributegrouplist.editparts;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.actions.AttributeDeleteAction;
import com.ibm.rdm.ui.actions.AttributeOpenAction;

import org.eclipse.jface.action.MenuManager;

final class AttributeActionMenu extends MenuManager
{
	public AttributeActionMenu( EntryPart part, boolean isWritable )
	{
		super(RDMUIMessages.AttributeGroupActionMenu);
        add( new AttributeOpenAction(part, isWritable));
        if( isWritable )
        	add( new AttributeDeleteAction( part ));
	}
}

/*
 * Adds this editor's extra actions to the base rich-text action bar: its retarget actions after
 * the base ones, and a toolbar section after the base items.
 */
package com.ibm.rdm.ui.richtext.ex.parts;

import com.ibm.rdm.ui.richtext.RichTextActionBarContributor;
import com.ibm.rdm.ui.richtext.ex.actions.RPCRichTextActionFactory;

import java.util.List;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;

public class RPCRichTextActionBarContributor extends RichTextActionBarContributor {

	


		@Override
		protected void contributeRetargetActions(List retargetActions) {
			
			super.contributeRetargetActions(retargetActions);
			RPCRichTextActionFactory.contributeRetargetActions(retargetActions);
		}
	
		@Override
		public void contributeToToolBar(IToolBarManager toolBarManager) {
			super.contributeToToolBar(toolBarManager);
			// The separator splits the base items from the link, search and image items, which are
			// added in that order.
			toolBarManager.add(new Separator());
			
			RPCRichTextActionFactory.contributeLinkItems(toolBarManager, getActionRegistry());
			RPCRichTextActionFactory.contributeSearchtems(toolBarManager, getActionRegistry());
			RPCRichTextActionFactory.contributeImageItem(toolBarManager, getActionRegistry());
		}
}

/*
 * Defines a workbench action delegate that opens the term search dialog without a resource
 * context. The action is enabled only while a default repository is configured, and it checks this
 * again on each selection change.
 */
package com.ibm.rdm.ba.glossary.ui.ga.actions;

import com.ibm.rdm.ba.glossary.ui.ga.dialog.SearchTermsDialog;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.actions.AbstractActionDelegate;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class SearchTermsAction extends AbstractActionDelegate {

	/**
	 * Tests only whether a default repository exists; the current selection plays no part.
	 */
	protected boolean calculateEnabled()
	{
		Repository repo=RepositoryList.getInstance().getDefaultRepository();
		if(repo==null){
			return false;
		}
		return true;
	}
	public SearchTermsAction() {
	}

	public void run(IAction action) {		   
		// Passing null for both the display text and the resource URL opens the dialog with no
		// starting text and no resource.
		SearchTermsDialog dlg = new SearchTermsDialog(window.getShell(),null,null);
		dlg.setShowCloseButton(true);
		dlg.open();
	}


	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		// A null action is skipped, so enablement is only updated when the framework supplies an
		// action.
		if (action != null)
			action.setEnabled(calculateEnabled());
	}
	
}

/*
 * Saves a richtext selection as a new requirement by giving the base save-as action a requirement
 * wizard built from the selected content. init assigns the action id.
 */
package com.ibm.rdm.requirement.ui.action;

import com.ibm.rdm.requirement.ui.wizards.NewRequirementWizard;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.ui.richtext.ex.actions.AbstractSaveSelectionAsAction;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;

import java.util.List;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Action to save a richtext selection as a new requirement
 */
public class SaveSelectionAsRequirementAction extends AbstractSaveSelectionAsAction {
	
	public static final String ACTION_ID = "com.ibm.rdm.richtext.requirement.ui.action.SaveSelectionAsRequirementAction"; //$NON-NLS-1$
	
	/**
	 * ctor
	 * 
	 * @param provider
	 */
	public SaveSelectionAsRequirementAction(IWorkbenchPart provider) {
		super(provider);
	}

	/**
	 * init
	 */
	@Override
	protected void init() {
		setId(ACTION_ID);
	}


	@Override
	protected NewDocumentWizard getNewDocumentWizard(List<FlowType> contents) {
		// The selected flow content seeds the new requirement wizard, which produces the saved
		// document.
		return new NewRequirementWizard(contents);
	}

}

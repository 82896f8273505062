/*
 * Save-selection action whose wizard is a UsecaseResourceWizard built from the selected flow
 * contents; the base class handles the rest.
 */
package com.ibm.rdm.ba.client.ui.actions;

import com.ibm.rdm.ba.client.ui.wizards.UsecaseResourceWizard;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.ui.richtext.ex.actions.AbstractSaveSelectionAsAction;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;

import java.util.List;

import org.eclipse.ui.IWorkbenchPart;

public class SaveSelectionAsUseCaseAction extends AbstractSaveSelectionAsAction {
	public static final String ACTION_ID = "com.ibm.rdm.ba.client.ui.actions.SaveSelectionAsUseCaseAction";

	public SaveSelectionAsUseCaseAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Gives the action its fixed id, so that the id matches ACTION_ID.
	 */
	protected void init() {
		setId(ACTION_ID);
	}

	/**
	 * The contents list is passed straight into the new wizard.
	 */
	protected NewDocumentWizard getNewDocumentWizard(List<FlowType> contents) {
		return new UsecaseResourceWizard(contents);
	}
	
}

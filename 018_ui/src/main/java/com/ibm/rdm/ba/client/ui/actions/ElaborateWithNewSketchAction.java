/*
 * Elaborate action that links a selected process task to a sketch created by the wizard registered
 * as "com.ibm.sid.rdm.sketchWizard". It looks that wizard up in the workbench's new-wizard
 * registry on each creation and otherwise relies on the base class for link lookup, navigation and
 * link creation.
 */
package com.ibm.rdm.ba.client.ui.actions;

import com.ibm.rdm.ba.client.ui.RDMClientUIMessages;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TaskEditPart;
import com.ibm.rdm.ba.ui.actions.IBAElaborateActionFactory;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;

public class ElaborateWithNewSketchAction extends AbstractElaborateWithNewAction {
	public static final String ID = IBAElaborateActionFactory.ElaborateActionType.elaborateWithSketch.name();

	public ElaborateWithNewSketchAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected NewDocumentWizard getNewDocumentWizard() {

		// The wizard is looked up by its registered id in the workbench's new-wizard registry
		// rather than constructed directly.
		IWizardRegistry registry = getWorkbenchPart().getSite()
				.getWorkbenchWindow().getWorkbench().getNewWizardRegistry();
		IWizardDescriptor wizardsDescriptor = registry
				.findWizard("com.ibm.sid.rdm.sketchWizard");

		NewDocumentWizard wizard = null;
		try {
			// A CoreException is logged and null is returned, which makes the base class log that
			// no wizard was found.
			wizard = (NewDocumentWizard) wizardsDescriptor.createWizard();
		} catch (CoreException e) {
			RDMPlatform.log(ProcessUIPlugin.getPluginId(), e);
		}
		return wizard;
	}

	@Override
	protected String getCreateElaborationLinkText() {
		return RDMClientUIMessages.ElaborateWithNewSketchAction_elaborateWithNewSketchActionLabel;
	}

	@Override
	protected String getElaborationRelationKeyword() {
		// The relationship value that marks a sketch elaboration link.
		return "user-interface-elaboration";
	}

	@Override
	protected String getNavigateElaborationLinkText() {
		return RDMClientUIMessages.ElaborateWithNewSketchAction_navigateSketchElaborationActionLabel;
	}

	public String getId() {
		return ID;
	}

	/**
	 * Only a single TaskEditPart qualifies; any other selection disables the action before the
	 * base check runs.
	 */
	@Override
	protected boolean calculateEnabled() {

		Object selectedObject = getSingleSelection();
		if (selectedObject instanceof TaskEditPart) {
			return super.calculateEnabled();
		} else {
			return false;
		}

	}

}

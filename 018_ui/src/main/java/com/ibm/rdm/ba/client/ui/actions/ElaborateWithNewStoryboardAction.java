/*
 * Elaborate action that links a selected lane or use case to a storyboard created by the wizard
 * registered as "com.ibm.sid.rdm.storyWizard". Lanes take their element from
 * resolveSemanticElement instead of the notation view, and getElement supplies that element to
 * both the enablement check and the link lookup in the base class.
 */
package com.ibm.rdm.ba.client.ui.actions;

import com.ibm.rdm.ba.client.ui.RDMClientUIMessages;
import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.ui.actions.IBAElaborateActionFactory;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.UseCaseEditPart;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;

public class ElaborateWithNewStoryboardAction extends AbstractElaborateWithNewAction {
	
	public static final String ID = IBAElaborateActionFactory.ElaborateActionType.elaborateWithStoryboard.name();

	public ElaborateWithNewStoryboardAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected NewDocumentWizard getNewDocumentWizard() {

		IWizardRegistry registry = getWorkbenchPart().getSite()
				.getWorkbenchWindow().getWorkbench().getNewWizardRegistry();
		IWizardDescriptor wizardsDescriptor = registry
				.findWizard("com.ibm.sid.rdm.storyWizard");

		NewDocumentWizard wizard = null;
		try {
			// A CoreException is logged and null is returned; the base class then logs that no
			// wizard was found.
			wizard = (NewDocumentWizard) wizardsDescriptor.createWizard();
		} catch (CoreException e) {
			RDMPlatform.log(ProcessUIPlugin.getPluginId(), e);
		}
		return wizard;
	}

	@Override
	protected String getCreateElaborationLinkText() {
		return RDMClientUIMessages.ElaborateWithNewStoryboardAction_elaborateWithNewStoryboardActionLabel;
	}

	@Override
	protected String getElaborationRelationKeyword() {
		// The relationship value that marks a storyboard elaboration link.
		return "storyboard-elaboration";
	}

	@Override
	protected String getNavigateElaborationLinkText() {
		return RDMClientUIMessages.ElaborateWithNewStoryboardAction_navigateStoryboardElaborationActionLabel;
	}

	@Override
	protected boolean calculateEnabled() {

		// Unlike the sketch and use-case actions, this one accepts lanes and use cases but not
		// tasks.
		Object selectedObject = getSingleSelection();
		if (selectedObject instanceof LaneEditPart || 
			selectedObject instanceof UseCaseEditPart) {
			return super.calculateEnabled();
		} else {
			return false;
		}

	}
	
	public String getId() {
		return ID;
	}

	/**
	 * Overridden because the base class's getElement reads the notation view's element directly,
	 * and lanes must resolve theirs first.
	 */
	@Override
	protected EObject getElement() {

		GraphicalEditPart ep = getGraphicalEditPart();
		if (ep instanceof LaneEditPart) {
			// This value feeds both calculateEnabled and navigateElaborationLink through the base
			// class.
			return ((LaneEditPart)ep).resolveSemanticElement();
		}
		return super.getElement();
	}

}

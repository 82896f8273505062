/*
 * Elaborate action that links a selected process task to a new use-case diagram created with
 * UsecaseDiagramWizard. It offers itself only for a single TaskEditPart and then applies the base
 * class's link-or-navigate logic.
 */
package com.ibm.rdm.ba.client.ui.actions;

import com.ibm.rdm.ba.client.ui.RDMClientUIMessages;
import com.ibm.rdm.ba.client.ui.wizards.UsecaseDiagramWizard;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TaskEditPart;
import com.ibm.rdm.ba.ui.actions.IBAElaborateActionFactory;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;

import org.eclipse.ui.IWorkbenchPart;

public class CreateNewSystemUseCaseAction extends AbstractElaborateWithNewAction {

    /**
     * The id is the enum constant's name, so it stays in step with the factory's type.
     */
    public static final String ID = IBAElaborateActionFactory.ElaborateActionType.elaborateWithUseCase.name();

	public CreateNewSystemUseCaseAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected NewDocumentWizard getNewDocumentWizard() {
		return new UsecaseDiagramWizard();
	}

	@Override
	protected String getCreateElaborationLinkText() {
		return RDMClientUIMessages.CreateNewSystemUseCaseActionLabel;
	}

	@Override
	protected String getElaborationRelationKeyword() {
		// Links carrying this relationship are the ones this action finds and creates.
		return "usecase-association";
	}

	@Override
	protected String getNavigateElaborationLinkText() {
		return RDMClientUIMessages.NavigateToSystemUseCaseActionLabel;
	}
	
	public String getId() {
		return ID;
	}

	/**
	 * Checks the edit part type before the base check, which itself only needs an Element.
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

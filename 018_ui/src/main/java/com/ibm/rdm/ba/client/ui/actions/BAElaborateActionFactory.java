/*
 * Maps each elaborate action type to a fresh action bound to the given workbench part, one new
 * instance per call.
 */
package com.ibm.rdm.ba.client.ui.actions;

import com.ibm.rdm.ba.ui.actions.IBAElaborateActionFactory;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

public class BAElaborateActionFactory implements IBAElaborateActionFactory {

	public IAction getAction(
			IBAElaborateActionFactory.ElaborateActionType type,
			IWorkbenchPart part) {

		switch (type) {
		case elaborateWithStoryboard:
			return new ElaborateWithNewStoryboardAction(part);
		case elaborateWithSketch:
			return new ElaborateWithNewSketchAction(part);
		case elaborateWithUseCase:
			return new CreateNewSystemUseCaseAction(part);
		}
		// Any type without a case, including null-free unknown values, yields null.
		return null;
	}

}

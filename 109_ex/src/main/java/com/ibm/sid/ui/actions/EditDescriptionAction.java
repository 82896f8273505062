/*
 * Lets the user retype the description of the single selected model element. getElement drives
 * both enablement and run, so the action works only on a selection of exactly one edit part whose
 * model is a ModelElement; run shows the current description as plain text in an input dialog and,
 * on OK, executes a command that sets the description feature to the text wrapped by toBody.
 */
package com.ibm.sid.ui.actions;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.gef.commands.SetStructuralFeatureCommand;
import com.ibm.sid.model.diagram.ModelElement;
import com.ibm.sid.ui.rdm.Messages;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Edits the description of the one selected sketch element.
 */
public class EditDescriptionAction extends SelectionAction {

	public static final String ID = "com.ibm.sid.description"; //$NON-NLS-1$

	private final GraphicalViewer viewer;

	public EditDescriptionAction(IWorkbenchPart part, GraphicalViewer viewer) {
		super(part);
		this.viewer = viewer;
		setId(ID);
		setText(Messages.EditDescriptionAction_Text);
	}

	private ModelElement getElement() {
		// An empty selection, several objects, or an edit part whose model is not a ModelElement
		// all give null, which disables the action.
		List<?> selection = getSelectedObjects();
		if (selection.size() == 1 && selection.get(0) instanceof EditPart
				&& ((EditPart) selection.get(0)).getModel() instanceof ModelElement)
			return (ModelElement) ((EditPart) selection.get(0)).getModel();
		return null;
	}

	protected boolean calculateEnabled() {
		return getElement() != null;
	}

	public void run() {
		ModelElement element = getElement();
		if (element == null)
			return;
		InputDialog dialog = new InputDialog(viewer.getControl().getShell(), getText(), Messages.EditDescriptionAction_Prompt,
				element.getDescriptionAsText(), null);
		if (dialog.open() != Window.OK)
			return;
		// The new body replaces the whole description, so any formatting in the old one is lost.
		execute(new SetStructuralFeatureCommand(getText(), element, BasePackage.Literals.ELEMENT__DESCRIPTION, toBody(dialog.getValue())));
	}

	/**
	 * The description as rich text: one paragraph holding the given text.
	 */
	static Body toBody(String text) {
		// For "abc" the result is a Body holding one Paragraph holding one TextRun with text
		// "abc".
		Body body = RichtextFactory.eINSTANCE.createBody();
		Paragraph paragraph = RichtextFactory.eINSTANCE.createParagraph();
		TextRun run = RichtextFactory.eINSTANCE.createTextRun();
		run.setText(text);
		paragraph.getChildren().add(run);
		body.getChildren().add(paragraph);
		return body;
	}
}

/*
 * Cuts the selection. The copy half reuses UseCaseCopyAction's enablement rule and object
 * gathering to put deep copies on the clipboard and enable paste. The selected parts are then
 * deleted through one transactional command run on the editor's command stack.
 */
package com.ibm.rdm.ba.usecase.ui.actions;

import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.ui.diagram.actions.CutAction;
import com.ibm.rdm.ba.usecase.ui.diagram.part.UseCaseDiagramEditor;
import com.ibm.rdm.richtext.model.util.RichTextCopier;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class UseCaseCutAction extends CutAction {

	/**
	 * Cast in the constructor, so this action requires a UseCaseDiagramEditor part.
	 */
	private UseCaseDiagramEditor editor;

	public UseCaseCutAction(IWorkbenchPart part) {
		super(part);
		this.editor = (UseCaseDiagramEditor) part;
	}

	protected boolean calculateEnabled() {
		return UseCaseCopyAction.canCopyFrom(editor);
	}

	public void run() {
		// Uses the raw selection: getCopyObjects drops dependants itself, but the delete request
		// below still goes to every selected part.
		final List<EditPart> editParts = editor.getActiveGraphicalViewer()
				.getSelectedEditParts();
		// COPY
		Collection<EObject> objects = UseCaseCopyAction.getCopyObjects(editParts);
		RichTextCopier copier = new RichTextCopier();
		Collection<EObject> copiedObj = copier.copyAll(objects);
		copier.copyReferences();
		Clipboard.getDefault().setContents(copiedObj);
		ActionRegistry registry = (ActionRegistry) editor
				.getAdapter(ActionRegistry.class);
		registry.getAction(ActionFactory.PASTE.getId()).setEnabled(true);
		
		// The action's label, with its accelerator text removed, names the command.
		final String id = getText();
		
		ICommand command = new AbstractTransactionalCommand(
				editor.getEditingDomain(), Action.removeAcceleratorText(id)) {

			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {

				// The compound is executed directly inside doExecute, so the deletions run within
				// this command's transaction rather than as separate stack entries. Parts that
				// return no delete command are skipped.
				CompoundCommand compoundCmd = new CompoundCommand();
				GroupRequest deleteReq = new GroupRequest(
						RequestConstants.REQ_DELETE);
				// Every part receives the same request listing the whole selection.
				deleteReq.setEditParts(editParts);
				for (EditPart object : editParts) {
					Command cmd = object.getCommand(deleteReq);
					if (cmd != null)
						compoundCmd.add(cmd);
				}
				compoundCmd.execute();

				return Status.OK_STATUS;
			}

		};

		// invoke the command execution via the command stack
		getCommandStack().execute(new ICommandProxy(command));
	}
}

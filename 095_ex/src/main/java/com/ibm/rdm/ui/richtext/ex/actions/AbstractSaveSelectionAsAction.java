/*
 * Moves the selected rich text into a new document and leaves an embedded reference to that
 * document in its place. The action is enabled only for a non-empty selection range. run rejects
 * selections that touch a table, copies the range into a Body, and hands its children to a wizard
 * that a subclass supplies. Only when that wizard finishes is the range removed and an embed of
 * the created URI inserted where the removal leaves off.
 */
package com.ibm.rdm.ui.richtext.ex.actions;

import com.ibm.rdm.gef.text.AppendableCommandStack;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.ui.gef.commands.CommandExecutionException;
import com.ibm.rdm.ui.richtext.actions.SelectionRangeAction;
import com.ibm.rdm.ui.richtext.commands.AppendableEditCommand;
import com.ibm.rdm.ui.richtext.commands.CopyContents;
import com.ibm.rdm.ui.richtext.commands.RemoveRange2;
import com.ibm.rdm.ui.richtext.commands.SmartCopier;
import com.ibm.rdm.ui.richtext.editparts.TableDataPart;
import com.ibm.rdm.ui.richtext.ex.Messages;
import com.ibm.rdm.ui.richtext.ex.commands.EmbedRichtext;
import com.ibm.rdm.ui.richtext.util.TableUtil;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractSaveSelectionAsAction extends
		SelectionRangeAction {

	public AbstractSaveSelectionAsAction(IWorkbenchPart part) {
		super(part);
		// Turns off lazy enablement, so enablement is computed on refresh and kept, instead of
		// calling calculateEnabled on every isEnabled query.
		setLazyEnablementCalculation(false);
	}

	protected abstract NewDocumentWizard getNewDocumentWizard(List<FlowType> list);

	protected boolean calculateEnabled() {
		SelectionRange range = getSelectionRange();
		// A null range, or an empty one such as a bare caret, disables the action, which is why
		// run uses the range without a null check.
		if (range == null || range.isEmpty())
			return false;
		return true;
	}

	public void setSelection(ISelection selection) {
		super.setSelection(selection);
	}

	public void run() {
		SelectionRange range = getSelectionRange();
		// Do not allow copying of selections from a table
		TableDataPart beginTableData = TableUtil.getTableDataPart(range.begin.part);
		TableDataPart endTableData = TableUtil.getTableDataPart(range.end.part);
		// If either endpoint sits inside a table cell, the error is shown to the user and the
		// exception is then thrown, which ends run before anything is copied or opened.
		if (beginTableData != null || endTableData != null) {
			CommandExecutionException commandExecutionException = new CommandExecutionException(
					Messages.AbstractSaveSelectionAsAction_ErrorSelectionSavedFromTable);
			MessageDialog.openError(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell(),
					CommandExecutionException.ERROR_TITLE,
					commandExecutionException.getMessage());
			throw commandExecutionException;
		}

		SmartCopier copier = new SmartCopier((FlowLeaf) range.begin.part.getModel(), range.begin.offset, (FlowLeaf) range.end.part
				.getModel(), range.end.offset);
		CopyContents contents = copier.copy();
		
		// create a body for the source selection
		Body body = null;
		FlowContainer container = contents.getFullBlock();
		// The copied full block is used as is when it is already a Body; otherwise its children
		// are added to a fresh Body at index 0, so the wizard receives Body children in both
		// cases.
		if (container instanceof Body)
			body = (Body) container;
		else {
			body = RichtextFactory.eINSTANCE.createBody();
			body.adaptAndAdd(container.getChildren(), 0);
		}

		// The editor's own resource is fetched with all properties and passed to the wizard as its
		// initial selection.
		Entry entry = FetchProperties.fetch(getWorkbenchPart()
				.getAdapter(Resource.class), null, ResourceProperties.ALL_PROPERTIES);
		IStructuredSelection selection = new StructuredSelection(entry);

		NewDocumentWizard wizard = getNewDocumentWizard(body.getChildren());
		wizard.init(getWorkbenchPart().getSite().getWorkbenchWindow()
				.getWorkbench(), selection);
		WizardDialog wizardDialog = new WizardDialog(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell(), wizard);

		// Cancelling, or a finish the wizard did not accept, leaves the document unchanged.
		if (wizardDialog.open() == IDialogConstants.OK_ID
				&& wizard.isFinishAccepted()) {

			FlowLeaf begin = (FlowLeaf) range.begin.part.getModel();
			FlowLeaf end = (FlowLeaf) range.end.part.getModel();
			
			AppendableEditCommand cmd = new AppendableEditCommand(
					Messages.RPCRichTextContextMenu_SaveSelectionAs);
			cmd.setUndoRange(range);
			
			// The removal runs first because the embed position comes from its resulting range:
			// the left end of what remains once the selection is gone.
			RemoveRange2 removeRange = new RemoveRange2(begin, range.begin.offset, end, range.end.offset);
			cmd.appendEdit(removeRange);
			execute(cmd);
			
			EmbedRichtext embed = new EmbedRichtext((FlowLeaf)removeRange.getResultingRange().left.model, removeRange.getResultingRange().left.offset, wizard.getCreatedURI());
			// The embed is appended to the same command, and executePending runs it; the cast
			// requires the command stack to be an AppendableCommandStack.
			cmd.appendEdit(embed);
			((AppendableCommandStack) getCommandStack()).executePending(cmd);
		}
	}
}

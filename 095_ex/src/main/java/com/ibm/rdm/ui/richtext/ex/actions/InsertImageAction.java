/*
 * Inserts a repository image at the caret of a rich-text editor as one undoable edit. run() asks
 * getURI() for a resource through a query dialog, getCommand() turns the result into a
 * NonAppendingEditCommand holding the edit from getInsertObject(), and execute() runs it.
 * Subclasses change what can be picked and what gets inserted by overriding getURI() and
 * getInsertObject(). getDefaultProject() scopes the dialog to the project of the open editor's
 * input.
 */
package com.ibm.rdm.ui.richtext.ex.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.ui.dialogs.ImageQueryDialog;
import com.ibm.rdm.ui.dialogs.ResourceQueryDialog;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;
import com.ibm.rdm.ui.richtext.actions.SelectionRangeAction;
import com.ibm.rdm.ui.richtext.commands.InsertImage;
import com.ibm.rdm.ui.richtext.commands.InsertObject;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.ex.Messages;
import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class InsertImageAction extends SelectionRangeAction
{
	public InsertImageAction(IWorkbenchPart part)
	{
		super(part);		
	}
	
	protected boolean calculateEnabled() 
	{
		// Enabled whenever any selection range exists, whether it is empty or spans text.
		if (getSelectionRange() != null)
			return true;
		return false;
	}
	
	/**
	 * Returns null when no URI was chosen, and UnexecutableCommand when the selection range is
	 * gone by the time the command is built.
	 */
	protected Command getCommand(URI uri) {
		NonAppendingEditCommand cmd = null; 
		
		if (uri != null) {
			SelectionRange range = getSelectionRange(); 
			if (range == null)
				return UnexecutableCommand.INSTANCE;
			
			// The insertion point is the end the selection was extended to: the end for a forward
			// selection, the begin for a backward one. The selected text is not removed; the whole
			// range is only recorded for undo.
			TextLocation loc = range.isForward ? range.end : range.begin;
			cmd = new NonAppendingEditCommand(Messages.InsertImageAction_Insert_Object); 
			cmd.setUndoRange(range);
			cmd.appendEdit(getInsertObject((FlowLeaf)loc.part.getModel(), loc.offset, uri));
		}
		return cmd;
	}
	
	protected InsertObject getInsertObject(FlowLeaf node, int offset, URI uri) {
		return new InsertImage(node, offset, uri);
	}
	
	protected URI getURI() {
		URI uri = null;
        ResourceQueryUtil.ResourceQueryCriteria queryCriteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
		ResourceQueryDialog dialog = new ImageQueryDialog(getWorkbenchPart().getSite().getShell(),queryCriteria, false, getDefaultProject());
		dialog.setDefaultSearchFieldText("");
		dialog.setShellText(Messages.InsertImageAction_Select_Single_Image); 
		dialog.setSearchFieldLabel(Messages.InsertImageAction_Select_Image); 
		dialog.create();
		if (dialog.open() == Window.OK) {
			uri = dialog.getResult()[0];
		}
		return uri;
	}

	/**
	 * Returns null unless the part is an editor whose input URI maps to a project known to
	 * ProjectUtil.
	 */
	protected Project getDefaultProject() 
	{
		IWorkbenchPart workbenchPart = getWorkbenchPart();
		if(workbenchPart instanceof IEditorPart)
		{
			IEditorPart part = (IEditorPart) workbenchPart;
			URI uri = EditorUtil.getEditorInputURI(part);
			if(uri != null)
			{
				ProjectUtil util = ProjectUtil.getInstance();
				Project p = util.getProject(uri.toString());
				if(p != null)
				{
					return p;
				}
			}
		}

		return null; 
	}

		
	public void run()
	{
		execute(getCommand(getURI()));	
	}
	
	protected void init()
	{
		init(this);
	}
	
	/**
	 * Static so other actions can take the same id, command binding, icons and labels.
	 */
	public static void init(IAction action)
	{
		action.setId("com.ibm.rdm.ui.richtext.insertimage"); //$NON-NLS-1$
		action.setActionDefinitionId("com.ibm.rdm.ui.richtext.insertimage"); //$NON-NLS-1$
		action.setImageDescriptor(RichTextActionIds.ICON_INSERT_IMAGE);
		action.setDisabledImageDescriptor(RichTextActionIds.ICON_DISABLED_INSERT_IMAGE);	
		action.setToolTipText(Messages.InsertImageAction_Insert_Image);
		action.setText(Messages.InsertImageAction_Insert_Image_Action); 
	}
}

/*
 * Cut for the process diagram. It first copies the selection to the GEF clipboard with the same
 * ProcessCopyUtil steps as copy, then deletes the selected edit parts inside one transactional
 * command on the editor's command stack. The action is enabled only when
 * ProcessCopyUtil.canCopyFrom allows copying.
 */
package com.ibm.rdm.ba.process.ui.diagram.actions;

import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.process.ui.diagram.part.ProcessDiagramEditor;
import com.ibm.rdm.ba.ui.diagram.actions.CutAction;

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
import org.eclipse.gef.internal.GEFMessages;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.ui.IWorkbenchPart;

public class ProcessCutAction extends  CutAction{

	private ProcessDiagramEditor editor;

	public ProcessCutAction(IWorkbenchPart part) {
		super(part);
		// The part must be a ProcessDiagramEditor, or the cast fails.
		this.editor = (ProcessDiagramEditor)part;
	}
	
	@Override
	protected boolean calculateEnabled() {
	    return ProcessCopyUtil.canCopyFrom(editor);
	}

	@Override
	public void run()
	{
	    List<EditPart> editParts = (List<EditPart>)editor.getActiveGraphicalViewer().getSelectedEditParts();
	    Collection<EObject> objects = ProcessCopyUtil.findElementsToDuplicate(editParts);
	    // The clipboard is filled before the delete runs, so the copies are made from the model
	    // while it is still intact.
	    Clipboard.getDefault().setContents(ProcessCopyUtil.getCopiedObjects(ProcessCopyUtil.getViewsFromEditParts(editParts),
	          ProcessCopyUtil.getCopier(objects, editor)));        
	    final List<EditPart> finalEditPart = editParts;

        // build approprate delete-command
        ICommand command =new AbstractTransactionalCommand(editor.getEditingDomain(),"Process Cut") {

            @Override
            protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

            // Every selected part receives the same group delete request; parts that return no
            // command are skipped.
            GroupRequest deleteReq = new GroupRequest(RequestConstants.REQ_DELETE);
            deleteReq.setEditParts(finalEditPart);

            CompoundCommand compoundCmd = new CompoundCommand(GEFMessages.DeleteAction_ActionDeleteCommandName);
            for (EditPart object : finalEditPart) {
                Command cmd = object.getCommand(deleteReq);
                if (cmd != null)
                    compoundCmd.add(cmd);
            }
            // The compound command runs inside the transaction, so the whole delete goes onto the
            // stack as the single ICommandProxy below.
            compoundCmd.execute();

            return Status.OK_STATUS;
            }
        };

        getCommandStack().execute(new ICommandProxy(command));
	}
	
	@Override
	public void dispose() {
        super.dispose();
        // Drops the references to the part and the editor once the action is disposed.
        setWorkbenchPart(null);
        editor = null;
	}
}

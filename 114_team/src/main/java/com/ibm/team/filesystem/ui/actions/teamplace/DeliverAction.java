/*
 * Delivers outgoing change sets from the selected items after checking that each has a flow target
 * other than its own workspace. run gathers outgoing, associated and conflicted activities plus
 * the contexts holding uncommitted local changes into fields. It then optionally has those local
 * changes checked in by a queued repository operation before opening a dialog in which the user
 * picks the change sets to deliver. The fields are the state shared between run and these later
 * steps, which may run after run has returned.
 */
package com.ibm.team.filesystem.ui.actions.teamplace;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.ui.changes.dialogs.ChangesDialog;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnCommitUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;

public class DeliverAction extends AbstractActionDelegate {
	
	/**
	 * Filled by run and read later by deliverSelectedChanges, possibly on the asynchronous path
	 * after check-in.
	 */
	private List selectedResources;
	private Collection<IRemoteActivity> outgoingActivities;
	private Collection<IRemoteActivity> associatedOutgoingActivities;
	private Collection<IRemoteActivity> conflictedOutgoingActivities;
	private Collection<IComponentSyncContext> contextWithLocalChanges;
	/**
	 * Used as the job name, the question dialog title and the title for commit warnings.
	 */
	private static final String CHECKIN_NAME = Messages.DeliverAction_CheckinLocalChangesDialogTitle;

	public void run(final Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		// The selection comes from the delegate's stored selection rather than the selection
		// parameter.
		IStructuredSelection ss = getStructuredSelection();
		boolean hasOutgoing = true;
		selectedResources = ss.toList();
		
		// Indices 0 to 3 hold outgoing, associated outgoing and conflicted outgoing activities,
		// then the contexts with local changes, computed synchronously with a null progress
		// monitor.
		Collection[] results = ComponentSyncUtil.getRemoteActivities(selectedResources, false, new NullProgressMonitor());
		outgoingActivities = results[0];
		associatedOutgoingActivities = results[1];
		conflictedOutgoingActivities = results[2];
		contextWithLocalChanges = results[3];
		
		if (outgoingActivities.isEmpty()) {
			MessageDialog.openInformation(shell, Messages.DeliverAction_CannotDeliverTitle, Messages.DeliverAction_NoOutgoingChangeSets);
			return;
		}
		
		// every outgoing activity needs a flow target that differs from its outgoing workspace
		for (Iterator iterator = outgoingActivities.iterator(); iterator.hasNext();) {
 			IRemoteActivity activity = (IRemoteActivity) iterator.next();
 			IComponentSyncContext context = activity.getActivitySource().getModel();
 			IWorkspaceConnection ws = context.getIncomingTeamPlace();
			// Accumulates with &=; a single activity whose incoming team place is null or equals
			// its outgoing one stops the whole delivery.
			hasOutgoing &= ws != null && !ws.equals(context.getOutgoingTeamPlace());
			if(!hasOutgoing)
				break;
		}
		if (!hasOutgoing) {
			MessageDialog.openInformation(shell, Messages.DeliverAction_CannotDeliverTitle, Messages.DeliverAction_NoFlowTarget);
			return;
		}
		boolean checkinLocalChanges = false;
		// ask to include any local changes
		if (contextWithLocalChanges != null && contextWithLocalChanges.size() > 0) {
			if (MessageDialog.openQuestion(shell, CHECKIN_NAME, Messages.DeliverAction_NotIncludeLocalChangesDialogMessage)) {
				checkinLocalChanges = true;
			}
		}
			if (checkinLocalChanges) {
				checkInLocalChanges(shell, getPart());
		} else {
			deliverSelectedChanges(shell, getPart());
		}
	}
	
	private void checkInLocalChanges(final Shell shell, final IWorkbenchPart targetPart) {
		final Display display = shell.getDisplay();
		getOperationRunner().enqueue(CHECKIN_NAME, new RepositoryOperation() {
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
				// One work unit per context, each spent on committing that context's local
				// changes.
				SubMonitor progress = SubMonitor.convert(monitor, contextWithLocalChanges.size());
				WarnCommitUser problemHandler = new WarnCommitUser(shell, CHECKIN_NAME);
				for (Iterator it = contextWithLocalChanges.iterator(); it.hasNext();) {
					IComponentSyncContext context = (IComponentSyncContext)it.next();
					context.autoCommitLocalChanges(context.getLocalChangeSource().getLocalChanges(), false, problemHandler, progress.newChild(1));
				}
				// SWT widgets must be created on the display thread, so the delivery dialog is
				// posted there once all commits are done.
				display.asyncExec(new Runnable() {
					public void run() {
						deliverSelectedChanges(shell, targetPart);
					}
				});
			}
		});
	}
	
	private void deliverSelectedChanges(Shell shell, IWorkbenchPart targetPart) {
		// let the user choose which change sets to deliver
		ChangesDialog dialog = new ChangesDialog(targetPart, outgoingActivities, associatedOutgoingActivities, 
				conflictedOutgoingActivities, selectedResources, false);
		// Cancelling the dialog or choosing no change sets delivers nothing.
		if (dialog.open() == Window.OK) {
			  List activitiesToDeliver = dialog.getSelectedActivities();
			  if(activitiesToDeliver.size() > 0) {
					// Fully qualified because that delivering class shares this class's simple
					// name.
					com.ibm.team.filesystem.ui.changes.actions.DeliverAction action = new com.ibm.team.filesystem.ui.changes.actions.DeliverAction();
					action.deliver(shell, activitiesToDeliver);			  	
			  }
		}
	}
	
    public void selectionChanged(IAction action, ISelection selection) {
    	super.selectionChanged(action, selection);
		// Always enabled; empty or undeliverable selections are reported by run with an
		// information dialog instead.
		action.setEnabled(true);
	}

	/**
	 * Adapts the editor input to a resource, or returns null.
	 */
	protected Object adaptEditorInput(IEditorInput input) {
		return Adapters.getAdapter(input, IResource.class);
	}


}

/*
 * Lets the user ignore selected pending changes, which may be local changes or outgoing remote
 * change summaries. selectionChanged checks the selection and stores the accepted items in the
 * selection field. run asks for confirmation and then schedules a background job, which may show a
 * warning and then calls ignore. ignore groups the items into one IgnoreOperation per outgoing
 * connection through getOp, and then runs all of these operations inside a single workspace
 * runnable. The parent shell saved by run is reused by the dialogs that are opened later from the
 * job.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChange;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.OutgoingChangeSummaryNode;
import com.ibm.team.filesystem.rcp.core.operations.IgnoreOperation;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.dialogs.ActivityDeleteDialog;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;

public class IgnorePendingChangeAction extends AbstractActionDelegate {
    
    /**
     * Holds the items accepted by the last successful selectionChanged; run works on this set
     * rather than on its own sel argument.
     */
    private Set selection = new HashSet();
    /**
     * Saved by run so that dialogs raised later from the job thread and from display callbacks
     * have a parent shell.
     */
    private Shell parent;

    public void init(IViewPart viewPart) {
    }

    public void run(Shell shell, final IWorkbenchPage page, IStructuredSelection sel) {

        // The set starts empty, so this also guards a run that comes before any valid selection.
        if (selection.size() < 1) {
            return;
        }
        
        this.parent = shell;
        
        // Confirm the removal
        ActivityDeleteDialog deleteDialog = new ActivityDeleteDialog(shell, selection, 8);
        // Cancelling the confirmation leaves everything unchanged, and no job is scheduled.
        if (deleteDialog.open() != Window.OK) {
            return;
        }
        
        Job job = new Job(Messages.IgnorePendingChangeAction_3) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // The warning is shown inside the job before any work starts; the job waits until
                // the user closes the dialog.
                warnOfCancellation();
                try {
                    return ignore(monitor);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    return new Status(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", Messages.IgnorePendingChangeAction_4, e);
                }
            }
        };
        // The work runs off the UI thread, so run returns as soon as the job is scheduled.
        job.schedule();
    }
    
    private static final String DIALOG_TITLE = Messages.IgnorePendingChangeAction_0;
    private static final String DIALOG_TEXT = Messages.IgnorePendingChangeAction_1;
    private static final String DIALOG_PREF_TEXT = Messages.IgnorePendingChangeAction_2;
 
    /**
     * Shows the warning only while the preference key is true, and uses syncExec because this is
     * called from the job thread, not the display thread.
     */
    private void warnOfCancellation() {
        IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
        boolean prompt = store.getBoolean("warn_ignore_changed_resource");
        if (prompt) {
            parent.getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    MessageDialogWithToggle dialog = MessageDialogWithToggle.openWarning(parent.getShell(), 
                        DIALOG_TITLE, DIALOG_TEXT, DIALOG_PREF_TEXT, false, null, null);
                    if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
                        // The stored flag is the inverse of the toggle, so ticking it stores false
                        // and hides the warning next time; the value is saved only when OK is
                        // pressed.
                        boolean value = !dialog.getToggleState();
                        store.setValue("warn_ignore_changed_resource", value);
                    }
                }
            });
        }
    }

    @SuppressWarnings("restriction")
	private IStatus ignore(IProgressMonitor monitor) throws TeamRepositoryException, CoreException {
        // The budget is 100 units for running the operations plus two per item, which covers up to
        // two findShareables lookups per remote summary; for example, 3 items give 106.
        SubMonitor progress = SubMonitor.convert(monitor, 100 + selection.size() * 2);
        // Items that share an outgoing connection are batched into the same IgnoreOperation.
        Map<IConnection, IgnoreOperation> ops = new HashMap<IConnection, IgnoreOperation>();
        boolean unloadedShareables = false;
        
        for (Object element : selection) {
            if (element instanceof ILocalChange) {
                // Casts to the LocalChange implementation to reach the sandbox root, the target
                // and the component of the change.
                LocalChange change = (LocalChange) element;
                IConnection connection = ComponentSyncUtil.getContext(FileSystemResourcesPlugin.getComponentSyncModel(), change).getOutgoingConnection();
                IShareable shareable = change.getShareable();
                getOp(ops, connection).addIgnoreable(
                		SharingManager.getInstance().getSandbox(change.getCfaRoot(), true), (IWorkspaceConnection) connection, shareable, change.getTarget(), change.getConnection(), change.getComponent(), null, false, progress.newChild(1));
            } else if (element instanceof IRemoteChangeSummary) {
                IRemoteChangeSummary summary = (IRemoteChangeSummary) element;
                IConnection connection = summary.getActivity().getActivitySource().getModel().getOutgoingConnection();
                IComponentHandle component = summary.getActivity().getActivitySource().getModel().getComponent();
                // First looks up shareables for the changed item itself in the outgoing
                // connection's context and component.
                Collection<IShareable> shareables = SharingManager.getInstance().findShareables(connection.getContextHandle(), component, summary.getItem(), progress.newChild(1));
                if (shareables.size() == 0) {
    				// When the item itself is not found, falls back to its parent folder taken
    				// from the change summary.
    				shareables = SharingManager.getInstance().findShareables(connection.getContextHandle(), component, summary.getChangeSummary().parent(), progress.newChild(1));
    				if(shareables.size() == 0) {
    					// the file/folder in question is not loaded and not in a loaded folder.
    					unloadedShareables = true;
    					// no sandbox means we cannot find the shareable and thus cannot ignore the change.
    					continue;
    				}
    				// With exactly one parent match, the child path is the parent's local path
    				// with the resource name appended, for example parent src plus Foo.java gives
    				// src/Foo.java, and that path is looked up in the parent's sandbox.
    				if(shareables.size() == 1) {
    					IShareable parent = shareables.iterator().next();
    					IPath path = parent.getLocalPath().append(summary.getResourceName());
    					ResourceType resourceType = ResourceType.getResourceType(summary.getItem());
	    	    		IShareable toIgnore = parent.getSandbox().findShareable(path, resourceType);
	    	    		getOp(ops, connection).addIgnoreable(connection, component, summary, toIgnore);
    				} else {
    					// Several matches mean several sandboxes; ignore stops at once, no
    					// operation gathered so far runs, and OK is returned because the user is
    					// told through the dialog.
    					return handleMultiSandboxIgnoreError(summary.getResourceName());
    				}
    			} else if(shareables.size() == 1) {
	    			getOp(ops, connection).addIgnoreable(connection, component, summary, shareables.iterator().next());
    			} else {
    				return handleMultiSandboxIgnoreError(summary.getResourceName());
    			}
            } else {
                // Any other element type aborts the whole ignore with an ERROR status that names
                // its class.
                return new Status(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", Messages.IgnorePendingChangeAction_5 + element.getClass().getSimpleName(), null);
            }
        }
        // If any item was unloaded, none of the gathered operations run, even those for items that
        // were found.
        if(unloadedShareables) {
			// asyncExec opens the dialog without blocking it, so the job returns without waiting
			// for the user.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog alertError = new MessageDialog(parent, Messages.IgnorePendingChangeAction_CANNOT_IGNORE_UNLOADED_FILES_OR_FOLDERS, null, Messages.IgnorePendingChangeAction_MAY_ONLY_IGNORE_LOADED_FILES_AND_FOLDERS,
							MessageDialog.ERROR, new String[] {IDialogConstants.OK_LABEL}, 0);
	                alertError.setBlockOnOpen(false);
	                alertError.open();
				}
			});
			return Status.OK_STATUS;
		}
        
        // Drops any unused lookup budget so that exactly 100 units remain for running the
        // operations.
        progress.setWorkRemaining(100);
        // Running all operations in one workspace runnable batches the resource change
        // notifications they cause.
        ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
        	public void run(IProgressMonitor monitor) throws CoreException {
        		SubMonitor progress = SubMonitor.convert(monitor, ops.size());
                for (IgnoreOperation op : ops.values()) {
                    try {
                    	op.execute(progress.newChild(1));
                    } catch (TeamRepositoryException e) {
                        // Wrapping the failure in CoreException stops the remaining operations and
                        // lets the error leave ignore, where the job turns it into an ERROR
                        // status.
                        throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", Messages.IgnorePendingChangeAction_6, e));
                    }
                }
            }
        }, progress.newChild(100));
		return Status.OK_STATUS;
	}

	/**
	 * Shows a non-blocking error that names the resource, and returns OK because the problem has
	 * already been reported to the user.
	 */
	private IStatus handleMultiSandboxIgnoreError(String resourceName) {
	    Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog alertError = new MessageDialog(parent, Messages.IgnorePendingChangeAction_UNSUPPORTED_MULTI_SANDBOX_IGNORE_DIALOG_TITLE, null, NLS.bind(Messages.IgnorePendingChangeAction_UNSUPPORTED_MULTI_SANDBOX_IGNORE, resourceName),
						MessageDialog.ERROR, new String[] {IDialogConstants.OK_LABEL}, 0);
				alertError.setBlockOnOpen(false);
				alertError.open();
			}
		});
		return Status.OK_STATUS;
    }
    
    /**
     * Creates the operation for a connection on first use and reuses it afterwards; the map relies
     * on the equality of the connections.
     */
    private IgnoreOperation getOp(Map<IConnection, IgnoreOperation> ops, IConnection connection) throws FileSystemException {
        if (ops.containsKey(connection)) {
            return ops.get(connection);
        }
        IgnoreOperation op = new IgnoreOperation();
        ops.put(connection, op);
        return op;
    }
    
    @SuppressWarnings("unchecked")
	public void selectionChanged(IAction action, ISelection selection) {
        super.selectionChanged(action, selection);
        
        List selectedItems = ((IStructuredSelection)selection).toList();
        
        // The action stays disabled unless every repository context behind the selection is logged
        // in.
        Set selectedContexts = ComponentSyncUtil.getContexts(selectedItems);
        if (!ComponentSyncUtil.allLoggedIn(selectedContexts)) {
            action.setEnabled(false);
            return;
        }
        
        // sets[2] is used as the bucket for items of neither kind, and the action is disabled
        // whenever it is not empty.
        Set[] sets = ComponentSyncUtil.filter(selectedItems, new Class[] {
            IOutgoingRemoteChangeSummary.class,
            ILocalChange.class,
            Object.class,
        });
        
        if (!sets[2].isEmpty() || !validateSelection(sets[0], sets[1])) {
            action.setEnabled(false);
            return;
        }

        // Gather all of the selected items together in one set
        this.selection = new HashSet();
        // The field is replaced rather than added to, so items from an earlier selection are
        // dropped.
        this.selection.addAll(sets[0]);
        this.selection.addAll(sets[1]);
        
        action.setEnabled(true);

    }

    /**
     * Only the remote summaries are checked; local changes are accepted as they are.
     */
    private static boolean validateSelection(Set<IOutgoingRemoteChangeSummary> remoteChanges, Set<ILocalChange> localChanges) {
        
        // Ensure every selected remote is active and has an after path of more than one segment
        for (IOutgoingRemoteChangeSummary summary : remoteChanges) {
            IRemoteActivity activity = summary.getActivity();
            if (!activity.getActivitySource().getModel().isActive(activity)) {
                return false;
            }
            OutgoingChangeSummaryNode summaryNode = (OutgoingChangeSummaryNode) summary;
            // An after path of one segment or fewer is rejected, so a change to a top-level item
            // cannot be ignored.
            if(summaryNode.getAfterPathArray().length <= 1) {
            	return false;
            }
        }
        
        return true;
    }
}

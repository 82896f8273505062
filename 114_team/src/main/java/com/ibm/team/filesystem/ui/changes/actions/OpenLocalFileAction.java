/*
 * Opens the local copies of the files picked in a changes view. selectionChanged splits the
 * selection with ComponentSyncUtil.filter into five sets by the classes it is given, stores them
 * in the selection field, and enables the action only when the fifth set is empty and every
 * remaining item targets an IFileItemHandle. run reads those stored sets. Remote summaries,
 * unresolved items and conflicts are resolved to local shareables in a queued repository
 * operation, and a UI job then opens them. Local changes already carry their shareable and are
 * opened at once. openLocalFile checks that the file exists, then opens an editor built by the
 * sandbox editor input factory.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.internal.TempHelper;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.ide.ui.internal.editorfactory.SandboxEditorInputFactory;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.ui.editor.EditorTuple;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.progress.UIJob;

public class OpenLocalFileAction extends AbstractActionDelegate {

	/**
	 * The groups from the last selectionChanged, indexed in the order of the filter classes: 0
	 * remote summaries, 1 local changes, 2 unresolved items, 3 conflict items. It is null when
	 * that selection had a non-empty fifth group.
	 */
	private Set[] selection;
	
	@Override
	public void run(final Shell shell, final IWorkbenchPage page, final IStructuredSelection structuredSelection) {
		if (selection == null) return;
		final Set<IRemoteChangeSummary> changes = selection[0];
		final Set<IUnresolvedItem> unresolvedItems = selection[2];
		final Set<IConflictItem> conflictItems = selection[3];
		
		if (!changes.isEmpty() || !unresolvedItems.isEmpty() || !conflictItems.isEmpty()) {
			getOperationRunner().enqueue(Messages.OpenLocalFileAction_0, new RepositoryOperation() {
				public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
					// One work unit is used per change and per conflict, and one per handle of
					// each unresolved item. For example, 2 changes, 1 single-handle unresolved
					// item and no conflicts make 3 units.
					SubMonitor localMonitor = SubMonitor.convert(monitor, changes.size()+unresolvedItems.size()+conflictItems.size());
					final List<IShareable> shareables = new ArrayList<IShareable>();
					for (IRemoteChangeSummary change : changes) {
						// A null result means no local shareable was found, so the item is
						// silently skipped.
						IShareable shareable = ComponentSyncUtil.findShareable(change, localMonitor.newChild(1));
						if (shareable != null) 
							shareables.add(shareable);
					}
					ISharingManager sharingManager = FileSystemCore.getSharingManager();
					for (IUnresolvedItem item : unresolvedItems) {
						for (IVersionableHandle handle : item.getHandles()) {
							// A single handle may resolve to several shareables, and all of them
							// are opened.
							for (IShareable shareable : sharingManager.findShareables(handle, localMonitor.newChild(1))) {
								if (shareable != null)
									shareables.add(shareable);
							}
						}
					}
					for (IConflictItem conflict : conflictItems) {
						IShareable shareable = ComponentSyncUtil.findShareable(conflict, true, localMonitor.newChild(1));
						if (shareable != null)
							shareables.add(shareable);
					}
					// Dialogs and editors have to open on the UI thread. The list is fully built
					// before the job is scheduled, so the job only reads it.
					new UIJob(Messages.OpenLocalFileAction_1) {
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							// A single warning covers the case where none of the remote,
							// unresolved or conflict items had a local counterpart.
							if (shareables.isEmpty()) {
								MessageDialog.openWarning(shell, Messages.OpenLocalFileAction_2, Messages.OpenLocalFileAction_200);
								return Status.OK_STATUS;
							}
							for (IShareable shareable : shareables) {
								openLocalFile(shell, page, shareable);
							}
							return Status.OK_STATUS;
						}
					}.schedule();
				}
			});
		}
			
		// These are handled on the calling thread without waiting for the queued operation. Their
		// editors may therefore open before those of the remote items.
		final Set<ILocalChange> localChanges = selection[1];
		Iterator<ILocalChange> iterator = localChanges.iterator();
		while (iterator.hasNext()) {
			ILocalChange localChange =  iterator.next();
			// A change of type 4 ends the loop with a warning. Changes met earlier in iteration
			// order have already been opened, and later ones are not.
			if (localChange.isType(4)) {
				MessageDialog.openWarning(shell, Messages.OpenLocalFileAction_6, Messages.OpenLocalFileAction_7);
				return;
			}
			IShareable shareable = localChange.getShareable();
			openLocalFile(shell, page, shareable);
		}
	}

	public static void openLocalFile(Shell shell, IWorkbenchPage page, IShareable shareable) {		
		try {
			// If the existence check throws, its message is shown and the method still goes on to
			// build the editor input.
			boolean exists = shareable.exists(TempHelper.MONITOR);
			if (!exists) {
				MessageDialog.openWarning(shell, Messages.OpenLocalFileAction_2, Messages.OpenLocalFileAction_3);
				return;
			}
		} catch (FileSystemException e) {
			MessageDialog.openWarning(shell, Messages.OpenLocalFileAction_2, e.getMessage());
		}

		SandboxEditorInputFactory factory = SandboxEditorInputFactory.getInstance();
		EditorTuple editorInput = factory.createEditorInput(shell, page, shareable);
		// The factory supplies both the input and the editor id. A null tuple ends the method with
		// no further message.
		if (editorInput == null) return;
		try {
			IDE.openEditor(page, editorInput.getEditorInput(), editorInput.getEditorId());
		} catch (PartInitException e) {
			ErrorDialog.openError(shell, "Could not open editor", NLS.bind("Failed to open editor for {0}", shareable.getLocalPath().getName()), e.getStatus()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		boolean enabled = false;
		// Cleared first so that run finds nothing when this selection is not accepted.
		this.selection = null;

		final IStructuredSelection structuredSelection = (IStructuredSelection)selection; 
		final List<?> toList = structuredSelection.toList();
		Set[] group = ComponentSyncUtil.filter(toList, new Class[] { IRemoteChangeSummary.class, ILocalChange.class, IUnresolvedItem.class, IConflictItem.class, Object.class });
		// Items of any other kind in the selection disable the action outright.
		if (group[4].isEmpty()) {
			// the only enabled case is if everything selected represents a file
			boolean isFile = true;
			if (!group[0].isEmpty()) {
				for (IRemoteChangeSummary art : (Set<IRemoteChangeSummary>)group[0]) {
					if (!(art.getItem() instanceof IFileItemHandle)) {
						isFile = false;
						break;
					}
				}
			}
			if (!group[1].isEmpty()) {
				for (ILocalChange art : (Set<ILocalChange>)group[1]) {
					if (!(art.getTarget() instanceof IFileItemHandle)) {
						isFile = false;
						break;
					}
				}
			}
			if (!group[2].isEmpty()) {
				// Every handle of every unresolved item is checked. A single non-file handle is
				// enough to disable the action.
				for (IUnresolvedItem art : (Set<IUnresolvedItem>)group[2]) {
					for (IVersionableHandle handle : art.getHandles()) {
						if (!(handle instanceof IFileItemHandle)) {
							isFile = false;
						}
					}
				}
			}
			if (!group[3].isEmpty()) {
				for (IConflictItem art : (Set<IConflictItem>)group[3]) {
					if (!(art.getItem() instanceof IFileItemHandle)) {
						isFile = false;
						break;
					}
				}
			}
			enabled = isFile;
			// The groups are kept whenever the fifth set is empty, while isFile alone decides
			// whether the action is enabled.
			this.selection = group;
		}
		// The action may be null, and then only the stored groups are updated.
		if (action != null) action.setEnabled(enabled);
	}
}

/*
 * Watches the component sync model and, when an accept finishes with conflicts not seen before,
 * opens the pending changes view and a prompt that can auto-resolve them. One lazily created
 * instance registers itself for three event types on construction, and dispose removes the same
 * three. handleEvents polls the conflict list until it settles, diffs it against the list kept
 * from the last accept, and schedules a UI job only when no prompt is already open. The flag
 * isConflictsPromptDialogOpened is shared between the event thread and that job.
 */
package com.ibm.team.filesystem.ui.changes.dialogs;

import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.AutoResolveAction;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.rcp.ui.utils.UIContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class ConflictsPromptManager implements IListener {

	static ConflictsPromptManager INSTANCE = null;

	/**
	 * Synchronized so concurrent first calls still create only one instance and register its
	 * listeners once.
	 */
	public static synchronized ConflictsPromptManager getInstance() {
		if (INSTANCE == null) {
            INSTANCE = new ConflictsPromptManager();
        }
        return INSTANCE;
	}

	/**
	 * Starts empty, so on the first accept every conflict counts as new.
	 */
	List<IConflictItem> previousConflicts = Collections.emptyList();

	/**
	 * Volatile because the UI job clears it while event threads read it.
	 */
	volatile boolean isConflictsPromptDialogOpened;
	UIJob job;
	UIContext lastContext;

	private ConflictsPromptManager() {
		IComponentSyncModel model = FileSystemResourcesPlugin.getComponentSyncModel();
		model.addGenericListener("refreshedRemoteAcceptCompleted", this); //$NON-NLS-1$
		model.addGenericListener("refreshedRemoteCompleted", this); //$NON-NLS-1$
		model.getLocalSynchronizationManager().addGenericListener("loadedComponents", this); //$NON-NLS-1$
	}

	public void dispose() {
		IComponentSyncModel model = FileSystemResourcesPlugin.getComponentSyncModel();
		model.removeGenericListener("refreshedRemoteAcceptCompleted", this); //$NON-NLS-1$
		model.removeGenericListener("refreshedRemoteCompleted", this); //$NON-NLS-1$
		model.getLocalSynchronizationManager().removeGenericListener("loadedComponents", this); //$NON-NLS-1$
	}

	public void handleEvents(List events) {
		// When the preference is off, nothing runs, including the update of previousConflicts.
		if (!UiPlugin.getBooleanPreference("com.ibm.team.filesystem.ide.ui.prefs_show_conflict_prompt_dialog_on_conflict")) { //$NON-NLS-1$
			return;
		}
		boolean notifyAccept = false;
		for (IEvent e : (List<IEvent>) events) {
			// Only accept-completed events continue; a batch holding just the other two registered
			// types returns below.
			if (e.getEventType() == "refreshedRemoteAcceptCompleted") { //$NON-NLS-1$
				notifyAccept = true;
				break;
			}
		}
		if (!notifyAccept) {
			return;
		}
		// Holding the lock serializes the polling and the read-then-replace of previousConflicts
		// across concurrent event batches.
		synchronized (this) {
			Set<IComponentSyncContext> contexts = null;
			List<IConflictItem> conflictedItems = AutoResolveAction.getConflictedItems();
			// poll until the number of conflicted items stops changing
			for (int i = 0; i < 10; i++) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					break;
				}
				List<IConflictItem> newConflictedItems = AutoResolveAction.getConflictedItems();
				if (conflictedItems.size() == newConflictedItems.size()) {
					break;
				}
				conflictedItems = newConflictedItems;
			}
			contexts = newConflicts(previousConflicts, conflictedItems);
			previousConflicts = conflictedItems;
			// If the list only shrank or kept the same items, no view or prompt appears.
			if (contexts.isEmpty()) {
				return;
			}
			LocalWorkspaceChangesView.requestShowPendingView();
			// Set before scheduling, so a second batch arriving while the job waits cannot
			// schedule another prompt.
			if (isConflictsPromptDialogOpened == false) {
				isConflictsPromptDialogOpened = true;
				UIJob job = new UIJob(Messages.ResolveWizardManager_jobName) {

					public IStatus runInUIThread(IProgressMonitor monitor) {
						try {
							IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
							Shell shell = null;
							if (window != null) {
								shell = window.getShell();
							}
							if (shell != null) {
								// Reads the conflicts afresh at display time rather than reusing
								// the polled list.
								List<IConflictItem> items = AutoResolveAction.getConflictedItems();
								ConflictsPromptDialog dialog = new ConflictsPromptDialog(shell, items);
								dialog.open();
								if (dialog.getAutoResolve()) {
									// Read again so auto-resolve works on the conflicts current
									// when the dialog closes.
									items = AutoResolveAction.getConflictedItems();
									AutoResolveAction.autoResolve(getContext(shell), items);
								}
							}
						} finally {
							// Cleared even when there is no shell or getContext throws, so later
							// accepts can prompt again.
							isConflictsPromptDialogOpened = false;
						}
						return Status.OK_STATUS;
					}
				};
				// A system job is not shown in the progress views.
				job.setSystem(true);
				job.schedule();
			}
		}
	}

	/**
	 * Throws IllegalStateException when there is no active window or page; the shell is used only
	 * when a new context must be built.
	 */
	private UIContext getContext(Shell shell) {
		IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (ww == null) {
			throw new IllegalStateException("No active workbench page"); //$NON-NLS-1$
		}

		IWorkbenchPage page = ww.getActivePage();
		if (page == null) {
			throw new IllegalStateException("No active workbench page"); //$NON-NLS-1$
		}

		// Reuses the cached context while the active page is unchanged.
		if ((lastContext == null) || (!page.equals(lastContext.getPage()))) {
			lastContext = UIContext.createPageContext(shell, page);
		}

		return lastContext;
	}

	/**
	 * Conflicts found in the old list by equals are skipped; new ones sharing a model collapse
	 * into one set entry, and the caller only tests the result for emptiness.
	 */
	private Set<IComponentSyncContext> newConflicts(List<IConflictItem> oldConflicts, List<IConflictItem> newConflicts) {
		Set<IComponentSyncContext> result = new HashSet<IComponentSyncContext>();
		for (IConflictItem newConflict : newConflicts) {
			if (!oldConflicts.contains(newConflict)) {
				result.add(newConflict.getOutgoingActivitySource().getModel());
			}
		}
		return result;
	}
}

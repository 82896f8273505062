package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.ide.ui.internal.compare.DelegatingSaveableCompareEditorInput;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ConfigurationChangeFactory;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.FileChangeFactory;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.ui.internal.compare.AbstractCompareEditorInput;
import com.ibm.team.filesystem.rcp.ui.internal.compare.FileChangeEditorInput;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.patches.actions.CompareWithAction;
import com.ibm.team.internal.filesystem.ui.util.EditorUtils;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.parts.PartSiteJobRunner;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.OpenStrategy;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Opens a compare editor for the first selected remote change summary. It reuses an existing
 * compare editor where possible, and otherwise opens a new one.
 */
public class OpenInCompareAction extends Action {

	private static final String TEAM_UI_BUNDLE_ID = "org.eclipse.team.ui"; //$NON-NLS-1$

	private static final String REUSE_OPEN_COMPARE_EDITORS_PREFERENCE = "org.eclipse.team.ui.reuse_open_compare_editors"; //$NON-NLS-1$

	private IWorkbenchPage workbenchPage;

	private ISelection selection;

	private ICompareEditorListener listener;

	private IReusableEditor editor;

	/**
	 * Construct the action to compare two versions of a file.
	 * @param page the page that the action will run in
	 * @param selection the selection that will provide the compare input
	 * @param reusableEditor the editor that is being reused to show compare (or null)
	 * @param listener the listener that could change which editor is reused
	 */
	public OpenInCompareAction(IWorkbenchPage page, ISelection selection, IReusableEditor reusableEditor, ICompareEditorListener listener) {
		this.selection = selection;
		this.workbenchPage = page;
		this.editor = reusableEditor;
		this.listener = listener;
	}

	/**
	 * Construct the action to compare two versions of a file.
	 * @param workbenchPage the page that the action will run in
	 * @param selection the selection that will provide the compare input
	 */
	public OpenInCompareAction(IWorkbenchPage workbenchPage, ISelection selection) {
		this(workbenchPage, selection, null, null);
	}

	@Override
	public void run() {
		// Only a structured selection is handled, and only its first element. Anything else makes
		// the action do nothing.
		if (selection instanceof StructuredSelection) {
			final StructuredSelection ss = (StructuredSelection) selection;
			Object firstElement = ss.getFirstElement();
			if (firstElement instanceof IRemoteChangeSummary) {
				final IRemoteChangeSummary change = (IRemoteChangeSummary) firstElement;
				if (!isOpenable(change))
					return;
				final IChangeSummary changeSummary = change.getChangeSummary();

				//Cannot perform an open in compare against a move + changed
				//We should warn the user
				if (changeSummary.isChangeType(8) && !changeSummary.isChangeType(4)) {
					// The old path comes from the before-state hint and the new one from the
					// after-state hint.
					final String oldPath = getPathString(changeSummary,true);
					final String newPath = getPathString(changeSummary,false);
					MessageBox messageBox = new MessageBox(workbenchPage.getActivePart().getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
					messageBox.setText(Messages.OpenInCompareAction_0);
					messageBox.setMessage(NLS.bind(Messages.OpenInCompareAction_1, newPath,oldPath));
					messageBox.open();
					return;
				}

				ITeamRepository repo = change.getActivity().getActivitySource().getModel().localTeamRepository();
				// Falls back to a plain job runner. When a part is active, the job is tied to that
				// part's site.
				IOperationRunner runner = new JobRunner(true);
				if (workbenchPage != null) {
					IWorkbenchPart part = workbenchPage.getActivePart();
					if (part != null)
						runner = new PartSiteJobRunner(part.getSite(), true);
				}
				// Captured here, on the thread that runs the action, because the job thread has no
				// current Display. The result is posted back to this display.
				final Display display = Display.getCurrent();
				runner.enqueue(Messages.OpenInCompareAction_2, new RepositoryOperation(repo) {
					@Override
					public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
						// Single-element arrays let the anonymous classes below assign results.
						// The job thread fills input[0], and the UI runnable reads it afterwards.
						final CompareEditorInput[] input = new CompareEditorInput[1];

						SubMonitor progress = SubMonitor.convert(monitor, 100);
						final IShareable[] shareables = new IShareable[1];
						try {
							final IShareable shareable = ComponentSyncUtil.findShareable(change, progress.newChild(5));
							if (shareable != null && (change instanceof IOutgoingRemoteChangeSummary)) {
								// Check that the outgoing change summary is still applicable
								if (change.getActivity().getChangeSet().isActive()) {
									IVersionableHandle remote = shareable.getRemote(progress.newChild(5));
									// The local shareable is only used when its remote state
									// equals the change's after state. That way the left side
									// really reflects this change. Otherwise the repository-only
									// path below is taken.
									if (remote != null && remote.sameStateId(changeSummary.afterState())) {
										shareables[0] = shareable;
									}
								}
							}
						} catch(Exception e) {
							// if we can't find the shareable then we will treat as if it doesn't exist in the workspace
						}

						// Resets the budget after the shareable lookup, which used 0, 5 or 10
						// ticks or threw. Whichever branch follows gets the full 100.
						progress.setWorkRemaining(100);
						if (shareables[0] != null) {
							// Use the local shareable of the workspace as the left hand side
							FileChange change2 = FileChangeFactory.createFromRemoteSummary(change, false, progress.newChild(100));
							FileState fileState = change2.getInitial();
							String customRightLabel = null;
							IWorkspaceConnection connection = change.getActivity().getActivitySource().getModel().getWorkspaceSyncContext().getLocal();
							if (connection != null) {
								// The right-hand label combines the file name with the local
								// workspace connection name. Without a connection the default
								// label is used.
								customRightLabel = CompareWithAction.computeRemoteFilename(fileState.getPath().getName(), connection.getName());
							}
							// get the before change from the repository and put the local handle on the left
							input[0] = DelegatingSaveableCompareEditorInput.createInput(workbenchPage, shareables[0], fileState, customRightLabel, false);
						} else {

							// Use the ConfigurationChange in order to get the outgoing changes in compare
							Collection<FileChange> changes =
								ConfigurationChangeFactory.createChangeForSummaries(Collections.singletonList(change), false, progress.newChild(100)).getChanges();
							// No resulting change leaves input[0] null, and the UI runnable then
							// shows an information dialog instead of an editor.
							if (!changes.isEmpty()) {
								FileChange fileChange = changes.iterator().next();
								FileChangeEditorInput fileChangeEditorInput = FileChangeEditorInput.createFrom(fileChange);
								fileChangeEditorInput.setLabels(Messages.OpenInCompareAction_5,
										NLS.bind(Messages.OpenInCompareAction_6, change.getActivity().getActivitySource().getName()));
								input[0] = fileChangeEditorInput;
							}
						}
						SWTUtil.greedyExec(display, new Runnable() {
							public void run() {
								if (input[0] == null) {
									MessageDialog.openInformation(workbenchPage.getWorkbenchWindow().getShell(), null, Messages.OpenInCompareAction_4);
								} else {
									openCompareEditor(input[0], workbenchPage, editor);
									if (listener != null) {
										// we found the editor, so let interested parties know about it
										listener.created(input[0]);
										// Remembers the editor now showing this input, so a later
										// run of this action can reuse it. findEditor may return
										// null, and then the listener receives null.
										editor = (IReusableEditor) workbenchPage.findEditor(input[0]);
										listener.setEditor(editor);
									}
								}
							}
						});

					}

				});
			}
		}

	}

	/**
	 * Open a compare operation.
	 * @param input the compare input
	 * @param workbenchPage the workbench page
	 */
	public static void openCompareEditor(CompareEditorInput input, IWorkbenchPage workbenchPage) {
		IReusableEditor reusableEditor = findReusableEditor(input, workbenchPage);
		internalOpenCompareEditor(input, workbenchPage, reusableEditor);
	}

	/**
	 * The first pass returns any reusable editor already showing an equal input, whatever the
	 * preference. The second pass runs only when the team preference allows reuse. It takes the
	 * first clean editor with a compare input. Null means a new editor must be opened.
	 */
	private static IReusableEditor findReusableEditor(CompareEditorInput input, IWorkbenchPage workbenchPage) {
		IEditorReference[] editorRefs = workbenchPage.getEditorReferences();

		// Look for the editor in the current page
		// Have to check whether the editor is reusable since the same
		// input could be used for other types of editors
		for (int i = 0; i < editorRefs.length; i++) {
			IEditorPart part = editorRefs[i].getEditor(false);
			if (part instanceof IReusableEditor) {
				IReusableEditor re = (IReusableEditor) part;
				if (input.equals(re.getEditorInput())) {
					return re;
				}
			}
		}

		// Look for an appropriate editor and re-use it
		if (isReuseOpenEditor()) {
			for (int i = 0; i < editorRefs.length; i++) {
				IEditorPart part = editorRefs[i].getEditor(false);
				if (part != null && (part instanceof IReusableEditor) && !part.isDirty()) {
					IEditorInput editorInput = part.getEditorInput();
					if (isCompatibleInput(editorInput)) {
						return (IReusableEditor) part;
					}
				}
			}
		}
		return null;
	}

	private static boolean isCompatibleInput(IEditorInput editorInput) {
		if (editorInput instanceof AbstractCompareEditorInput
				|| editorInput instanceof DelegatingSaveableCompareEditorInput) {
			return true;
		}
		return false;
	}

	private static boolean isReuseOpenEditor() {
		// The team UI instance-scope preference is read afresh on every call, so changes apply at
		// once.
		IPreferenceStore store = new ScopedPreferenceStore(new InstanceScope(), TEAM_UI_BUNDLE_ID);
		return  store.getBoolean(REUSE_OPEN_COMPARE_EDITORS_PREFERENCE);
	}

	/**
	 * Open a compare operation.
	 * @param input the compare input
	 * @param workbenchPage the workbench page
	 * @param reusableEditor the reusable editor or <code>null</code> if one is not known to exist
	 */
	public static void openCompareEditor(CompareEditorInput input, final IWorkbenchPage workbenchPage, IReusableEditor reusableEditor) {
		// A null editor means none is known, so the page is searched for one.
		if (reusableEditor == null)
			reusableEditor = findReusableEditor(input, workbenchPage);
		internalOpenCompareEditor(input, workbenchPage, reusableEditor);
	}

	private static void internalOpenCompareEditor(CompareEditorInput input, final IWorkbenchPage workbenchPage, IReusableEditor reusableEditor) {
		// A null page or input makes this a no-op.
		if (workbenchPage == null || input == null) {
			return;
		}
		IReusableEditor editor = reusableEditor;
		if (editor != null) {
			IEditorReference editorReference = EditorUtils.getEditorReference(editor, workbenchPage);
			// A dirty or pinned editor is never replaced, so unsaved work and pinned views stay
			// intact. A new compare editor opens instead.
			if (editorReference.isDirty() || editorReference.isPinned()) {
				// Can't re-use
				CompareUI.openCompareEditorOnPage(input, workbenchPage);
			} else {
				// Can re-use
				final IEditorInput otherInput = editor.getEditorInput();
				// An equal input needs no reload. The existing editor is only brought forward.
				if (otherInput.equals(input)) {
					// The editor input is the same so we don't need to call
					// CompareUI
					showEditor(workbenchPage, editor);
				} else {
					CompareUI.reuseCompareEditor(input, editor);
					showEditor(workbenchPage, editor);
				}
			}
		} else {
			// Use the standard API
			CompareUI.openCompareEditorOnPage(input, workbenchPage);
		}
	}

	private static void showEditor(final IWorkbenchPage workbenchPage, final IReusableEditor editor) {
		// Runs on the UI thread and blocks the caller until the editor is shown.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// The platform open strategy decides whether the editor takes focus or is only
				// raised.
				if (OpenStrategy.activateOnOpen()) {
					workbenchPage.activate(editor);
				} else {
					workbenchPage.bringToTop(editor);
				}
			}
		});
	}

	public static IPath getPath(IChangeSummary changeSummary, boolean beforeState) {
		return Path.fromOSString(getPathString(changeSummary, beforeState));
	}

	/**
	 * Return the path hint for the change as a string.
	 * @param changeSummary the change summary
	 * @param beforeState whether we want the before state path hint or the afterstate path hint
	 * @return the path hint for the change as a string
	 */
	public static String getPathString(IChangeSummary changeSummary, boolean beforeState) {
		// Builds a path with a leading '/' per segment, e.g. {"src", "A.java"} gives
		// "/src/A.java". An empty hint gives "".
		String[] pathHint;
		if (beforeState) {
			pathHint = changeSummary.getPathHint();
		} else {
			pathHint = changeSummary.getNewPathHint();
			// With no new path hint, the after-state path is the same as the before-state path.
			if (pathHint == null) {
				pathHint = changeSummary.getPathHint();
			}
		}
		StringBuffer path= new StringBuffer();
		for (int i = 0; i < pathHint.length; i++) {
			path.append('/').append(pathHint[i]);
		}
		return path.toString();
	}

	/**
	 * Requires a change summary. Non-folder items are always openable. Folders are openable only
	 * for the listed change kinds.
	 */
	public static boolean isOpenable(IRemoteChangeSummary change) {
		IChangeSummary changeSummary = change.getChangeSummary();
		return changeSummary != null && (!(changeSummary.item() instanceof IFolderHandle)
				|| changeSummary.isModificationChange(16) || changeSummary.isChangeType(1) || changeSummary
				.isChangeType(2));
	}
}

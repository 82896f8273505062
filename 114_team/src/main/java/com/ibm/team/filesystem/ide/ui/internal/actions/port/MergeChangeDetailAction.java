/*
 * Merges one unresolved change detail from a port into the local copy of the item it belongs to.
 * The selection check controls whether the action is enabled and also guards the static entry
 * point. The entry point checks that the component is loaded locally, then queues a repository
 * operation. That operation finds the local shareable and dispatches on the concrete type of the
 * detail node. Most per-type merges compare the local state with the change's before and after
 * states: a match on either side resolves the change with the proposed value, and otherwise a
 * blocking dialog asks whether to ignore, accept or cancel. When no local copy exists, the work
 * goes to MergeVersionableChangeAction's missing-resource handling.
 */
package com.ibm.team.filesystem.ide.ui.internal.actions.port;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IContentExaminer;
import com.ibm.team.filesystem.client.IContentProperties;
import com.ibm.team.filesystem.client.IMetadataProperties;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.LinkInfo;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.AbstractChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.ContentChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.ContentTypeChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.EncodingChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.ExecutableBitChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.LineDelimiterChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.MoveChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortNodesUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PropertyChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.SymbolicLinkChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnIgnorePortChangeDilemmaHandler;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Action delegate that connects the selection check to the action's enabled state and runs the
 * shared static merge logic with the context's shell and user operation runner.
 */
public class MergeChangeDetailAction extends AbstractPortAction {

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		// The base class handles the selection first, and then this class's own rule replaces the
		// enabled state.
		action.setEnabled(isValidSelection(selection));
	}

	@Override
	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		// The shell passed in is not used here; the context's shell and its user operation runner
		// go to mergeChangeDetail instead.
		mergeChangeDetail(selection, page, getContext().getShell(), getContext().getUserOperationRunner());
	}

	/**
	 * Returns true only for a structured selection with exactly one element, where that element is
	 * an AbstractChangeDetailNode that is not yet resolved. A null selection fails the instanceof
	 * test. Empty selections, multi-element selections and other element types all give false.
	 */
	public static boolean isValidSelection(ISelection selection) {
		boolean isValid = false;
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection)selection;
			if (ss.size() == 1) {
				Object object = ss.getFirstElement();
				if (object instanceof AbstractChangeDetailNode) {
					AbstractChangeDetailNode node = (AbstractChangeDetailNode)object;
					isValid = !node.isResolved();
				}
			}
		}
		return isValid;
	}

	/**
	 * Static entry point, so other callers can run the merge with their own runner. It returns
	 * without doing anything for an invalid selection or a detail node with no parent versionable
	 * node. If the component is not shared in the resolved workspace, it shows a dialog and does
	 * not queue any work.
	 */
	public static void mergeChangeDetail(final IStructuredSelection selection, final IWorkbenchPage page, final Shell shell, IOperationRunner runner) {
		if (! isValidSelection(selection)) {
			return;
		}

		// isValidSelection already guarantees this type, so the check only scopes the cast.
		if (selection.getFirstElement() instanceof AbstractChangeDetailNode) {
			final AbstractChangeDetailNode changeDetailNode = (AbstractChangeDetailNode)selection.getFirstElement();
			final VersionableChangeNode versionableChangeNode = changeDetailNode.getParentNode();
			final IWorkspaceConnection workspace = changeDetailNode.getWorkspaceConnection();
			final IComponent component = changeDetailNode.getComponent();
			if (versionableChangeNode != null) {
				IComponentSyncModel model = FileSystemResourcesPlugin.getComponentSyncModel();
				// With no local share of the component there is nothing on disk to compare with,
				// so the merge stops at a dialog.
				if (! model.getLocalSynchronizationManager().isShared(workspace.getResolvedWorkspace(), component)) {
					showRequestMergeOnUnloadedComponentDialog(versionableChangeNode);
				} else {
					// The job name contains the detail's change type label, taken from
					// getChangeType(true).
					String mergeJobName = NLS.bind(Messages.MergeChangeDetailAction_MERGE_JOB_NAME, changeDetailNode.getChangeType(true));
					// Everything from here on runs inside a repository operation that is queued on
					// the given runner against the workspace's team repository.
					runner.enqueue(mergeJobName, new RepositoryOperation(workspace.teamRepository()) {
						public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
							// The progress budget is 100 ticks: 10 to find the shareable, 10 to
							// check that it exists, and 80 for either the per-type merge or the
							// missing-resource path.
							SubMonitor progress = SubMonitor.convert(monitor, 100);
							IShareable shareable = ComponentSyncUtil.findShareable(workspace.getContextHandle(), component, versionableChangeNode.getVersionable(), progress.newChild(10));
							// A null shareable skips the exists call, so its 10 ticks are never
							// used; that is why the work is re-based below.
							if (shareable != null && shareable.exists(progress.newChild(10))) {
								// setWorkRemaining(80) re-bases the monitor so the merge child
								// gets exactly 80 ticks, however much of the first 20 the lookup
								// actually used.
								progress.setWorkRemaining(80);
								if (changeDetailNode instanceof ContentChangeDetailNode) {
									mergeContentChange((ContentChangeDetailNode)changeDetailNode, versionableChangeNode, shareable, page, shell, runner, progress.newChild(80));
								} else if (changeDetailNode instanceof ContentTypeChangeDetailNode) {
									mergeContentTypeChange((ContentTypeChangeDetailNode)changeDetailNode, versionableChangeNode, shareable, page, shell, runner, progress.newChild(80));
								} else if (changeDetailNode instanceof EncodingChangeDetailNode) {
									mergeEncodingChange((EncodingChangeDetailNode)changeDetailNode, versionableChangeNode, shareable, page, shell, runner, progress.newChild(80));
								} else if (changeDetailNode instanceof ExecutableBitChangeDetailNode) {
									// Executable-bit changes are never compared with the local
									// file, so they receive no shareable or monitor and go
									// straight to resolve-with-proposed.
									mergeExecutableBitChange((ExecutableBitChangeDetailNode)changeDetailNode, page, shell, runner);
								} else if (changeDetailNode instanceof LineDelimiterChangeDetailNode) {
									mergeLineDelimiterChange((LineDelimiterChangeDetailNode)changeDetailNode, versionableChangeNode, shareable, page, shell, runner, progress.newChild(80));
								} else if (changeDetailNode instanceof MoveChangeDetailNode) {
									mergeMoveChange((MoveChangeDetailNode)changeDetailNode, versionableChangeNode, shareable, page, shell, runner, progress.newChild(80));
								} else if (changeDetailNode instanceof PropertyChangeDetailNode) {
									mergePropertyChange((PropertyChangeDetailNode)changeDetailNode, versionableChangeNode, shareable, page, shell, runner, progress.newChild(80));
								} else if (changeDetailNode instanceof SymbolicLinkChangeDetailNode) {
									mergeSymbolicLinkChange((SymbolicLinkChangeDetailNode)changeDetailNode, versionableChangeNode, shareable, page, shell, runner, progress.newChild(80));
								}
								// A detail type that matches none of the branches above is not
								// handled, and the monitor is simply finished.
								progress.done();
								// Returning here means the missing-resource path below runs only
								// when the shareable is null or does not exist on disk.
								return;
							}
							
							progress.setWorkRemaining(80);
							// With no local copy, the whole versionable change is handed to
							// mergeMissingResource, not just this detail.
							MergeVersionableChangeAction.mergeMissingResource(versionableChangeNode, page, shell, runner, progress.newChild(80));
						}
					});
				}
			}
		}
	}

	/**
	 * Default conflict dialog, with Ignore as button 0 and Accept as button 1.
	 */
	private static void openConflictDialog(final AbstractChangeDetailNode changeDetailNode, String dialogTitle, String dialogMsg, IWorkbenchPage page, Shell shell, IOperationRunner runner) {
		openConflictDialog(changeDetailNode, dialogTitle, dialogMsg, 
				Messages.MergeChangeDetailAction_MERGE_DIALOG_IGNORE_BUTTON, 
				Messages.MergeChangeDetailAction_MERGE_DIALOG_ACCEPT_BUTTON,
				page, shell, runner);
	}

	/**
	 * Shows a three-button blocking dialog and acts on the button index it returns. Button 0 marks
	 * the detail as resolved, using a warning dilemma handler bound to the shell. Button 1
	 * resolves the detail with the proposed value. Cancel at index 2, or any other code, leaves
	 * the detail unchanged. Callers can rename the first two buttons; the move conflicts do this
	 * to show an Overwrite label on button 1.
	 */
	private static void openConflictDialog(final AbstractChangeDetailNode changeDetailNode, String dialogTitle, String dialogMsg, 
			String markAsResolvedButton, String resolveWithProposedButton, IWorkbenchPage page, Shell shell, IOperationRunner runner) {
		// This pause call comes before every dialog in this class.
		DialogUtil.pauseIfNeededBeforeShowingDialog();
		int code = JFaceUtils.showMessageButtonsBlocking(dialogTitle, dialogMsg, new String[] {
				markAsResolvedButton,
				resolveWithProposedButton,
				Messages.MergeChangeDetailAction_MERGE_DIALOG_CANCEL_BUTTON},
				3, 2);
		
		switch (code) {
		case 0: 
			MarkChangeDetailAsResolvedAction.markChangeDetailAsResolved(new StructuredSelection(changeDetailNode), new WarnIgnorePortChangeDilemmaHandler(shell), page, shell, runner);
			break;
		case 1: 
			ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(new StructuredSelection(changeDetailNode), page, shell, runner);
			break;
		default: 
			// do nothing
		}
	}

	/**
	 * syncExec runs the delegate on the display's user-interface thread and waits until it
	 * finishes. If the display has already been disposed, the delegate does not run and nothing is
	 * reported.
	 */
	private static void runActionDelegate(final AbstractActionDelegate actionDelegate, final IStructuredSelection selection, final IWorkbenchPage page, final Shell shell) {
		Display display = shell.getDisplay();
		if (! display.isDisposed()) {
			display.syncExec(new Runnable() {
				public void run() {
					actionDelegate.run(shell, page, selection);
				}
			});
		}
	}

	/**
	 * For text content, the compare view opens directly. For non-text content, the user chooses
	 * between opening the compare anyway, overwriting with the proposed content, or cancelling. A
	 * preference decides both the compare tool and the wording of the non-text message.
	 */
	private static void mergeContentChange(final ContentChangeDetailNode contentChange, VersionableChangeNode versionableChangeNode, IShareable shareable, IWorkbenchPage page, Shell shell, IOperationRunner runner, IProgressMonitor monitor) throws FileSystemException {
		boolean openCompare = false;
		// When true, an external compare tool is used instead of the built-in compare editor.
		boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean("external_compare_default_tool_preference_key"); //$NON-NLS-1$
		// Text versus non-text is decided from the stored content properties that the shareable's
		// content examiner reports, not from the change itself.
		IContentProperties properties = SharingManager.getInstance().getContentExaminer(shareable).findStoredProperties(shareable, monitor);
		if (properties.isText()) {
			openCompare = true;
		} else {
			String dialogTitle = Messages.MergeChangeDetailAction_CONTENT_NOT_TEXT_DIALOG_TITLE;
			String dialogMessage = useExternalCompareTool 
					? NLS.bind(Messages.MergeChangeDetailAction_CONTENT_NOT_TEXT_DIALOG_MESSAGE_EXTERNAL_COMPARE, versionableChangeNode.getName())
					: NLS.bind(Messages.MergeChangeDetailAction_CONTENT_NOT_TEXT_DIALOG_MESSAGE, versionableChangeNode.getName());
			String openInCompareButton = Messages.MergeChangeDetailAction_MERGE_DIALOG_OPEN_IN_COMPARE_BUTTON;
			String overwriteButton = Messages.MergeChangeDetailAction_MERGE_DIALOG_OVERWRITE_BUTTON;
			
			DialogUtil.pauseIfNeededBeforeShowingDialog();
			int code = JFaceUtils.showMessageButtonsBlocking(dialogTitle, dialogMessage,  new String[] {
					openInCompareButton,
					overwriteButton,
					Messages.MergeChangeDetailAction_MERGE_DIALOG_CANCEL_BUTTON},
					3, 2);
			
			// Code 0 only sets the flag, so the compare opens below. Code 1 resolves with the
			// proposed content, passing false, and returns so no compare opens. Cancel or any
			// other code leaves openCompare false, and the method ends without doing anything.
			switch (code) {
			case 0: openCompare = true; break;
			case 1: ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(new StructuredSelection(contentChange), false, page, shell, runner); return;
			}
		}

		if (openCompare) {
			// The delegate and the selection are built here, but the delegate runs on the display
			// thread through runActionDelegate.
			AbstractActionDelegate actionDelegate = useExternalCompareTool 
					? new OpenVersionableChangeInExternalCompareAction()
					: new OpenVersionableChangeInCompareEditorAction();
			final StructuredSelection selection = new StructuredSelection(contentChange);
			runActionDelegate(actionDelegate, selection, page, shell);
		}
	}

	/**
	 * Resolves with the proposed type when the local content type equals either the before or the
	 * after type. Example: before text/plain, after application/xml, local text/plain matches
	 * before, so the change is resolved. If the local type is text/html, neither matches and a
	 * conflict dialog shows all three types. beforeType is the receiver of equals, so a null local
	 * type also leads to the dialog.
	 */
	private static void mergeContentTypeChange(ContentTypeChangeDetailNode contentTypeChange, VersionableChangeNode versionableChangeNode, IShareable shareable, IWorkbenchPage page, Shell shell, IOperationRunner runner, IProgressMonitor monitor) throws FileSystemException {
		String currentType = shareable.getContentType(monitor);
		String beforeType = contentTypeChange.getContentTypeChangeDetail().getBeforeType();
		String afterType = contentTypeChange.getContentTypeChangeDetail().getAfterType();
		
		// If the local copy already has the after type, the change is effectively applied. If it
		// still has the before type, nothing has diverged. Either way, accepting the proposed
		// value is consistent.
		if (beforeType.equals(currentType) || afterType.equals(currentType)) {
			ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(new StructuredSelection(contentTypeChange), page, shell, runner);
		} else {
			String dialogTitle = Messages.MergeChangeDetailAction_MERGE_CONTENT_TYPE_DIALOG_TITLE;
			String dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_MERGE_CONTENT_TYPE_DIALOG_MESSAGE, 
					new String[] {versionableChangeNode.getVersionableType(false), versionableChangeNode.getName(), beforeType, afterType, currentType});
			openConflictDialog(contentTypeChange, dialogTitle, dialogMsg, page, shell, runner);
		}
	}

	/**
	 * Follows the same before/after/current rule as the content-type merge, but applied to
	 * character encodings read through the shareable's content examiner.
	 */
	private static void mergeEncodingChange(EncodingChangeDetailNode encodingChange, VersionableChangeNode versionableChangeNode, IShareable shareable, IWorkbenchPage page, Shell shell, IOperationRunner runner, IProgressMonitor monitor) throws FileSystemException {
		IContentExaminer contentExaminer = SharingManager.getInstance().getContentExaminer(shareable);
		String currentEncoding = contentExaminer.getEncoding(shareable, monitor);
		String beforeEncoding = encodingChange.getEncodingChangeDetail().getBeforeCharacterEncoding();
		// Null encodings in the change detail become the unknown-encoding constant, so equals has
		// a non-null receiver and the dialog shows that constant instead of null.
		if (beforeEncoding == null) {
			beforeEncoding = IContentProperties.CHARACTER_ENCODING_UNKNOWN;
		}
		String afterEncoding = encodingChange.getEncodingChangeDetail().getAfterCharacterEncoding();
		if (afterEncoding == null) {
			afterEncoding = IContentProperties.CHARACTER_ENCODING_UNKNOWN;
		}
		
		// Example: before ISO-8859-1, after UTF-8, local UTF-8 matches after, so the change is
		// resolved. If the local encoding is UTF-16, neither matches and the dialog opens.
		if (beforeEncoding.equals(currentEncoding) || afterEncoding.equals(currentEncoding)) {
			ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(new StructuredSelection(encodingChange), page, shell, runner);
		} else {
			String dialogTitle = Messages.MergeChangeDetailAction_MERGE_ENCODING_DIALOG_TITLE;
			String dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_MERGE_ENCODING_DIALOG_MESSAGE, 
					new String[] {versionableChangeNode.getVersionableType(false), versionableChangeNode.getName(), beforeEncoding, afterEncoding, currentEncoding});
			openConflictDialog(encodingChange, dialogTitle, dialogMsg, page, shell, runner);
		}
	}

	/**
	 * Resolves directly with the proposed value, with no comparison against the local file and no
	 * dialog.
	 */
	private static void mergeExecutableBitChange(final ExecutableBitChangeDetailNode executableBitChange, IWorkbenchPage page, Shell shell, IOperationRunner runner) {
		ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(new StructuredSelection(executableBitChange), page, shell, runner);
	}

	/**
	 * Follows the same before/after/current rule, applied to the file's line delimiter as read
	 * from the shareable. The dialog message uses each delimiter's toString form.
	 */
	private static void mergeLineDelimiterChange(LineDelimiterChangeDetailNode lineDelimiterChange, VersionableChangeNode versionableChangeNode, IShareable shareable, IWorkbenchPage page, Shell shell, IOperationRunner runner, IProgressMonitor monitor) throws FileSystemException {
		FileLineDelimiter currentLineDelimiter = shareable.getLineDelimiter(monitor);
		FileLineDelimiter beforeLineDelimiter = lineDelimiterChange.getLineDelimiterChangeDetail().getBeforeLineDelimiter();
		FileLineDelimiter afterLineDelimiter = lineDelimiterChange.getLineDelimiterChangeDetail().getAfterLineDelimiter();

		if (beforeLineDelimiter.equals(currentLineDelimiter) || afterLineDelimiter.equals(currentLineDelimiter)) {
			ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(new StructuredSelection(lineDelimiterChange), page, shell, runner);
		} else {
			String dialogTitle = Messages.MergeChangeDetailAction_MERGE_LINE_DELIMITER_DIALOG_TITLE;
			String dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_MERGE_LINE_DELIMITER_DIALOG_MESSAGE, 
					new String[] {versionableChangeNode.getVersionableType(false), versionableChangeNode.getName(), 
					beforeLineDelimiter.toString(), afterLineDelimiter.toString(), currentLineDelimiter.toString()});
			openConflictDialog(lineDelimiterChange, dialogTitle, dialogMsg, page, shell, runner);
		}
	}

	/**
	 * Handles three shapes of change: a pure rename, a move with or without a rename, and any
	 * other shape, which this method leaves untouched. It checks whether the target name or folder
	 * is free on disk and whether the local name or parent still matches the before or after
	 * state. It then either resolves with the proposed value or opens a dialog. The progress
	 * budget is 100 ticks, and it is zeroed whenever a dialog ends the merge.
	 */
	private static void mergeMoveChange(
			MoveChangeDetailNode moveChange, 
			VersionableChangeNode versionableChangeNode, 
			IShareable shareable, 
			IWorkbenchPage page, 
			Shell shell, 
			IOperationRunner runner,
			IProgressMonitor monitor) throws TeamRepositoryException {
		
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		IVersionableHandle versionable = versionableChangeNode.getVersionable();
		String versionableType = versionableChangeNode.getVersionableType(false);
		String localName = shareable.getFullPath().getName();
		String versionableName = versionableChangeNode.getName();
		String beforeName = moveChange.getBeforeName();
		String afterName = moveChange.getAfterName();

		// Pure rename: the parent folder stays the same and only the name changes.
		if (moveChange.isRename() && ! moveChange.isMove()) {
			// if the destination location is occupied on disk then generate a conflict
			if (! afterName.equals(localName)) {
				// The rename target is a sibling of the local path. Example: local
				// /proj/src/A.java with after name B.java gives /proj/src/B.java.
				IRelativeLocation renamedLocation = shareable.getLocalPath().getParent().append(afterName);
				IShareable shareableAtRenameLocation = shareable.getSandbox().findShareable(renamedLocation, ResourceType.getResourceType(versionable));
				// If the target is occupied, the conflict dialog offers Ignore or Overwrite.
				// Overwrite is button 1, so it resolves with the proposed rename.
				if (shareableAtRenameLocation != null && shareableAtRenameLocation.exists(progress.newChild(100))) {
					String dialogTitle = Messages.MergeChangeDetailAction_RENAME_CONFLICT_DIALOG_TITLE;  
					String dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_RENAME_CONFLICT_DIALOG_MSG, 
							new String[] {versionableChangeNode.getVersionableType(false), versionableName, afterName});
					String overwriteButton = Messages.MergeChangeDetailAction_MOVE_CONFLICT_OVERWRITE_BUTTON;
					openConflictDialog(moveChange, dialogTitle, dialogMsg, 
							Messages.MergeChangeDetailAction_MERGE_DIALOG_IGNORE_BUTTON, overwriteButton, 
							page, shell, runner);	
					progress.setWorkRemaining(0);
					return;
				}
			}
			
			// Example: before A.java, after B.java, local A.java resolves with the proposed
			// rename. A local name of C.java opens the rename dialog instead.
			if (beforeName.equals(localName) || afterName.equals(localName)) {
				ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(new StructuredSelection(moveChange), page, shell, runner);
			} else {
				String dialogTitle = Messages.MergeChangeDetailAction_MERGE_RENAME_DIALOG_TITLE; 
				String dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_MERGE_RENAME_DIALOG_MESSAGE, 
						new String[] {versionableType, versionableName, beforeName, afterName, localName});
				openConflictDialog(moveChange, dialogTitle, dialogMsg, page, shell, runner);
				progress.setWorkRemaining(0);
			}
		} else if (moveChange.isMove()) {
			
			// The current parent comes from the local parent shareable when there is one.
			// Otherwise the item's complete state is fetched from the repository. Each of these
			// paths uses 25 ticks.
			IShareable currentParentShareable = CoreShareablesUtil.getParent(shareable);
			IVersionableHandle currentParent = null;
			if (currentParentShareable == null) {
				IVersionable fullVersionable = SCMPlatform.getWorkspaceManager(versionableChangeNode.getRepository()).versionableManager()
						.fetchCompleteState(versionable, progress.newChild(25));
				currentParent = fullVersionable.getParent();
			} else {
				currentParent = currentParentShareable.getVersionable(progress.newChild(25));
			}
			IFolderHandle beforeParent = moveChange.getBeforeParent();
			IFolderHandle afterParent = moveChange.getAfterParent();
			// Looks up the after parent folder in the local sandbox, using 25 ticks.
			IShareable moveDestinationFolder = ComponentSyncUtil.findShareable(moveChange.getWorkspaceConnection().getContextHandle(), moveChange.getComponent(), afterParent, progress.newChild(25));
			
			// When the destination folder is missing locally, the merge always ends here.
			// Depending on the state, it shows either an information-only message or a dialog with
			// Ignore, Set Parent Folder and Cancel.
			if (moveDestinationFolder == null || ! moveDestinationFolder.exists(progress.newChild(25))) {
				// If the move's resolution depends on the destination being resolved first, the
				// user is only informed and no action is offered.
				if (moveChange.isDependentOnMoveTargetResolution()) {
					String dialogTitle = Messages.MergeChangeDetailAction_DEPENDS_ON_MOVE_DESTINATION_RESOLUTION_DIALOG_TITLE;
					String dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_DEPENDS_ON_MOVE_DESTINATION_RESOLUTION_DIALOG_MSG, 
							new String[] {versionableChangeNode.getVersionableType(false), versionableChangeNode.getName(), moveChange.getAfterPath(false)});
					DialogUtil.pauseIfNeededBeforeShowingDialog();
					JFaceUtils.showMessageBlocking(dialogTitle, dialogMsg, 2);
					progress.setWorkRemaining(0);
				} else {
					String dialogTitle = Messages.MergeChangeDetailAction_MOVE_DESTINATION_MISSING_DIALOG_TITLE;
					String dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_MOVE_DESTINATION_MISSING_DIALOG_BASIC_MESSAGE, 
							new String[] {versionableChangeNode.getVersionableType(false), versionableChangeNode.getName()});
					String afterPath = moveChange.getAfterPath(false);
					// The after path is added to the message only when it is a real path rather
					// than the missing-folder label.
					if (! afterPath.equals(PortNodesUtil.MISSING_FOLDER_LABEL)) {
						dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_MOVE_DESTINATION_MISSING_DIALOG_MESSAGE, 
								new String[] {versionableChangeNode.getVersionableType(false), versionableChangeNode.getName(), afterPath});
					}
					String setParentFolderButton = Messages.MergeChangeDetailAction_SET_PARENT_FOLDER_BUTTON;
					DialogUtil.pauseIfNeededBeforeShowingDialog();
					int code = JFaceUtils.showMessageButtonsBlocking(dialogTitle, dialogMsg, new String[] {
							Messages.MergeChangeDetailAction_MERGE_DIALOG_IGNORE_BUTTON,
							setParentFolderButton,
							Messages.MergeChangeDetailAction_MERGE_DIALOG_CANCEL_BUTTON},
							3, 2);
					
					switch (code) {
					case 0: 
						MarkChangeDetailAsResolvedAction.markChangeDetailAsResolved(new StructuredSelection(moveChange), new WarnIgnorePortChangeDilemmaHandler(shell), page, shell, runner);
						break;
					case 1: 
						// Set Parent Folder works on the whole versionable change, not just this
						// detail.
						SetVersionableChangeParentFolderAction.reparentVersionableChange(new StructuredSelection(versionableChangeNode), shell, runner);
						break;
					default: 
						// do nothing
					}
					progress.setWorkRemaining(0);
				}
				return;
			}

			// The remaining 50 ticks are re-based for the occupancy check: 25 for exists and 25
			// for reading the occupant's versionable.
			progress.setWorkRemaining(50);
			
			boolean canResolveWithProposed = false;
			
			if (moveDestinationFolder != null) {
				// if the destination location is occupied on disk then generate a conflict
				IRelativeLocation proposedMoveAndRenameLocation = moveDestinationFolder.getLocalPath().append(moveChange.isRename() ? afterName : localName);
				IShareable shareableAtMoveDestination = shareable.getSandbox().findShareable(proposedMoveAndRenameLocation, ResourceType.getResourceType(versionable));
				if (shareableAtMoveDestination != null && shareableAtMoveDestination.exists(progress.newChild(25))) {
					IVersionableHandle versionableAtMoveDestination = shareableAtMoveDestination.getVersionable(progress.newChild(25));
					// Only a different item at the destination counts as a conflict. The same item
					// id means the item is already in place.
					if (versionableAtMoveDestination != null && ! versionableAtMoveDestination.sameItemId(versionable)) {
						String dialogTitle = Messages.MergeChangeDetailAction_MOVE_CONFLICT_DIALOG_TITLE;  
						// Repository paths are shown with a leading slash.
						String afterParentPathAndName = "/" + moveChange.getAfterPath(true);
						String dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_MOVE_CONFLICT_DIALOG_MESSAGE, 
								new String[] {versionableChangeNode.getVersionableType(false), versionableName, afterParentPathAndName});
						String overwriteButton = Messages.MergeChangeDetailAction_MOVE_CONFLICT_OVERWRITE_BUTTON;
						openConflictDialog(moveChange, dialogTitle, dialogMsg, 
								Messages.MergeChangeDetailAction_MERGE_DIALOG_IGNORE_BUTTON, overwriteButton, 
								page, shell, runner);	
						progress.setWorkRemaining(0);
						return;
					}
				}
			}			

			
			// The move can be resolved with the proposed value when the current parent is either
			// the before parent or the after parent.
			if (beforeParent.sameItemId(currentParent) || afterParent.sameItemId(currentParent)) {
				if (moveChange.isRename() && beforeName.equals(localName) || afterName.equals(localName)) {
					canResolveWithProposed = true;
				} else {
					canResolveWithProposed = true;
				}
			}

			if (canResolveWithProposed) {
				ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(new StructuredSelection(moveChange), page, shell, runner);
			} else {
				// When the parent has diverged, the dialog shows the before and after parent
				// paths, each with a leading slash, together with the current local path.
				String currentPathAndName = shareable.getLocalPath().toString();
				String beforeParentPathAndName = "/" + moveChange.getBeforePath(true);
				String afterParentPathAndName = "/" + moveChange.getAfterPath(true);
				
				String dialogTitle = Messages.MergeChangeDetailAction_MERGE_MOVE_DIALOG_TITLE;
				String dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_MERGE_MOVE_DIALOG_MESSAGE, 
						new String[] {
						versionableType, localName, 
						beforeParentPathAndName, afterParentPathAndName, 
						currentPathAndName});
				openConflictDialog(moveChange, dialogTitle, dialogMsg, page, shell, runner);
				progress.setWorkRemaining(0);
			}
		}
	}

	/**
	 * For a modified, added or deleted property, the value stored on the local file is compared
	 * with the change's before and after values. A match resolves with the proposed value.
	 * Otherwise a four-button dialog offers Ignore, Accept (or Delete), Open in Compare, or
	 * Cancel. Display strings are truncated and flattened to one line, while all comparisons use
	 * the full values.
	 */
	private static void mergePropertyChange(PropertyChangeDetailNode propertyChange, VersionableChangeNode versionableChangeNode, IShareable shareable, IWorkbenchPage page, Shell shell, IOperationRunner runner, IProgressMonitor monitor) throws FileSystemException {
		// The regex tries CRLF before a lone CR or LF, so a Windows line break becomes a single
		// space, not two.
		final String newLineChars = "(\\r\\n|\\r|\\n)"; //$NON-NLS-1$
		final String space = " "; //$NON-NLS-1$
		
		String propertyNameFull = propertyChange.getPropertyName();
		String propertyNameTruncated = propertyChange.getPropertyName(propertyChange.getDefaultMaxPropertyNameLength());
		if (propertyNameTruncated != null) {
			propertyNameTruncated = propertyNameTruncated.replaceAll(newLineChars, space);
		}

		IMetadataProperties metadataProperties = shareable.getMetadataProperties(monitor);
		String currentValueFull = (String)metadataProperties.getCurrentProperties().get(propertyNameFull);
		String currentValueTruncated = currentValueFull;
		int length = propertyChange.getDefaultMaxPropertyValueLength();
		// The local value is truncated here to the default maximum length, and a negative limit
		// turns truncation off. Example: with a limit of 10 and a 25-character value, only the
		// first 10 characters are bound into the truncated-text message. The before and after
		// values are truncated by the node's own getters.
		if (currentValueTruncated != null && length >= 0 && currentValueTruncated.length() > length) {
			currentValueTruncated = NLS.bind(Messages.MergeChangeDetailAction_PROPERTY_VALUE_TRUNCATED_TEXT, currentValueTruncated.substring(0, length)).replaceAll(newLineChars, space);
		}

		String beforeValueFull = propertyChange.getBeforeValue();
		String beforeValueTruncated = propertyChange.getBeforeValue(propertyChange.getDefaultMaxPropertyValueLength());
		if (beforeValueTruncated != null) {
			beforeValueTruncated = beforeValueTruncated.replaceAll(newLineChars, space);
		}

		String afterValueFull = propertyChange.getAfterValue();
		String afterValueTruncated = propertyChange.getAfterValue(propertyChange.getDefaultMaxPropertyValueLength());
		if (afterValueTruncated != null) {
			afterValueTruncated = afterValueTruncated.replaceAll(newLineChars, space);
		}

		String dialogTitle = Messages.MergeChangeDetailAction_MERGE_PROPERTY_CHANGE_DIALOG_TITLE;
		String dialogMsg = null;
		String acceptButton = Messages.MergeChangeDetailAction_MERGE_DIALOG_ACCEPT_BUTTON;

		// For a modified property, the change resolves if the local value exists and equals the
		// before or after value. Otherwise the message uses one of two forms, depending on whether
		// the property is absent locally.
		if (propertyChange.isModified()) {
			if (currentValueFull != null && (beforeValueFull.equals(currentValueFull) || afterValueFull.equals(currentValueFull))) {
				ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(new StructuredSelection(propertyChange), page, shell, runner);
				return;
			} 
			if (currentValueFull == null) {
				dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_MERGE_PROPERTY_MODIFIED_NO_LOCAL_DIALOG_MESSAGE, 
						new String[] {versionableChangeNode.getVersionableType(false), versionableChangeNode.getName(), 
						propertyNameTruncated, beforeValueTruncated, afterValueTruncated});
			} else {
			dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_MERGE_PROPERTY_MODIFIED_DIALOG_MESSAGE, 
					new String[] {versionableChangeNode.getVersionableType(false), versionableChangeNode.getName(), 
					propertyNameTruncated, beforeValueTruncated, afterValueTruncated, currentValueTruncated});
			}
		} else if (propertyChange.isAdded()) {
			// For an added property, the change resolves when the property is absent locally or
			// already has the after value.
			if (currentValueFull == null || afterValueFull.equals(currentValueFull)) {
				ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(new StructuredSelection(propertyChange), page, shell, runner);
				return;
			} 
			dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_MERGE_PROPERTY_ADD_DIALOG_MESSAGE, 
					new String[] {versionableChangeNode.getVersionableType(false), versionableChangeNode.getName(), 
					propertyNameTruncated, afterValueTruncated, currentValueTruncated});
		} else if (propertyChange.isDeleted()) {
			// For a deleted property, the change resolves when the property is already absent
			// locally or still has the before value. Otherwise the accept button is relabeled as
			// Delete.
			if (currentValueFull == null || beforeValueFull.equals(currentValueFull)) {
				ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(new StructuredSelection(propertyChange), page, shell, runner);
				return;
			} 
			dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_MERGE_PROPERTY_DELETE_DIALOG_MESSAGE, 
					new String[] {versionableChangeNode.getVersionableType(false), versionableChangeNode.getName(), 
					propertyNameTruncated, beforeValueTruncated, currentValueTruncated});
			acceptButton = Messages.MergeChangeDetailAction_MERGE_DIALOG_DELETE_BUTTON;
		}

		// A change that is none of modified, added or deleted leaves no message, so it resolves
		// with the proposed value without any dialog.
		if (dialogMsg == null) {
			ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(new StructuredSelection(propertyChange), page, shell, runner);
			return;
		} 

		String ignoreButton = Messages.MergeChangeDetailAction_MERGE_DIALOG_IGNORE_BUTTON;
		String openInCompareButton = Messages.MergeChangeDetailAction_MERGE_DIALOG_OPEN_IN_COMPARE_BUTTON;
		String cancelButton = Messages.MergeChangeDetailAction_MERGE_DIALOG_CANCEL_BUTTON;

		DialogUtil.pauseIfNeededBeforeShowingDialog();
		int code = JFaceUtils.showMessageButtonsBlocking(dialogTitle, dialogMsg, new String[] {
				ignoreButton,
				acceptButton, 
				openInCompareButton,
				cancelButton},
				3, 3);
		
		// Code 2 opens the property compare dialog. Cancel at index 3, or any other code, does
		// nothing.
		switch (code) {
		case 0: MarkChangeDetailAsResolvedAction.markChangeDetailAsResolved(new StructuredSelection(propertyChange), new WarnIgnorePortChangeDilemmaHandler(shell), page, shell, runner); break;
		case 1: ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(new StructuredSelection(propertyChange), page, shell, runner); break;
		case 2: OpenPropertyChangeInCompareEditorAction.openPropertyCompareDialog(propertyChange, false, page, shell, runner); break;
		default: 
			// do nothing
		}
	}

	/**
	 * Follows the same before/after/current rule, applied to a symbolic link's target as read from
	 * the shareable's file storage. Example: before ../a, after ../b, local ../b matches after, so
	 * the change is resolved.
	 */
	private static void mergeSymbolicLinkChange(SymbolicLinkChangeDetailNode symbolicLinkChange, VersionableChangeNode versionableChangeNode, IShareable shareable, IWorkbenchPage page, Shell shell, IOperationRunner runner, IProgressMonitor monitor) throws TeamRepositoryException {
		LinkInfo linkInfo = CoreShareablesUtil.getFileStorage(shareable).getLinkInfo(monitor);
		String currentTarget = linkInfo.getTarget();
		String beforeTarget = symbolicLinkChange.getSymbolicLinkChangeDetail().getBeforeTarget();
		String afterTarget = symbolicLinkChange.getSymbolicLinkChangeDetail().getAfterTarget();
		if (beforeTarget.equals(currentTarget) || afterTarget.equals(currentTarget)) {
			ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(new StructuredSelection(symbolicLinkChange), page, shell, runner);
		} else {
			String dialogTitle = Messages.MergeChangeDetailAction_MERGE_SYMBOLIC_LINK_DIALOG_TITLE;
			String dialogMsg = NLS.bind(Messages.MergeChangeDetailAction_MERGE_SYMBOLIC_LINK_DIALOG_MESSAGE, 
					new String[] {versionableChangeNode.getVersionableType(false), versionableChangeNode.getName(), beforeTarget, afterTarget, currentTarget});
			openConflictDialog(symbolicLinkChange, dialogTitle, dialogMsg, page, shell, runner);
		}
	}

}

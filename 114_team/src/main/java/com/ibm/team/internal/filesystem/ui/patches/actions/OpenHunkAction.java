/*
 * Opens the first selected patch operation in a compare view against the local resource it
 * targets, or explains why it can't be shown. The action queues a repository operation that maps
 * the patch's path to local shareables and picks one that looks like a file or link. It then
 * builds a right-hand FileState from the patch, plus an ancestor state for file state changes, by
 * branching on the kind of patch operation. A right state is shown in an external tool or the
 * built-in compare editor, chosen by preference. A hunk that can't be applied cleanly is shown as
 * the raw hunk, and any other case ends in an information dialog posted through the UI context.
 */
package com.ibm.team.internal.filesystem.ui.patches.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.ide.ui.internal.compare.DelegatingSaveableCompareEditorInput;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.filesystem.rcp.core.internal.compare.Open3WayMergeInExternalCompareOperation;
import com.ibm.team.filesystem.rcp.core.internal.compare.OpenShareableInExternalCompareOperation;
import com.ibm.team.filesystem.rcp.core.internal.patches.AbstractStateChangeOp;
import com.ibm.team.filesystem.rcp.core.internal.patches.ApplyHunkOp;
import com.ibm.team.filesystem.rcp.core.internal.patches.ClearFileContentsOp;
import com.ibm.team.filesystem.rcp.core.internal.patches.CreateEmptyFileOp;
import com.ibm.team.filesystem.rcp.core.internal.patches.CreateFolderOp;
import com.ibm.team.filesystem.rcp.core.internal.patches.DeleteLinkOp;
import com.ibm.team.filesystem.rcp.core.internal.patches.FilePatchResult;
import com.ibm.team.filesystem.rcp.core.internal.patches.FileStateFactory;
import com.ibm.team.filesystem.rcp.core.internal.patches.Hunk;
import com.ibm.team.filesystem.rcp.core.internal.patches.MovableResource;
import com.ibm.team.filesystem.rcp.core.internal.patches.MoveFileOp;
import com.ibm.team.filesystem.rcp.core.internal.patches.PropertyDelta;
import com.ibm.team.filesystem.rcp.core.internal.streams.PatchResultInputStreamProvider;
import com.ibm.team.filesystem.rcp.core.patches.PatchConflictException;
import com.ibm.team.filesystem.rcp.core.patches.PatchOp;
import com.ibm.team.filesystem.rcp.core.patches.PatchOpHandle;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.OpenInCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenInExternalCompareAction;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnOpenInExternalCompare;
import com.ibm.team.internal.repository.rcp.streams.EmptyInputStreamProvider;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class OpenHunkAction extends AbstractActionDelegate {

	/**
	 * Preference key; while it holds true, an explanatory dialog follows each compare editor
	 * opened by this action, and the dialog's toggle clears it.
	 */
	protected static final String PREF_EXPLAIN_HUNK = OpenHunkAction.class.getName() + ".explain_hunk"; //$NON-NLS-1$

	/**
	 * The handle and context are captured as finals because the enqueued operation runs later,
	 * outside this method's frame.
	 */
	public void run(final Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		final PatchOpHandle hunk = (PatchOpHandle) selection.getFirstElement();
		final UIContext context = getContext();
		getOperationRunner().enqueue(Messages.OpenHunkAction_0,
				new RepositoryOperation() {

					@Override
					public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {

						// Budget of 100 units: 20 for the shareable lookup, then 5 for each
						// shareable type check until one matches.
						SubMonitor progress = SubMonitor.convert(monitor, 100);
						VersionablePath versionablePath = hunk.getFilePath();
						Collection<IShareable> shareables = CoreShareablesUtil.getShareablesFor(versionablePath, progress.newChild(20));
						IShareable shareable = null;
						// Handle an ambiguous case by picking a resource that
						// is a FILE or SYMBOLIC_LINK
						for(IShareable s : shareables) {
							ResourceType resourceType = s.getResourceType(progress.newChild(5));
							// A null resource type is accepted too, so the first shareable of
							// unknown type wins just as a file or symbolic link would; folders are
							// skipped.
							if (resourceType == null || resourceType == ResourceType.FILE || resourceType == ResourceType.SYMBOLIC_LINK) {
								shareable = s;
								break;
							}
						}
						// With no matching shareable the operation ends silently, with no editor
						// and no message.
						if (shareable == null) return;
						PatchOp patchOp = hunk.getOp();
						// This second monitor, converted from the same monitor, funds the
						// patch-specific work and the final external compare run.
						SubMonitor sub = SubMonitor.convert(monitor, 100);
						Hunk theHunk = null;
						FileState rightState = null;
						FileState ancestorState = null;
						IFileSystemOperation operation = null;
						CompareEditorInput input = null;
						if (patchOp instanceof ApplyHunkOp) {
							ApplyHunkOp ah = (ApplyHunkOp) patchOp;
							try {
								// Applies the hunk to the local file in memory; only a result
								// without rejects becomes the right state, so a partial
								// application is never shown as the after-image.
								FilePatchResult result = ah.computeResolve(MovableResource.create(shareable), sub.newChild(80));
								if (!result.hasRejects()) {
									FileState beforeState = FileStateFactory.create(shareable, sub.newChild(5));
									rightState = createRightState(beforeState, result);
								}
							} catch (PatchConflictException e) {
								// expect a patch conflict
							} catch (FileSystemException e) {
								// expect a FileSystemException
							}
							// Reached when the hunk had rejects, conflicted or hit a file-system
							// error (both exceptions are caught and ignored above); the raw hunk
							// is then shown instead.
							if (rightState == null) {
								theHunk = ah.getHunk(sub.newChild(20));
							}
						} else if (patchOp instanceof AbstractStateChangeOp) {
							AbstractStateChangeOp stateChange = (AbstractStateChangeOp) patchOp;
							IItemType itemType = stateChange.getItemType();
							FileState currentState = FileStateFactory.create(shareable, sub.newChild(20));
							// For file items both sides derive from the current local state, and
							// the non-null ancestor later selects a three-way compare.
							if (itemType != null && itemType.equals(IFileItem.ITEM_TYPE)) {
								ancestorState = stateChange.getBeforeState(currentState, sub.newChild(40));
								rightState = stateChange.getAfterState(currentState, sub.newChild(40));
							} else if (itemType != null && itemType.equals(ISymbolicLink.ITEM_TYPE)) {
								String target;
								boolean isDirectoryLink;
								// A property-only change keeps the current link target and
								// directory flag; otherwise both come from the patch's
								// after-state.
								if (stateChange.isPropertyChangeOnly()) {
									target = currentState.getTarget();
									isDirectoryLink = currentState.isDirectoryLink();
								} else {
									target = stateChange.getAfterLinkTarget(sub.newChild(1));
									isDirectoryLink = stateChange.getAfterLinkIsDirectory(sub.newChild(1));
								}
								PropertyDelta delta = stateChange.getPropertyDelta(sub.newChild(1));
								Map<String, String> currentProperties = currentState.getProperties();
								// The after properties are the current local properties with the
								// patch's property delta applied; contents, path, timestamp and
								// deleted flag stay those of the current state.
								Map<String, String> afterProperties = delta.applyToLocal(currentProperties);
								rightState = FileState.create(currentState.getPath(), currentState.getTimestamp(), currentState.getContents(), currentState
										.isDeleted(), afterProperties, stateChange.getAfterState(),
										target, isDirectoryLink);
							} else if (itemType != null && itemType.equals(IFolder.ITEM_TYPE)) {
								// Folders only change properties, so this overload of
								// FileState.create carries no contents, link target or type
								// information.
								PropertyDelta delta = stateChange.getPropertyDelta(sub.newChild(1));
								Map<String, String> currentProperties = currentState.getProperties();
								Map<String, String> afterProperties = delta.applyToLocal(currentProperties);
								rightState = FileState.create(currentState.getPath(), currentState.getTimestamp(),
										currentState.isDeleted(), afterProperties, stateChange.getAfterState());
							}
						}  else if (patchOp instanceof DeleteLinkOp) {
							DeleteLinkOp stateChange = (DeleteLinkOp) patchOp;
							FileState currentState = FileStateFactory.create(shareable, sub.newChild(20));
							// Ideally, we would use the encoding of the remote file, 
							// but since it's been deleted, we fall back to the 
							// platform default encoding.
							String encoding = System.getProperty("file.encoding");
							 // The right side has empty contents and keeps the local file's
							 // metadata, while its deleted flag comes from the patch's
							 // after-state.
							 rightState = FileState.create(
									currentState.getPath(),
									currentState.getTimestamp(),
									EmptyInputStreamProvider.getDefault(), 
									currentState.isExectuable(),
									currentState.getContentType(),
									currentState.getLineDelimiter(),
									currentState.isTextType(),
									encoding,
									stateChange.getAfterState().isDeleted(),
									currentState.getProperties(),
									stateChange.getAfterState());
						}
						// Any item type other than file, link or folder, or an op type not handled
						// above, leaves both rightState and theHunk null and ends in the message
						// branch.
						if (rightState != null) {
							boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean(
									"external_compare_default_tool_preference_key"); //$NON-NLS-1$
							if (useExternalCompareTool) {
								// The three-way command line is used only when an ancestor was
								// computed, which happens only for file state changes.
								final OpenInExternalCompareAction.ExternalCommandLinePreference externalCommandLinePreference = ancestorState != null ? OpenInExternalCompareAction
										.get3WayCommandLine()
										: OpenInExternalCompareAction.get2WayLocalCompareCommandLine();
								String commandLine = externalCommandLinePreference.getCommandLine();
								// With no command line configured, the user is sent to the tool's
								// preference dialog and nothing is opened for this hunk.
								if (commandLine == null) {
									// indicate the failure and command line configuration to the user
									final Shell shell = context.getShell();
									SWTUtil.greedyExec(shell.getDisplay(), new Runnable() {
										public void run() {
											// The shell may have been closed before the runnable
											// executes, so the dialog is opened only on a live
											// shell.
											if (!shell.isDisposed())
											externalCommandLinePreference.openPreferenceDialog(shell, null);
										}
									});
									return;
								}
								if (ancestorState != null) {
									operation = new Open3WayMergeInExternalCompareOperation(shareable, rightState, ancestorState, commandLine,
											new WarnOpenInExternalCompare(context));
								} else {
									operation = new OpenShareableInExternalCompareOperation(commandLine, shareable, rightState,
											new WarnOpenInExternalCompare(context));
								}
							} else {
								input = DelegatingSaveableCompareEditorInput.createInput(page, shareable, ancestorState, rightState, false);
							}
						} else if (theHunk != null) {
							input = DelegatingSaveableCompareEditorInput
									.createInput(page, shareable, theHunk);
						}
						if (operation != null) {
							// The external compare runs inside this repository operation; the
							// built-in editor, by contrast, is opened asynchronously through the
							// context.
							operation.run(sub.newChild(20));
						} else if (input != null) {
							// Copied to a final local so the anonymous runnable can use it.
							final CompareEditorInput finalInput = input;
							context.asyncExec(new Runnable() {
								public void run() {
									OpenInCompareAction.openCompareEditor(finalInput, context.getPage());
									IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
									boolean prompt = store.getBoolean(PREF_EXPLAIN_HUNK);
									if (prompt) {
										// Assuming the toggle is the "don't show again" choice,
										// its state is stored negated.
										MessageDialogWithToggle dialog = MessageDialogWithToggle.openInformation(context.getShell(), Messages.OpenHunkAction_10, Messages.OpenHunkAction_9,
												Messages.OpenHunkAction_11, false, null, null);
										// The preference is written only when the dialog ends with
										// OK, so any other return code leaves it unchanged.
										if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
											store.setValue(PREF_EXPLAIN_HUNK, !dialog.getToggleState());
										}
									}
								}
							});
						} else {
							context.asyncExec(new Runnable() {
								public void run() {
									// The generic message is replaced by a specific one for moves,
									// content clears, empty file creation and folder creation; any
									// other op keeps the generic text.
									String message = Messages.OpenHunkAction_4;
									if (patchOp instanceof MoveFileOp) {
										message = Messages.OpenHunkAction_5;
									} else if (patchOp instanceof ClearFileContentsOp) {
										message = Messages.OpenHunkAction_6;
									} else if (patchOp instanceof CreateEmptyFileOp) {
										message = Messages.OpenHunkAction_7;
									} else if (patchOp instanceof CreateFolderOp) {
										message = Messages.OpenHunkAction_8;
									}
									MessageDialog.openInformation(context.getShell(), null, message);
								}
							});
						}
					}

					// Builds the after-image of a clean hunk application: contents stream from the
					// patch result, the timestamp is the current time, the type is forced to text,
					// the charset comes from the result, and the deleted flag is false. Executable
					// flag, content type, line delimiter, path and properties come from the local
					// before-state. The state id is the deleted state of a null file item.
					private FileState createRightState(FileState beforeState, FilePatchResult result) throws FileSystemException {
						PatchResultInputStreamProvider streamProvider = new PatchResultInputStreamProvider(result, true);
						return FileState.create(beforeState.getPath(), new Date(), streamProvider, beforeState.isExectuable(),
								beforeState.getContentType(), beforeState.getLineDelimiter(), true,
								FilePatchResult.getCharset(result), false, beforeState.getProperties(), StateId.getDeletedState(ItemId.getNullItem(IFileItem.ITEM_TYPE)));
					}});
	}

}

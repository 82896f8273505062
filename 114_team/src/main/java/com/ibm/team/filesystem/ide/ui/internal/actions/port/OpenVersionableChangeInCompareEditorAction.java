/*
 * Manages compare editors for changes in a component's current port: it opens them, offers to save
 * dirty ones and closes clean ones. The static helpers are used by auto-resolve: each rebuilds a
 * compare input for a node and asks the workbench page for an editor showing it. Saving waits on
 * the UI thread for the user's answer, while closing is queued for later on the UI thread. The
 * instance methods supply messages and the opening step for the abstract open-in-compare action.
 * For three-way compares, opening first shows a notice that the user can turn off through a
 * preference.
 */
package com.ibm.team.filesystem.ide.ui.internal.actions.port;

import com.ibm.team.filesystem.ide.ui.internal.compare.DelegatingSaveableCompareEditorInput;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.OpenInCompareAction;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableChange;

import java.util.List;
import java.util.Map;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Opens the selected {@link IVersionableChange}s in a compare editor.
 */
public class OpenVersionableChangeInCompareEditorAction extends AbstractOpenVersionableChangeInCompareAction {

	public static void saveOpenCompareEditors(Map<ITeamRepository, Map<UUID, Map<UUID, List<VersionableChangeNode>>>> versionableChangeNodeMap, IWorkbenchPage page, Shell shell, IProgressMonitor monitor) {
		// The total work is the number of nodes across all groups, and each node gets one unit in
		// the single-node overload.
		SubMonitor progress = SubMonitor.convert(monitor, getNumVersionables(versionableChangeNodeMap));
		for (Map.Entry<ITeamRepository, Map<UUID, Map<UUID, List<VersionableChangeNode>>>> repoToWorkspaceMapEntry : versionableChangeNodeMap.entrySet()) {
			for (Map.Entry<UUID, Map<UUID, List<VersionableChangeNode>>> workspaceToComponentMap : repoToWorkspaceMapEntry.getValue().entrySet()) {
				for (Map.Entry<UUID, List<VersionableChangeNode>> componentToVersionableChangesMap : workspaceToComponentMap.getValue().entrySet()) {
					List<VersionableChangeNode> versionableChangeNodes = componentToVersionableChangesMap.getValue();
					for (VersionableChangeNode node : versionableChangeNodes) {
						saveOpenCompareEditors(node, page, shell, progress.newChild(1));
					}
				}
			}
		}		
	}

	public static void saveOpenCompareEditors(final VersionableChangeNode node, IWorkbenchPage page, final Shell shell, IProgressMonitor monitor) {
		final SubMonitor progress = SubMonitor.convert(monitor, 1);
		if (node != null) {
			final IWorkspaceConnection workspace= node.getWorkspaceConnection();
			final IComponentHandle component = node.getComponent();
			final IVersionableChange versionableChange = node.getVersionableChange();
			// A fresh input is built with the same three-way choice used when opening, and
			// findEditor is given that input, so a match depends on it comparing equal to the open
			// editor's input.
			final CompareEditorInput input = DelegatingSaveableCompareEditorInput.createInput(page, workspace, component, versionableChange, shouldOpenIn3WayCompare(node), false);					
			final IEditorPart editor = page.findEditor(input);
			// The dirty check here avoids a trip to the UI thread for clean editors; it is
			// repeated inside the runnable because the user may have saved in the meantime.
			if(editor != null && editor.isDirty()) {	
				Display display = shell.getDisplay();
				if (display != null) {
					// syncExec blocks the calling job until the user has answered and any save has
					// finished, so callers can rely on saving being complete when this returns.
					display.syncExec(new Runnable() {
						public void run() {
							if (editor.isDirty()) {
								String title = Messages.OpenVersionableChangeInCompareEditorAction_SAVE_RESOURCE_DIALOG_TITLE;
								String message = NLS.bind(Messages.OpenVersionableChangeInCompareEditorAction_SAVE_RESOURCE_DIALOG_MESSAGE, node.getName());
								if (MessageDialog.openQuestion(shell, title, message)) {
									editor.doSave(progress.newChild(1));
								}
							}							
						}
					});
				}
			}
		}
		// The unit is consumed whether a save happened, the user declined, no editor was found or
		// the node was null, so the parent monitor always advances by one per node.
		progress.setWorkRemaining(0);
	}
	
	/**
	 * Each close is posted with asyncExec, so this returns at once and the editor lookup and dirty
	 * check happen later on the UI thread; an editor that became dirty by then is left open.
	 */
	public static void closeNonDirtyCompareEditors(List<VersionableChangeNode> versionableChangeNode, final IWorkbenchPage page, final Shell shell) {		
		for (VersionableChangeNode node : versionableChangeNode) {
			if (node != null) {
				IWorkspaceConnection workspace= node.getWorkspaceConnection();
				IComponentHandle component = node.getComponent();
				IVersionableChange versionableChange= node.getVersionableChange();
				final CompareEditorInput input= DelegatingSaveableCompareEditorInput.createInput(page, workspace, component, versionableChange, shouldOpenIn3WayCompare(node), false);
				Display display = shell.getDisplay();
				if (display != null) {
					display.asyncExec(new Runnable() {
						public void run() {
							IEditorPart editor = page.findEditor(input);
							if (editor != null && !editor.isDirty()) {
								page.closeEditor(editor, true);
							}
						}
					});							
				}
			}
		}
	}
	
	/**
	 * Constructs a new {@link OpenVersionableChangeInCompareEditorAction}.
	 */
	public OpenVersionableChangeInCompareEditorAction() {
		super();
	}
	
	@Override
	protected String getJobName() {
		return Messages.OpenVersionableChangeInCompareEditorAction_JOB_NAME;
	}
	
	@Override
	protected String getUnloadedComponentMessage(VersionableChangeNode versionableChangeNode) {
		// The unloaded-component and missing-file messages both include the change's versionable
		// type and name.
		return NLS.bind(Messages.OpenVersionableChangeInCompareEditorAction_UNLOADED_COMPONENT_DIALOG_MESSAGE, versionableChangeNode.getVersionableType(false), versionableChangeNode.getName());
	}
	
	@Override
	protected String getMissingFileMessage(VersionableChangeNode versionableChangeNode) {
		return NLS.bind(Messages.OpenVersionableChangeInCompareEditorAction_MISSING_LOCAL_FILE_MESSAGE, versionableChangeNode.getVersionableType(false), versionableChangeNode.getName());
	}

	@Override
	protected void openInCompare(final UIContext context, VersionableChangeNode versionableChangeNode, final boolean useThreeWayCompare, final IProgressMonitor monitor) {
		final IWorkspaceConnection workspace= versionableChangeNode.getWorkspaceConnection();
		final IComponentHandle component = versionableChangeNode.getComponent();
		final IVersionableChange versionableChange= versionableChangeNode.getVersionableChange();
		// Both the optional notice and the editor creation run on the UI thread, and the notice is
		// shown before the editor opens.
		JFaceUtils.syncExec(new Runnable() {
			public void run() {
				// show changes dialog, if needed
				if(useThreeWayCompare) {
					showHidingOutgoingChangesDialog(context);
				}
				final CompareEditorInput input= DelegatingSaveableCompareEditorInput.createInput(context.getPage(), workspace, component, versionableChange, useThreeWayCompare, false);
				OpenInCompareAction.openCompareEditor(input, context.getPage());
			}
		});
	}
	
	/**
	 * Shows an informational dialog about hidden outgoing changes, unless the
	 * user has chosen not to see it again.
	 * 
	 * @param context the compare context
	 */
	private void showHidingOutgoingChangesDialog(UIContext context) {
		Shell shell = context.getShell();
		// Without a shell in the context, the active workbench window's shell is used; if neither
		// exists the notice is skipped.
		if(shell == null) {
			IWorkbenchPage page = JFaceUtils.getWorkbenchPage();
			if (page != null) {
				shell = page.getWorkbenchWindow().getShell();
			}
		}
		if (shell != null) {
			IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
			String preference = "com.ibm.team.filesystem.ide.ui.show_hiding_outgoing_changes_dialog";
			// A true preference value means the notice should still be shown.
			boolean showDialog = store.getBoolean(preference);
			if(showDialog) {
				MessageDialogWithToggle dialog =
					MessageDialogWithToggle.openInformation(
							shell,
							Messages.OpenVersionableChangeInCompareEditorAction_HIDING_OUTGOING_CHANGES_DIALOG_TITLE,
							Messages.OpenVersionableChangeInCompareEditorAction_HIDING_OUTGOING_CHANGES_DIALOG_MESSAGE,
							Messages.OpenVersionableChangeInCompareEditorAction_HIDING_OUTGOING_CHANGES_DIALOG_DONT_SHOW_AGAIN,
							false, null, null);
				// The preference changes only when the user confirms with OK: it is stored as the
				// inverse of the toggle, so ticking "don't show again" writes false.
				if(dialog.getReturnCode() == IDialogConstants.OK_ID) {
					store.setValue(
							preference,
							!dialog.getToggleState());
				}
			}
		}
	}

}

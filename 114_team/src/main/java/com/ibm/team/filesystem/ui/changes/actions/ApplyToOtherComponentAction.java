/*
 * Lets the user copy the selected conflicts into a current patch of another component in the same
 * workspace. The run method asks for a target component from the workspace's components, leaving
 * out those the conflicts belong to. If that component has no current patch yet, the method builds
 * a create-current-patch operation holding each patchable conflict and queues it. Once the
 * operation has run, the port editor opens on the display thread and switches to its current-port
 * page. selectionChanged enables the action only for conflict items whose changes are structural
 * and patchable, that come from one workspace connection, and that carry a contributor state.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.operations.CreateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICreateCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.UpdateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.OpenPortEditorAction;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentConflictUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncContext;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesViewLabelProvider;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.editors.port.PortEditor;
import com.ibm.team.internal.filesystem.ui.editors.port.PortEditorInput;
import com.ibm.team.internal.filesystem.ui.util.WarnAutoResolveDilemmaHandler;
import com.ibm.team.internal.filesystem.ui.util.WarnUpdateCurrentPortDilemmaHandler;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.dto.IItemConflictReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Apply a conflict to a different component. Copies the conflicting change from the active activity into the gap of the targeted
 * component.
 */
public class ApplyToOtherComponentAction extends AbstractActionDelegate {

    public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {

        // Assumes a non-empty selection of conflict items, which selectionChanged requires before
        // enabling. The first item supplies the workspace connection, and selectionChanged has
        // already checked that every counted item shares it.
        final List<IConflictItem> conflictItems = selection.toList();
        final IWorkspaceConnection workspaceConnection = getWorkspaceConnection(conflictItems.get(0));

        try {
            final IComponent component = promptForComponent(workspaceConnection, conflictItems);
            // Null means the dialog was cancelled or closed with nothing chosen.
            if (component == null) {
                return;
            }

            ICurrentPatch currentPort = workspaceConnection.getCurrentPatch(component);

            // The apply goes ahead only when the target component has no current patch. Otherwise
            // an error message is shown and nothing is queued.
            if (currentPort == null) {
                performApply(workspaceConnection, component, conflictItems);
            } else {
                JFaceUtils.showMessage(Messages.ApplyToOtherComponentAction_0, Messages.ApplyToOtherComponentAction_1, IStatus.ERROR);
            }
        } catch (TeamRepositoryException e) {
            // This catches repository failures from the prompt, the patch lookup and the building
            // of the operation. Failures inside the queued operation are raised there, not here.
            JFaceUtils.showError(null, e.getMessage(), e);
        }
    }

    private IComponent promptForComponent(final IWorkspaceConnection workspaceConnection, List<IConflictItem> conflictItems)
        throws TeamRepositoryException {

        List<IComponentSyncContext> pickerInput = getComponentSyncContexts(workspaceConnection, conflictItems);
        // Sorts the choices by component name without regard to case, so "alpha" comes before
        // "Beta" and "Beta" before "core".
        Collections.sort(pickerInput, new Comparator<IComponentSyncContext>() {
            @Override
            public int compare(IComponentSyncContext object1, IComponentSyncContext object2) {
                return object1.getComponent().getName().compareToIgnoreCase(object2.getComponent().getName());
            }
        });

        // The dialog is subclassed only to attach a help context ID to its dialog area before the
        // normal area is built.
        ListDialog dialog = new ListDialog(getContext().getShell()) {
            protected Control createDialogArea(Composite container) {
                PlatformUI.getWorkbench().getHelpSystem().setHelp(container,
                    "com.ibm.team.filesystem.ide.ui.dialog_applyconflicttocomponent_componentpicker"); //$NON-NLS-1$
                return super.createDialogArea(container);
            }
        };

        dialog.setContentProvider(ArrayContentProvider.getInstance());
        dialog.setLabelProvider(new LocalWorkspaceChangesViewLabelProvider());
        dialog.setInput(pickerInput);
        dialog.setTitle(Messages.ApplyToOtherComponentAction_2);
        dialog.setMessage(Messages.ApplyToOtherComponentAction_3);

        dialog.open();
        // getResult is null after a cancel, and both null and empty count as no choice.
        Object[] selection = (Object[]) dialog.getResult();
        if (selection == null || selection.length == 0) {
            return null;
        }
        // The cast relies on every input element being a ComponentSyncContext, as they come from
        // the sync model. Only the first selected element is used.
        ComponentSyncContext csc = (ComponentSyncContext) selection[0];
        return csc.getComponent();
    }

    private List<IComponentSyncContext> getComponentSyncContexts(IWorkspaceConnection workspaceConnection,
        List<IConflictItem> conflictItems) throws TeamRepositoryException {

        // Collects the IDs of the components the conflicts already live in, so that none of them
        // is offered as a target. Conflicts without a report add nothing to the set.
        Set<UUID> componentsOfConflicts = new HashSet<UUID>();
        for (IConflictItem conflict : conflictItems) {
            IItemConflictReport report = conflict.getItemConflictReport();
            if (report != null) {
                componentsOfConflicts.add(report.getComponent().getItemId());
            }
        }

        // The sync model is reached through the first conflict's outgoing activity source.
        ComponentSyncContext context = (ComponentSyncContext) (conflictItems.get(0).getOutgoingActivitySource().getModel());
        IComponentSyncModel model = context.getComponentSyncModel();

        List<IComponentSyncContext> result = new ArrayList<IComponentSyncContext>();

        // offer every other component of the workspace that has a sync context
        for (Object o : workspaceConnection.getComponents()) {
            IComponentHandle ch = (IComponentHandle) o;
            if (componentsOfConflicts.contains(ch.getItemId())) {
                continue;
            }
            IComponentSyncContext[] componentSyncContexts = model.getComponentSyncContexts(workspaceConnection, ch);
            // Components with no sync context are left out. For a component with several contexts,
            // only the first one is offered.
            if (componentSyncContexts.length > 0) {
                result.add(componentSyncContexts[0]);
            }
        }
        return result;
    }

    private void performApply(final IWorkspaceConnection workspaceConnection, final IComponent component,
        List<IConflictItem> conflictItems) throws TeamRepositoryException {
        // Update dilemmas raised while the patch is created go to a handler that warns the user on
        // the action's shell. The anonymous create handler below hands that handler out.
        final WarnUpdateCurrentPortDilemmaHandler updateHandler = new WarnAutoResolveDilemmaHandler(getContext().getShell());

        CreateCurrentPatchDilemmaHandler dilemmaHandler = new CreateCurrentPatchDilemmaHandler() {
            @Override
            public UpdateCurrentPatchDilemmaHandler getUpdateCurrentPortDilemmaHandler() {
                return updateHandler;
            }
        };

        // The operation is bound to the workspace and the target component before any conflict is
        // added to it.
        final ICreateCurrentPatchOperation op = IOperationFactory.instance.getCreateCurrentPatchOperation(dilemmaHandler);
        op.setContext(workspaceConnection, component);

        // The flag makes sure the operation is queued only when at least one conflict was added.
        // For example, if every selected change is kind 3 with change type 2, nothing is queued
        // and no editor opens.
        boolean hasActualConflict = false;
        for (IConflictItem item : conflictItems) {
            final ILogicalChange conflict = item.getLogicalChange();
            if (!isPatchableConflict(conflict)) {
                continue;
            }
            op.applyConflict(conflict);
            hasActualConflict = true;
        }
        if (hasActualConflict) {
            getOperationRunner().enqueue(Messages.MoveConflictedItemAction_2, new RepositoryOperation() {
                @Override
                public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException,
                    FileSystemException, OperationFailedException {

                    op.run(monitor);
                    // The editor is opened only when op.run returns without throwing.
                    ApplyToOtherComponentAction.this.openGapEditor(ApplyToOtherComponentAction.this.getContext().getShell(),
                        workspaceConnection, component);
                }
            });
        }
    }

    private void openGapEditor(Shell shell, final IWorkspaceConnection workspace, final IComponent component) {
        final Display display = shell.getDisplay();
        if (display != null) {
            // Called from the queued operation, so the editor work is posted to the display
            // thread.
            display.asyncExec(new Runnable() {
                public void run() {
                    // The display may have been disposed between posting and running, and in that
                    // case nothing is done.
                    if (display.isDisposed()) {
                        return;
                    }
                    // Reads the current patch again, so the editor opens only if the operation
                    // actually produced one.
                    ICurrentPatch currentPort = workspace.getCurrentPatch(component);
                    if (currentPort != null) {
                        // open the gap editor
                        OpenPortEditorAction.openPortEditor(getPage(), workspace, component);
                        // select the gap page
                        IWorkbenchWindow workbench = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                        if (workbench != null) {
                            IWorkbenchPage workbenchPage = workbench.getActivePage();
                            if (workbenchPage != null) {
                                // Finds the editor by comparing it with a new PortEditorInput for
                                // the same workspace and component.
                                IEditorPart editorPart = workbenchPage.findEditor(new PortEditorInput(workspace, component));
                                if ((editorPart != null) && (editorPart instanceof PortEditor)) {
                                    PortEditor editor = (PortEditor) editorPart;
                                    editor.setActivePage("com.ibm.team.internal.filesystem.ui.editors.port.CurrentPortPage"); //$NON-NLS-1$
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {

        super.selectionChanged(action, selection);

        // The selection is split by class. result[0] holds the conflict items, and the action can
        // be enabled only when result[1], the elements that are not conflict items, is empty.
        @SuppressWarnings("rawtypes")
        Set[] result = ComponentSyncUtil.filter(((IStructuredSelection) selection).toList(), new Class[] { IConflictItem.class,
            Object.class });

        // Starts false, so a selection where every item is skipped keeps the action disabled.
        boolean enable = false;
        IWorkspaceConnection connection = null;
        if (result[1].isEmpty()) {

            for (Iterator iterator = result[0].iterator(); iterator.hasNext();) {

                IConflictItem conflictItem = (IConflictItem) iterator.next();
                ILogicalChange logicalChange = conflictItem.getLogicalChange();
                if (!ComponentConflictUtil.isStructuralChange(logicalChange)) {
                    enable = false;
                    break;
                }
                if (!isPatchableConflict(logicalChange)) {
                    // non-patchable conflicts of kind 3 are skipped
                    if (logicalChange.kind() == 3) {
                        continue;
                    }
                    enable = false;
                    break;
                }
                // The first item that gets this far fixes the connection. A later item from a
                // different workspace connection disables the action.
                if (connection == null) {
                    connection = getWorkspaceConnection(conflictItem);
                } else {
                    if (!connection.getContextHandle().sameItemId(getWorkspaceConnection(conflictItem).getContextHandle())) {
                        enable = false;
                        break;
                    }
                }
                IItemConflictReport itemConflictReport = conflictItem.getItemConflictReport();
                // A report with neither a proposed nor a selected contributor state disables the
                // action. Items with no report pass this check.
                if (itemConflictReport != null && itemConflictReport.getProposedContributorState() == null
                    && itemConflictReport.getSelectedContributorState() == null) {
                    enable = false;
                    break;
                }
                // Set for each accepted item, and a later skipped kind-3 item leaves it true. For
                // example, a patchable structural change followed by a kind-3 change of type 2
                // enables the action, and run then applies only the first.
                enable = true;
            }
        }
        action.setEnabled(enable);
    }

    private IWorkspaceConnection getWorkspaceConnection(IConflictItem conflictItem) {

        // The workspace of a conflict is the outgoing team place of its sync context.
        ComponentSyncContext context = (ComponentSyncContext) (conflictItem.getOutgoingActivitySource().getModel());
        return context.getOutgoingTeamPlace();
    }

    private IWorkbenchPage getPage() {
        // Null when the action is not tied to a part, and this value is passed as is to
        // openPortEditor.
        if (getPart() == null)
            return null;
        return getPart().getSite().getPage();
    }

    // a change of kind 3 that also has change type 2 cannot be applied to the patch
    private boolean isPatchableConflict(ILogicalChange conflict) {
        // For example, kind 3 with change type 1, or kind 2 with change type 2, counts as
        // patchable.
        return conflict.kind() != 3 || !conflict.isChangeType(2);
    }
}

/*
 * Opens a component configuration picker wizard for one component. Repository lookups run in a
 * background operation, and the wizard is then built and opened on the UI thread. The first
 * overload enqueues the second on the context's user operation runner. The second overload turns a
 * workspace namespace into a source workspace plus that workspace's current collaboration, wraps
 * the component, and schedules the dialog with asyncExec. The dialog does not block, so both
 * methods return before the user finishes. The outcome reaches the caller only through the
 * callback, which is handed to the wizard.
 */
package com.ibm.team.internal.filesystem.ui.picker;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.PendingChangesUtil;
import com.ibm.team.internal.filesystem.ui.wizards.component.ComponentConfigurationPickerWizard;
import com.ibm.team.internal.filesystem.ui.wizards.component.ComponentConfigurationPickerWizard.ComponentConfigurationPickerResult;
import com.ibm.team.internal.filesystem.ui.wizards.component.ComponentConfigurationPickerWizard.ConfigurationPickerInput;
import com.ibm.team.internal.filesystem.ui.wizards.component.ComponentConfigurationPickerWizard.ConfigurationPickerInput.ConfigurationPickerMode;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspaceHandle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.wizard.WizardDialog;

public class LocationPicker {

    public static void pickLocation(final UIContext context, final String windowTitle, final String description, final ItemNamespace optionalDefaultWorkspace,
                                    final ItemLocator<IComponent> componentId, final boolean allowFlowTargets,
                                    final IPartResult<ComponentConfigurationPickerResult> callback) {
        // Enqueuing moves the repository calls in the second overload off the calling thread.
        context.getUserOperationRunner().enqueue(Messages.LocationPicker_opening_picker_progress, new RepositoryOperation() {
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                // The allowFlowTargets value is passed on as the showFlowTargets flag of the
                // monitor-taking overload.
                pickLocation(context, windowTitle, description, optionalDefaultWorkspace, componentId, allowFlowTargets, callback, monitor);
            }
        });
    }

    public static void pickLocation(final UIContext context, final String windowTitle, final String description, final ItemNamespace optionalDefaultWorkspace,
                                    final ItemLocator<IComponent> componentId, final boolean showFlowTargets,
                                    final IPartResult<ComponentConfigurationPickerResult> callback, IProgressMonitor monitor) throws TeamRepositoryException {
        // The monitor is split into 100 units: 20 for the collaboration lookup, and then whatever
        // is left for wrapping the component.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IWorkspaceHandle sourceWorkspace = null;
        IWorkspaceHandle additionalWorkspace = null;
        // Only a WorkspaceNamespace yields workspaces. A null default or any other namespace kind
        // leaves both handles null, so the wizard starts with no preset source or additional
        // workspace.
        if (optionalDefaultWorkspace != null && optionalDefaultWorkspace instanceof WorkspaceNamespace) {
            WorkspaceNamespace wn = (WorkspaceNamespace) optionalDefaultWorkspace;
            sourceWorkspace = (IWorkspaceHandle) wn.getWorkspaceId().toHandle();

            // The current collaboration is offered as an additional workspace
            ItemNamespace currentCollaboration = PendingChangesUtil.getCurrentCollaboration(wn, progress.newChild(20));
            // If there is no current collaboration, or it is not a workspace namespace,
            // additionalWorkspace stays null.
            if (currentCollaboration instanceof WorkspaceNamespace) {
                WorkspaceNamespace cc = (WorkspaceNamespace) currentCollaboration;
                additionalWorkspace = (IWorkspaceHandle) cc.getWorkspaceId().toHandle();
            }
        }
        // The remaining work is rescaled to 50 whether or not the 20-unit lookup ran, so the next
        // newChild(50) consumes all of it. If the lookup ran, those 50 units cover the last 80 of
        // 100. If it was skipped, they cover all 100.
        progress.setWorkRemaining(50);

        final ComponentWrapper component = ComponentWrapper.createFrom(componentId, progress.newChild(50));
        // Final copies are needed because the anonymous Runnable below can only capture final
        // locals.
        final IWorkspaceHandle finalSourceWorkspace = sourceWorkspace;
        final IWorkspaceHandle finalAdditionalWorkspace = additionalWorkspace;
        // The wizard and dialog are created on the UI thread through the context. The background
        // operation ends as soon as the Runnable is queued.
        context.asyncExec(new Runnable() {
            @SuppressWarnings("restriction")
            public void run() {
                ComponentConfigurationPickerWizard wizard = new ComponentConfigurationPickerWizard(new ConfigurationPickerInput(ConfigurationPickerMode.NON_SPECIFIC, false), component,
                    finalSourceWorkspace, finalAdditionalWorkspace, showFlowTargets, false, callback);

                wizard.setWindowTitle(windowTitle);
                wizard.setDescription(description);

                WizardDialog dialog = new WizardDialog(context.getShell(), wizard);
                // With blocking off, open() returns at once, so nothing waits for the user here
                // and the callback is the only way the outcome gets back.
                dialog.setBlockOnOpen(false);
                dialog.open();
            }
        });
    }

}

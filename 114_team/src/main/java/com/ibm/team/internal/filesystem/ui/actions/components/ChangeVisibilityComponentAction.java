/*
 * Lets the user pick a new read scope (visibility) for the selected components, then applies it to
 * each of them in a queued repository operation. First, inside a blocking progress dialog, run
 * finds one repository shared by the selection, the read scope of the first component, and whether
 * any owner is a process area. The results return through one-element arrays. A selection that is
 * owned by a project or spans several repositories stops with an information dialog. Otherwise a
 * VisibilityPicker opens on the current scope, and on OK the chosen scope is written to every
 * component.
 */
package com.ibm.team.internal.filesystem.ui.actions.components;

import com.ibm.team.filesystem.ui.item.AdapterUtil;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.picker.VisibilityPicker;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.dto.IReadScope;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Change the owner/visibility of a component by setting an overriding component visibility for the
 * component.
 */
public class ChangeVisibilityComponentAction extends AbstractActionDelegate {

    /**
     * The cast warning is suppressed for the IReadScope cast on the first element returned by the
     * read scope lookup.
     */
    @SuppressWarnings("cast")
    @Override
    public void run(final Shell shell, IWorkbenchPage page, IStructuredSelection structuredSelection) {

        final List<ComponentWrapper> components = AdapterUtil.adaptList(structuredSelection.toList(), ComponentWrapper.class);

        // One-element arrays let the anonymous runnable hand back the read scope, ownership flag
        // and repository, since it can only capture final locals.
        final IReadScope[] readScope = new IReadScope[1];
        ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell);
        final boolean[] ownedByProject = new boolean[1];
        final ITeamRepository[] repo = new ITeamRepository[1];
        try {

            // The runnable is forked and cancelable, and the dialog blocks until it ends, so the
            // arrays are filled before they are read below.
            progressDialog.run(true, true, new IRunnableWithProgress() {

                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        List<IComponent> componentHandles = new ArrayList<IComponent>();
                        for (ComponentWrapper cw : components) {
                            // repo[0] starts null, so the first component sets it. A later
                            // component from a different repository resets it to null and ends the
                            // loop: components from repositories A, A, B leave repo[0] null. An
                            // empty selection also leaves it null.
                            if (!cw.getRepository().equals(repo[0])) {
                                if (repo[0] != null) {
                                    repo[0] = null;
                                    break;
                                } else {
                                    repo[0] = cw.getRepository();
                                }
                            }
                            IComponent component = cw.getComponent();
                            componentHandles.add(component);
                        }
                        if (repo[0] != null) {
                            IWorkspaceManager mgr = SCMPlatform.getWorkspaceManager(repo[0]);
                            // Only the first returned scope is kept; it becomes the picker's
                            // starting selection.
                            readScope[0] = (IReadScope) mgr.findReadScopeForComponents(componentHandles, monitor).get(0);
                            List<IAuditableHandle> owners = mgr.findOwnersForComponents(Collections.unmodifiableList(componentHandles),
                                monitor);
                            // One owner that is a process area is enough to block the change for
                            // the whole selection.
                            for (IAuditableHandle owner : owners) {
                                if (owner instanceof IProcessAreaHandle) {
                                    ownedByProject[0] = true;
                                    break;
                                }
                            }
                        }
                    } catch (TeamRepositoryException e) {
                        // Wrapped so that the dialog rethrows it to this thread, where the catch
                        // below shows an error dialog.
                        throw new InvocationTargetException(e);
                    }
                }

            });
        } catch (InvocationTargetException e) {
            ErrorDialog.openError(shell, Messages.ChangeVisibilityComponentAction_0, Messages.ChangeVisibilityComponentAction_1,
                StatusUtil.newStatus(this, e));
        } catch (InterruptedException e) {
            // operation cancelled
        }
        /* We can't change the ownership of a component that's being asserted as a part of a project */
        if (ownedByProject[0]) {
            MessageDialog.openInformation(shell, Messages.ChangeVisibilityComponentAction_4, Messages.ChangeVisibilityComponentAction_5);
            return;
        }
        // A null repository means the selection was empty, spanned several repositories, or the
        // lookup stopped before reading the first component.
        if (repo[0] == null) {
            MessageDialog.openInformation(shell, Messages.ChangeVisibilityComponentAction_4, Messages.ChangeVisibilityComponentAction_6);
            return;
        }

        final VisibilityPicker picker = new VisibilityPicker(new SameShellProvider(shell), repo[0], readScope[0], true,
            Messages.ChangeVisibilityComponentAction_2);

        if (picker.open() == Window.OK) {
            final IReadScope scope = picker.getReadScope();
            // The update runs later through the operation runner, reading the captured components
            // list and repo[0] at that time.
            getOperationRunner().enqueue(Messages.ChangeVisibilityComponentAction_3, new RepositoryOperation() {

                public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException {
                    // Each component takes two children of 50 ticks: one for the update and one
                    // for the refresh.
                    SubMonitor progress = SubMonitor.convert(monitor, 100);

                    for (ComponentWrapper cw : components) {

                        IWorkspaceManager mgr = SCMPlatform.getWorkspaceManager(repo[0]);
                        IComponentHandle component = cw.getComponent();
                        // Passes IScmService.NOOP_OWNER in the owner slot, together with the scope
                        // picked in the dialog.
                        mgr.setComponentOwnerAndVisibility(component, IScmService.NOOP_OWNER, scope, progress.newChild(50));
                        // Refreshes the shared cached copy of the component after its visibility
                        // is changed.
                        repo[0].itemManager().refreshSharedItems(Collections.singletonList(component), progress.newChild(50));
                    }
                }
            });
        }
    }

}

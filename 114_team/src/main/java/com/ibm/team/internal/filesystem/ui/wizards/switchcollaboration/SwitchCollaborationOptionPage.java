/*
 * Shows a wizard page with three radio choices for where a workspace connection's collaboration
 * should point: its default flow target, a workspace in the same repository, or a workspace in a
 * repository picked from a combo. Each radio listener sets the useDefault flag and, for the
 * non-default choices, passes a repository to the wizard. canFlipToNextPage reads that flag, so
 * only the non-default choices lead to a next page. A queued operation resolves the default target
 * workspace, stores it in defaultTarget, and updates the labels on the display thread.
 * getDefaultTarget reads that stored value.
 */
package com.ibm.team.internal.filesystem.ui.wizards.switchcollaboration;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.picker.RepositoryCombo;
import com.ibm.team.internal.filesystem.ui.util.RepositoryUtils;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.Operation;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.repository.rcp.ui.wizards.BaseWizardPage;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.ConnectionDescriptor;
import com.ibm.team.scm.client.internal.FlowUtils;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IWorkspace;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class SwitchCollaborationOptionPage extends BaseWizardPage {

    private IWorkspaceConnection wc;
    /**
     * Starts true because the default radio is selected when the page is built; canFlipToNextPage
     * returns its negation.
     */
    private boolean useDefault = true;
    private RepositoryCombo combo;
    private SwitchCollaborationWizard wizard;
    /**
     * A one-element array lets the anonymous background operation assign the resolved target
     * connection while the field stays final; it stays null if the lookup throws.
     */
    private final Object[] defaultTarget = new Object[1];

    public SwitchCollaborationOptionPage(SwitchCollaborationWizard wizard, IWorkspaceConnection wc) {
        super("switchCollaborationOptionPage", Messages.SwitchCollaborationOptionPage_0, null); //$NON-NLS-1$
        this.wizard = wizard;
        this.wc = wc;
    }

    @Override
    protected void createBody(final Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        final Button selectDefault = new Button(composite, SWT.RADIO);
        final Button selectSameRepo = new Button(composite, SWT.RADIO);
        final Button selectDistributed = new Button(composite, SWT.RADIO);
        combo = new RepositoryCombo(composite, WidgetFactoryContext.forDialogBox());

        // Until the background lookup finishes, the default option can only show the UUID of the
        // default target's connection handle.
        ConnectionDescriptor target = FlowUtils.getDefaultFlowTargetDescriptor(wc);
        selectDefault.setText(NLS.bind(Messages.SwitchCollaborationOptionPage_1, target.connectionHandle.getItemId()
                .getUuidValue()));
        selectDefault.setSelection(true);
        selectDefault.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                combo.setEnabled(false);
                useDefault = true;
                getContainer().updateButtons();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }

        });
        selectDefault.addMouseListener(new MouseListener() {

            @Override
            public void mouseUp(MouseEvent e) {
            }

            @Override
            public void mouseDown(MouseEvent e) {
            }

            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // Double-clicking the default option finishes the wizard at once and closes its
                // shell, since that choice has no next page.
                wizard.performFinish();
                wizard.getContainer().getShell().close();
            }

        });

        selectSameRepo
                .setText(NLS.bind(Messages.SwitchCollaborationOptionPage_2,
                        wc.teamRepository().loggedInContributor().getUserId() + "@" //$NON-NLS-1$
                                + RepositoryUtils.getLabel(wc.teamRepository())));
        selectSameRepo.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                combo.setEnabled(false);
                useDefault = false;
                // The same-repository choice always uses the connection's own repository, whatever
                // the combo shows.
                wizard.setRepository(wc.teamRepository());
                getContainer().updateButtons();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }

        });
        // Shared by the same-repository and distributed radios: a double-click moves straight to
        // the next page.
        final MouseListener advanceListener = new MouseListener() {

            @Override
            public void mouseUp(MouseEvent e) {
            }

            @Override
            public void mouseDown(MouseEvent e) {
            }

            @Override
            public void mouseDoubleClick(MouseEvent e) {
                wizard.advance();
            }
        };
        selectSameRepo.addMouseListener(advanceListener);

        selectDistributed.setText(Messages.SwitchCollaborationOptionPage_3);
        selectDistributed.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                combo.setEnabled(true);
                useDefault = false;
                // Takes the combo's repository at the moment the radio is chosen; the listener
                // below keeps the wizard in step with later combo changes.
                wizard.setRepository(combo.getRepository());
                getContainer().updateButtons();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }

        });
        selectDistributed.addMouseListener(advanceListener);
        combo.getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                wizard.setRepository(combo.getRepository());
            }
        });
        // The combo is only enabled by the distributed radio; it starts out pointing at the
        // connection's own repository.
        combo.setEnabled(false);
        combo.setSelectedElement(wc.teamRepository());
        // The lookup needs the server, so it runs as a queued operation with a progress monitor,
        // and every widget update is posted back through Display.asyncExec.
        getUserOperationRunner().enqueue(Messages.SwitchCollaborationOptionPage_4, new Operation() {
            @Override
            public void run(IProgressMonitor monitor, IStatusCollector problems) throws OperationFailedException {
                try {
                    final IWorkspaceConnection target = FlowUtils.getDefaultFlowTarget(wc, monitor);
                    IFlowEntry current = wc.getFlowTable().getCurrentAcceptFlow();
                    // A current accept flow with no remote URI stays in the same repository, so
                    // the connection's repository is used. Otherwise the repository is looked up
                    // by URI and identifier, and the combo is later preselected to it.
                    final ITeamRepository currentRepo = current.getRemoteRepositoryURI() == null? wc
                            .teamRepository() : com.ibm.team.filesystem.client.internal.utils.RepositoryUtils.getTeamRepository(
                            current.getRemoteRepositoryURI(),
                            current.getRemoteRepositoryIdentifier());
                    // Stored before the UI update is posted, so getDefaultTarget can see it even
                    // before the label changes.
                    defaultTarget[0] = target;
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            selectDefault.setText(NLS.bind(Messages.SwitchCollaborationOptionPage_5, target.getName()
                                    + " [" //$NON-NLS-1$
                                    + RepositoryUtils.getLabel(target.teamRepository()) + "]")); //$NON-NLS-1$
                            combo.setSelectedElement(currentRepo);
                            // Repacking lets the composite grow to fit the longer
                            // name-and-repository label.
                            composite.pack();
                        }
                    });
                } catch (TeamRepositoryException e) {
                    // On failure the label falls back to the UUID form with a different message;
                    // defaultTarget stays null, and the combo keeps the connection's repository.
                    final ConnectionDescriptor target = FlowUtils.getDefaultFlowTargetDescriptor(wc);
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            selectDefault.setText(NLS.bind(Messages.SwitchCollaborationOptionPage_6, target.connectionHandle
                                    .getItemId().getUuidValue()));
                        }
                    });
                }
            }
        });
        // Both the parent and the new composite get a default grid layout, so the radios and combo
        // stack in one column.
        GridLayoutFactory.fillDefaults().applyTo(parent);
        GridLayoutFactory.fillDefaults().applyTo(composite);

    }

    public boolean useDefault() {
        return useDefault;
    }

    @Override
    public boolean canFlipToNextPage() {
        // Next is enabled only for the same-repository and distributed choices; the default choice
        // finishes from this page.
        return !useDefault();
    }

    public IWorkspace getDefaultTarget() {
        // Requires the background lookup to have succeeded; before that, or after a
        // TeamRepositoryException, the stored element is null and this call throws
        // NullPointerException.
        return ((IWorkspaceConnection) defaultTarget[0]).getResolvedWorkspace();
    }

}

/*
 * Shows remote activities in a checkbox table, with a details tree for the selected row, and on OK
 * records the checked activities for getSelectedActivities. The isAccept flag picks the mode.
 * Accept mode only lets the user check rows. The other mode adds rename, discard and move-to menus
 * and a flow label, and disables OK while a checked activity is in the conflicted set. In that
 * mode the dialog listens to the component sync model while open. A remote refresh event reloads
 * the activity collections and schedules a delayed UI job that redraws both viewers; close removes
 * the listener and cancels the job.
 */
package com.ibm.team.filesystem.ui.changes.dialogs;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.ui.changes.RenameRemoteActivityComment;
import com.ibm.team.filesystem.ui.changes.actions.MoveToActivityContributionItem;
import com.ibm.team.filesystem.ui.changes.configuration.ChangesSorter;
import com.ibm.team.filesystem.ui.changes.views.LocalSynchronizeDecorator;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesViewContentProvider;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesViewLabelProvider;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnDiscardUser;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.progress.UIJob;

public class ChangesDialog extends TitleAreaDialog implements IListener {
    private CheckboxTableViewer changesViewer;
    private TreeViewer detailsViewer;
    private Label statusLabel;
    private Label flowLabel;
    private IWorkbenchPage targetPage;
    /**
     * Input of the changes table. It is declared as Object, but it is cast to Collection when
     * discarding. handleEvents replaces it, and the refresh job detects that by reference
     * comparison.
     */
    private Object remoteActivities;
    /**
     * Activities checked when the dialog area is first built.
     */
    private Collection associatedRemoteActivities;
    /**
     * Activities that block OK when checked. handleEvents replaces this collection after each
     * remote refresh.
     */
    private Collection conflictedRemoteActivities;
    private List selectedResources;
    private boolean isAccept;
    private String title;
    private String message;
    private String errorMessage;
    private List<IRemoteActivity> selectedActivities;
    private Object selectedActivity;
    /**
     * Cached count of checked rows. It is shown in the status label and decides whether OK is
     * enabled.
     */
    private int checkedChanges;
    private static final String statusStr = Messages.ChangesDialog_0;
    /**
     * Exists only in non-accept mode. It is set to null on close, so events arriving after close
     * are ignored.
     */
    private UIJob refreshUIJob;
    /**
     * The last table selection handled, used to skip repeated selection events that carry an equal
     * selection.
     */
    private StructuredSelection currentSelection;
    private MoveToActivityContributionItem moveToActivityContributionItem;
    private IStructuredSelection selectedChanges;

    /**
     * The error text is set only in non-accept mode, because only that mode validates checked rows
     * against conflicts.
     */
    public ChangesDialog(IWorkbenchPart targetPart, Collection remoteActivities, Collection associatedRemoteActivities, Collection conflictedRemoteActivities, List selectedResources, boolean isAccept) {
        super(targetPart.getSite().getShell());
        setShellStyle(getShellStyle() | SWT.RESIZE);
        targetPage = targetPart.getSite().getPage();
        this.remoteActivities = remoteActivities;
        this.associatedRemoteActivities = associatedRemoteActivities;
        this.conflictedRemoteActivities = conflictedRemoteActivities;
        this.selectedResources = selectedResources;
        this.isAccept = isAccept;
        if (isAccept) {
            title = Messages.ChangesDialog_1;
            message = Messages.ChangesDialog_2;
        } else {
            title = Messages.ChangesDialog_3;
            message = Messages.ChangesDialog_4;
            errorMessage = Messages.ChangesDialog_5;
        }
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    /**
     * The title and message are set after super.createContents, because the title area exists only
     * once the contents are built.
     */
    protected Control createContents(Composite parent) {
        Control control = super.createContents(parent);

        setTitle(title);
        setMessage(message);

        return control;
    }

    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = (Composite) super.createDialogArea(parent);

        Composite composite = new Composite(dialogArea, 0);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);

        Table table = new Table(composite, 2080);
        changesViewer = new CheckboxTableViewer(table);
        changesViewer.setContentProvider(new ArrayContentProvider());

        if (isAccept) {
            changesViewer.setLabelProvider(new DecoratingLabelProvider(new LocalWorkspaceChangesViewLabelProvider(), new LocalSynchronizeDecorator()));
        } else {
            // Overrides only decorateText, so row text stays undecorated while the rest of the
            // decorator still applies. The same label provider and decorator are handed to the
            // move-to item so it can render activities the same way.
            LocalSynchronizeDecorator labelDecorator = new LocalSynchronizeDecorator() {

                @Override
                public String decorateText(String text, Object element) {
                    return text;
                }

            };
            LocalWorkspaceChangesViewLabelProvider labelProvider = new LocalWorkspaceChangesViewLabelProvider();
            changesViewer.setLabelProvider(new DecoratingLabelProvider(labelProvider, labelDecorator));
            moveToActivityContributionItem = new MoveToActivityContributionItem(labelProvider, labelDecorator);
        }

        changesViewer.setSorter(new ChangesSorter());
        changesViewer.setInput(remoteActivities);

        // Recounts checked rows on every user check change. In non-accept mode the OK state also
        // depends on isValidSelection, which sets or clears the error message as a side effect.
        changesViewer.addCheckStateListener(new ICheckStateListener() {

            public void checkStateChanged(CheckStateChangedEvent event) {
                checkedChanges = changesViewer.getCheckedElements().length;
                statusLabel.setText(statusStr + checkedChanges);
                if (isAccept) {
                    getButton(IDialogConstants.OK_ID).setEnabled(checkedChanges > 0);
                } else {
                    getButton(IDialogConstants.OK_ID).setEnabled(isValidSelection() && checkedChanges > 0);
                }
            }
        });

        // The first selected element drives the details tree, and the whole tree is expanded. A
        // null element clears it. The CLIENT_ID button may not exist yet, because the initial
        // selection below is made before the button bar is created.
        changesViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                StructuredSelection ss = (StructuredSelection) event.getSelection();
                if (currentSelection == null || !currentSelection.equals(ss)) {
                    selectedActivity = ss.getFirstElement();
                    detailsViewer.setInput(selectedActivity);
                    detailsViewer.expandAll();
                    currentSelection = ss;
                    if (!isAccept && selectedActivity != null) {
                        // Builds the flow label from the selected activity's local workspace,
                        // component and remote workspace names, with the component name bound
                        // twice.
                        IComponentSyncContext componentSyncContext = ((IRemoteActivity) selectedActivity).getActivitySource().getModel();
                        String componentName = componentSyncContext.getComponent().getName();
                        String localWorkspaceName = componentSyncContext.getWorkspaceSyncContext().getLocal().getName();
                        String remoteWorkspaceName = componentSyncContext.getComponentSyncInfo().getRemote().getName();
                        flowLabel.setText(NLS.bind(Messages.ChangesDialog_6, new Object[] { localWorkspaceName, componentName, remoteWorkspaceName, componentName }));
                    }
                    if (!isAccept && getButton(IDialogConstants.CLIENT_ID) != null) {
                        getButton(IDialogConstants.CLIENT_ID).setEnabled(selectedActivity != null);
                    }
                }
            }
        });

        if (!isAccept) {
            // The site is captured once, from the part active when the dialog area is built, and
            // passed to the rename helper.
            final IWorkbenchPartSite site = targetPage.getActivePart().getSite();
            IAction renameAction = new Action(Messages.ChangesDialog_7) {

                @Override
                public void run() {
                    // create returns null when the selection cannot be renamed, and then nothing
                    // happens.
                    RenameRemoteActivityComment rename = RenameRemoteActivityComment.create((Item[]) changesViewer.getTable().getSelection(), changesViewer, site);
                    if (rename == null) {
                        return;
                    }
                    String comment = rename.getFirstComment();
                    // The edited comment is saved through the rename helper only when the user
                    // confirms the dialog with OK.
                    EditCommentDialog dialog = new EditCommentDialog(getShell(), comment) {

                        @Override
                        protected void saveOnOk(String value) {
                            rename.saveTask(value);
                        }
                    };
                    dialog.open();
                }
            };
            final IAction discardAction = new Action(Messages.ChangesDialog_8) {

                @Override
                public void run() {
                    discardChange(selectedActivity);
                }
            };
            final MenuManager changesViewerMenuMgr = new MenuManager();
            changesViewer.getTable().setMenu(changesViewerMenuMgr.createContextMenu(changesViewer.getTable()));
            // The menu is emptied before each showing, so the listener adds both actions every
            // time and refreshes the discard state.
            changesViewerMenuMgr.setRemoveAllWhenShown(true);
            changesViewerMenuMgr.addMenuListener(new IMenuListener() {

                public void menuAboutToShow(IMenuManager manager) {
                    manager.add(discardAction);

                    manager.add(renameAction);

                    // Discard is offered only for an activity with no changes left. With nothing
                    // selected it stays disabled.
                    discardAction.setEnabled(selectedActivity != null && canDiscard(selectedActivity));
                }

            });
        }

        Label detailsLabel = new Label(composite, 0);
        detailsLabel.setText(Messages.ChangesDialog_9);
        if (!isAccept) {
            flowLabel = new Label(composite, SWT.WRAP);
        }

        // Must exist before the initial table selection below, because the selection listener sets
        // this viewer's input.
        Tree tree = new Tree(composite, 2050);
        detailsViewer = new TreeViewer(tree);
        detailsViewer.setContentProvider(new LocalWorkspaceChangesViewContentProvider());
        detailsViewer.setLabelProvider(new DecoratingLabelProvider(new LocalWorkspaceChangesViewLabelProvider(), new LocalSynchronizeDecorator()));
        detailsViewer.setSorter(new ChangesSorter());
        if (!isAccept) {
            // Remembers the details selection so the move-to item can be offered for exactly those
            // changes when the menu opens.
            detailsViewer.addSelectionChangedListener(new ISelectionChangedListener() {

                public void selectionChanged(SelectionChangedEvent event) {
                    selectedChanges = (IStructuredSelection) detailsViewer.getSelection();
                }

            });
            final MenuManager detailsViewMenuMgr = new MenuManager();
            detailsViewer.getTree().setMenu(detailsViewMenuMgr.createContextMenu(detailsViewer.getTree()));
            detailsViewMenuMgr.setRemoveAllWhenShown(true);
            detailsViewMenuMgr.addMenuListener(new IMenuListener() {

                public void menuAboutToShow(IMenuManager manager) {
                    moveToActivityContributionItem.setSelection(selectedChanges);
                    // The move-to item is added only when it reports it is needed for the current
                    // selection.
                    if (moveToActivityContributionItem.isNeeded()) {
                        manager.add(moveToActivityContributionItem);
                    }
                }

            });
        }

        statusLabel = new Label(composite, 0);

        // Builds a grid layout for the composite and generates layout data for its children, so
        // their creation order above sets their vertical order.
        GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).generateLayout(composite);

        if (!isAccept) {
            // The job runs on the UI thread after a delay, so it first checks that both viewers
            // still exist and are not disposed. When handleEvents has swapped in a new collection,
            // the job resets the input; otherwise it only refreshes. If the refresh leaves no
            // selection, the job reselects the first row, then recomputes the count and the OK
            // state.
            refreshUIJob = new UIJob(Messages.ChangesDialog_10) {

                public IStatus runInUIThread(IProgressMonitor monitor) {
                    if (changesViewer != null && !changesViewer.getTable().isDisposed() && detailsViewer != null && !detailsViewer.getTree().isDisposed()) {
                        if (changesViewer.getInput() != remoteActivities) {
                            changesViewer.setInput(remoteActivities);
                        } else {
                            changesViewer.refresh();
                        }
                        detailsViewer.refresh();
                        if (changesViewer.getSelection().isEmpty()) {
                            Object obj = changesViewer.getElementAt(0);
                            if (obj != null) {
                                changesViewer.setSelection(new StructuredSelection(obj));
                            }
                        }

                        checkedChanges = changesViewer.getCheckedElements().length;
                        statusLabel.setText(statusStr + checkedChanges);
                        Button button = getButton(IDialogConstants.OK_ID);
                        if (button != null && !button.isDisposed()) {
                            button.setEnabled(isValidSelection() && checkedChanges > 0);
                        }
                    }
                    return Status.OK_STATUS;
                }
            };
            // Only non-accept mode listens for model events; close undoes this in the same mode.
            hookInput();
        }

        // Selects the first row in sorted order, which fills the details tree and, in non-accept
        // mode, the flow label.
        Object obj = changesViewer.getElementAt(0);
        if (obj != null) {
            changesViewer.setSelection(new StructuredSelection(obj));
        }

        // The count is read back from the viewer rather than from the collection, so an associated
        // activity missing from the table is not counted. createButtonsForButtonBar relies on this
        // count, because it runs after this method.
        changesViewer.setCheckedElements(associatedRemoteActivities.toArray());
        checkedChanges = changesViewer.getCheckedElements().length;
        statusLabel.setText(statusStr + checkedChanges);

        return parent;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // The extra button is created before the standard ones, so it comes first in the button
        // bar.
        createButton(parent, IDialogConstants.CLIENT_ID, Messages.ChangesDialog_11, false);
        getButton(IDialogConstants.CLIENT_ID).addListener(SWT.Selection, new Listener() {

            // Opens the changes view, closes the dialog as cancelled, then reveals the selected
            // activity in that view. selectedActivity is still readable after the dialog closes.
            public void handleEvent(Event e) {
                try {
                    targetPage.showView("com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView"); //$NON-NLS-1$
                    cancelPressed();
                    IViewPart viewPart = targetPage.findView("com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView"); //$NON-NLS-1$
                    if (viewPart != null) {
                        if (selectedActivity != null) {
                            LocalWorkspaceChangesView pendingChangesView = (LocalWorkspaceChangesView) viewPart;
                            pendingChangesView.getActiveChangesViewPage().show((IRemoteActivity) selectedActivity);
                        }
                    }
                } catch (PartInitException ex) {
                    // A view that fails to open is only logged; the dialog is left open in that
                    // case.
                    StatusUtil.log(getClass(), ex);
                }
            }

        });
        super.createButtonsForButtonBar(parent);

        // Sets the initial OK state from the count computed in createDialogArea. In non-accept
        // mode, a checked conflicted activity disables OK and shows the error right away.
        if (isAccept) {
            getButton(IDialogConstants.OK_ID).setEnabled(checkedChanges > 0);
        } else {
            getButton(IDialogConstants.OK_ID).setEnabled(isValidSelection() && checkedChanges > 0);
        }
    }

    /**
     * Copies the checked rows before the dialog closes and its widgets are disposed. If the dialog
     * is cancelled this list is never built and getSelectedActivities returns null.
     */
    protected void okPressed() {
        selectedActivities = new ArrayList<IRemoteActivity>();
        Object[] checkedElements = changesViewer.getCheckedElements();
        for (int i = 0; i < checkedElements.length; i++) {
            Object element = checkedElements[i];
            IRemoteActivity activity = (IRemoteActivity) element;
            selectedActivities.add(activity);
        }
        super.okPressed();
    }

    /**
     * The listener and job exist only in non-accept mode, so accept mode skips this cleanup.
     */
    public boolean close() {
        if (!isAccept) {
            unhookInput();
            refreshUIJob.cancel();
            refreshUIJob = null;
        }
        return super.close();
    }

    /**
     * The size is given in dialog units, so it scales with the dialog font.
     */
    protected Point getInitialSize() {
        return new Point(convertHorizontalDLUsToPixels(450), convertVerticalDLUsToPixels(300));
    }

    public List<IRemoteActivity> getSelectedActivities() {
        return selectedActivities;
    }

    private void hookInput() {
        FileSystemResourcesPlugin.getComponentSyncModel().addGenericListener(this);
    }

    private void unhookInput() {
        FileSystemResourcesPlugin.getComponentSyncModel().removeGenericListener(this);
    }

    /**
     * Recomputes the activities for the selected resources on each refresh-completed event. This
     * runs on the caller's thread, so it only swaps the collections and leaves the widgets to the
     * UI job scheduled one second later. Index 0 of the results replaces the table input and index
     * 2 replaces the conflicted set.
     */
    public void handleEvents(List events) {
        for (IEvent event : (List<IEvent>) events) {
            if (event.getEventType() == "refreshedRemoteCompleted") { //$NON-NLS-1$
                Collection[] results = ComponentSyncUtil.getRemoteActivities(selectedResources, false, new NullProgressMonitor());
                remoteActivities = results[0];
                conflictedRemoteActivities = results[2];
            }
        }
        if (refreshUIJob == null) {
            return;
        }
        refreshUIJob.schedule(1000);
    }

    /**
     * Discard is allowed only for an activity whose change list is empty.
     */
    private boolean canDiscard(Object element) {
        IRemoteActivity activity = (IRemoteActivity) element;

        return activity.getChanges().isEmpty();
    }

    /**
     * Runs as a user-visible background job. The single activity is wrapped in a set because the
     * model discards change sets in bulk, and the discard prompt gets the dialog's shell. The 100
     * units of work split evenly between the discard and the model refresh. Failures are returned
     * as error statuses under the plug-in id rather than thrown.
     */
    private void discardChange(Object element) {
        final IRemoteActivity activity = (IRemoteActivity) element;

        final String name = Messages.ChangesDialog_12;
        final Shell shell = getShell();
        Job job = new Job(name) {

            protected IStatus run(IProgressMonitor monitor) {
                try {
                    monitor.beginTask(name, 100);
                    IComponentSyncContext componentSync = activity.getActivitySource().getModel();
                    Set activities = new HashSet<IRemoteActivity>();
                    activities.add(activity);
                    componentSync.discardChangeSets(activities, new WarnDiscardUser(shell, getName()), new SubProgressMonitor(monitor, 50));
                    ((Collection) remoteActivities).remove(selectedActivity);
                    componentSync.refresh(false, new SubProgressMonitor(monitor, 50));
                } catch (FileSystemException ex) {
                    return StatusUtil.newStatus("com.ibm.team.filesystem.ide.ui", Messages.ChangesDialog_13, ex); //$NON-NLS-1$
                } catch (TeamRepositoryException ex) {
                    return StatusUtil.newStatus("com.ibm.team.filesystem.ide.ui", Messages.ChangesDialog_14, ex); //$NON-NLS-1$
                } finally {
                    monitor.done();
                }
                return Status.OK_STATUS;
            }
        };
        job.setUser(true);
        job.schedule();
    }

    /**
     * Returns false at the first checked activity found in the conflicted set, showing the error
     * text. Otherwise it clears the error message, so callers update the title area just by
     * calling it.
     */
    private boolean isValidSelection() {
        Object[] checkedElements = changesViewer.getCheckedElements();
        for (int i = 0; i < checkedElements.length; i++) {
            Object element = checkedElements[i];
            IRemoteActivity activity = (IRemoteActivity) element;

            if (conflictedRemoteActivities.contains(activity)) {
                setErrorMessage(errorMessage);
                return false;
            }
        }
        setErrorMessage(null);
        return true;
    }
}

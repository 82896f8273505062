/*
 * Decides, from the current selection, whether the menu action adds items to the ignore rules,
 * removes them, opens the platform ignore preferences, explains that derived files can't be
 * changed, or stays disabled, and then carries out that choice. selectionChanged calls
 * determineIgnoreMode, stores the result in the shared mode field, and sets the action's label and
 * enablement from it. When the action runs, a queued operation turns the selection into shared
 * items, groups them by namespace, and hands each group to one Runner built with the mode read at
 * that time. Runner does its work on that operation and shows every dialog through syncExec or
 * asyncExec on the shell's display, so dialogs run on the UI thread.
 */
package com.ibm.team.filesystem.ui.actions.teamplace;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.TempHelper;
import com.ibm.team.filesystem.client.internal.ignore.DefaultIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreRule;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.utils.IgnoreUtils;
import com.ibm.team.filesystem.ide.ui.platformignores.EclipseIgnoreProvider;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.filesystem.rcp.core.operations.IgnoreOperation;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.internal.filesystem.ui.IgnorePatternDialog;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.UnignoreComplexRuleDialog;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.Operation;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Action for ignoring or unignoring on selected resources
 *
 */
public class IgnoreAction extends AbstractActionDelegate {

    /**
     * Menu labels. The disabled modes and IGNORE use the ignore label, and both DERIVED and
     * UNIGNORE use the unignore label.
     */
    private static final String JAZZ_IGNORE_TEXT = Messages.IgnoreAction_AddIgnoreListLabel;
    private static final String JAZZ_UNIGNORE_TEXT = Messages.IgnoreAction_RemoveFromIgnoreListLabel;
    private static final String PLATFORM_UNIGNORE_TEXT = Messages.IgnoreAction_RemoveFromPlatformIgnoresLabel;

    /**
     * Caught by Runner.run and turned into an error status that asks the user to reload and retry.
     */
    private static class InconsistentChangeException extends RuntimeException {
        private static final long serialVersionUID = 32438L;
    }

    /**
     * The ignore actions operates differently depending on the context.
     * 
     */
    public enum Mode {
        /**
         * Add files to the Jazz Ignore List.
         */
        IGNORE(false),
        /**
         * Remove files from the Jazz Ignore List.
         */
        UNIGNORE(false),
        /**
         * The files are derived. They should not be ignored or unignored.
         */
        DERIVED(false),
        /**
         * Remove files from the platform ignore list.
         */
        PLATFORM(false),
        /**
         * The ignore actions is disabled. No selection.
         */
        DISABLED_NO_SELECTION(true),
        /**
         * The ignore actions is disabled. The selection crosses multiple components
         */
        DISABLED_MULTI_COMPONENT(true),
        /**
         * The ignore actions is disabled. The selection contains an unrecognized selection type.
         * 
         */
        DISABLED_UNKNOWN_TYPE(true),
        /**
         * The ignore actions is disabled. The selection contains a mixture of addable and removable files.
         */
        DISABLED_HETEROGENEOUS(true);

        /**
         * True only for the four DISABLED_* values. selectionChanged disables the action for
         * these, and Runner.run asserts the flag is false before doing anything.
         */
        final boolean isDisabled;

        Mode(boolean isDisabled) {
            this.isDisabled = isDisabled;
        }

        public boolean isDisabled() {
            return isDisabled;
        }
    }

    /**
     * Overwritten on each selection change and read when the queued operation runs, so a run uses
     * the mode computed for the most recent selection. It is IGNORE until the first selection
     * arrives.
     */
    protected Mode mode = Mode.IGNORE;

    /**
     * Applies one mode to one namespace's shareables. The namespace, shareables and rules are kept
     * in fields so that run's helpers can share them. promptForIgnorePattern replaces shareables
     * and rules with the dialog's results, so later steps of ignore work on the user's choice. One
     * instance is reused for every namespace group in a run.
     */
    private class Runner {
        final Mode mode;
        List<IShareable> shareables = null;
        private Shell parent;
        private ItemNamespace namespace;
        /**
         * Set only from the ignore pattern dialog. When it is null or empty, ignore sets no
         * component rules on the operation.
         */
        private List<IgnoreRule> rules = null;

        public Runner(Shell shell, Mode mode) {
            parent = shell;
            this.mode = mode;
        }

        /**
         * Calls ignore(), unignore() or the matching dialog depending on the ignore mode.
         */
        public IStatus run(ItemNamespace namespace, List<IShareable> shareables, IProgressMonitor progress) {
            // Eclipse's Assert throws on failure, so a disabled mode never reaches the switch
            // below.
            Assert.isTrue(!mode.isDisabled, "May not run in disabled mode"); //$NON-NLS-1$
            this.namespace = namespace;
            this.shareables = shareables;
            // Three units: one is spent checking for share roots, and the mode step converts what
            // remains.
            SubMonitor monitor = SubMonitor.convert(progress, 3);
            // If this is not a share, we'll ignore
            SubMonitor shareCheckProgress = monitor.newChild(1).setWorkRemaining(shareables.size());
            for (IShareable possibleShare : shareables) {
                try {
                    // A selected item that is itself a share root is not ignored. The user is told
                    // through an asynchronous dialog, and the whole group returns OK so that no
                    // error is reported. For example, selecting a shared root together with two of
                    // its files changes nothing in that group.
                    if (possibleShare.isShare(shareCheckProgress.newChild(1))) {
                        parent.getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                // The dialog runs later on the UI thread, so the shell may already
                                // be closed by then.
                                if (Runner.this.parent.isDisposed()) {
                                    return;
                                }
                                MessageDialog.openInformation(parent,
                                        Messages.IgnoreAction_NO_SHARE_TITLE,
                                        NLS.bind(Messages.IgnoreAction_NO_SHARE_TEXT, new Object[] {
                                                possibleShare.getLocalPath().toPath().toOSString(),
                                                possibleShare.getLocalPath().getName() }));
                            }
                        });
                        return Status.OK_STATUS;
                    }
                } catch (FileSystemException e) {
                    // A failed check on one item ends the group with an error naming that item's
                    // path, and the items after it are not checked.
                    return FileSystemStatusUtil
                            .getStatusFor(
                                    IStatus.ERROR,
                                    "com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
                                    "Failed getting share for " + possibleShare.getLocalPath().toString(), e); //$NON-NLS-1$
                }
            }
            try {
                switch (mode) {
                case IGNORE:
                    monitor.setTaskName(Messages.IgnoreAction_IgnoringProgressName);
                    return ignore(monitor);
                case UNIGNORE:
                    monitor.setTaskName(Messages.IgnoreAction_UnignoringProgressName);
                    return unignore(monitor);
                case DERIVED:
                    // DERIVED only shows an information dialog and changes nothing.
                    return derivedApology(monitor);
                case PLATFORM:
                    // PLATFORM opens the Team ignore preference page instead of editing rules
                    // here.
                    return showPlatformIgnorePreferences();
                default:
                    // Only a value not listed above reaches this branch, because the assertion has
                    // already rejected the disabled values.
                    return new Status(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
                            "Unexpected value for mode: " + mode); //$NON-NLS-1$
                }
            } catch (FileSystemException e) {
                // Each checked failure becomes an ERROR status for the caller to collect. An
                // OperationCanceledException from the pattern dialog is not caught here and passes
                // on to the caller.
                return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", "Ignore failed", e); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (TeamRepositoryException e) {
                return new Status(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", "Ignore failed", e); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (InconsistentChangeException e) {
                return new Status(
                        IStatus.ERROR,
                        "com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
                        "Could not ignore due to inconsisten change state. Reload and try again.", e); //$NON-NLS-1$
            } finally {
                monitor.done();
                // be certain
                shareables = null;
                // Clears the namespace so the next group's call doesn't start with the previous
                // group's value.
                this.namespace = null;
            }
        }

        /**
         * Opens the page asynchronously and returns OK at once, so the job doesn't wait for the
         * preference dialog to close.
         */
        private IStatus showPlatformIgnorePreferences() {

            parent.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(parent,
                            "org.eclipse.team.ui.IgnorePreferences", null, null); //$NON-NLS-1$
                    dialog.open();
                }
            });
            return Status.OK_STATUS;
        }

        /**
         * Returns the full shareables list when the user confirms or when the preference has
         * turned the prompt off. Returns an empty list on cancel, which makes ignore return OK
         * without changing anything.
         */
        private List<IShareable> confirmIgnoreChangedResources() {
            IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
            boolean prompt = store.getBoolean("prompt_ignore_changed_resource"); //$NON-NLS-1$
            // A one-element array lets the Runnable pass the answer back. syncExec blocks until
            // the dialog closes, so the value is set before it is read below.
            final boolean[] proceed = { true };
            if (prompt) {
                parent.getDisplay().syncExec(new Runnable() {
                    public void run() {
                        MessageDialogWithToggle dialog = MessageDialogWithToggle.openOkCancelConfirm(
                                parent.getShell(),
                                Messages.IgnoreAction_IgnoreAndRemoveFromPendingChangesDialogTitle,
                                Messages.IgnoreAction_PendingChangesDialogMessage,
                                Messages.IgnoreAction_DontShowMessageAgainDialogMessage, false, null, null);
                        if (dialog.getReturnCode() != IDialogConstants.OK_ID) {
                            proceed[0] = false;
                        } else {
                            // The toggle is stored only on OK. Checking "don't show again" stores
                            // false, so later calls skip the prompt and go ahead.
                            store.setValue("prompt_ignore_changed_resource", !dialog.getToggleState()); //$NON-NLS-1$
                        }
                    }
                });
            }
            if (proceed[0]) {
                return shareables;
            } else {
                return Collections.EMPTY_LIST;
            }
        }

        /**
         * Returns null when the namespace's connection item is not found. ignore then skips the
         * pending-changes check, and the null is still passed to setIgnoreRules.
         */
        IWorkspaceConnection getWorkspaceConnection(SubMonitor monitor) throws TeamRepositoryException {
            IConnection connection = null;
            try {
                connection = namespace.getConnection(monitor);
            } catch (ItemNotFoundException e) {
                StatusUtil
                        .log(new Status(IStatus.INFO, "com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
                                "Could not get connection. Committed changes will not be cancelled.", e)); //$NON-NLS-1$
                return null;
            }
            if (!(connection instanceof IWorkspaceConnection)) {
                StatusUtil
                        .log("com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
                                "Only know how to handle instances of IWorkspaceConnection. Committed changes will not be cancelled.", //$NON-NLS-1$
                                null);
            }
            return (IWorkspaceConnection) connection;
        }

        /**
         * Add files to the list of ignored files
         * 
         * @param progress
         * @return status
         * @throws OperationCanceledException
         * @throws FileSystemException
         * @throws TeamRepositoryException
         */
        private IStatus ignore(final IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
            // Budget of 100 units: 10 for the connection, 5 for the provider, 5 for the
            // pending-changes check, and 5 plus 5 for the rules. The remainder is then reset to
            // 100 before execute.
            SubMonitor monitor = SubMonitor.convert(progress, 100);
            try {
                // Get the connection for the namespace; may be null
                IWorkspaceConnection connection = getWorkspaceConnection(monitor.newChild(10));
                // Prompt for an ignore pattern
                promptForIgnorePattern(SharingManager.getInstance().getIgnoreManager(), DefaultIgnoreProvider
                        .getDefault(monitor.newChild(5)));
                // If the items to ignore have pending changes, ask the user to confirm
                if (connection != null && hasUncommittedChanges(connection, monitor.newChild(5))) {
                    shareables = confirmIgnoreChangedResources();
                }
                // The list is empty when the user declined the pending-changes prompt or the
                // dialog returned no items.
                if (shareables.isEmpty()) {
                    return Status.OK_STATUS;
                }
                IgnoreOperation op = new IgnoreOperation();
                // set the ignore rules, if any
                if (rules != null && rules.size() > 0) {
                    // Rules are attached to the component of the first shareable. The enablement
                    // check has already required that all selected items share one component.
                    IComponentHandle c = getComponent(monitor.newChild(5));
                    op.setIgnoreRules(connection, c, rules, monitor.newChild(5));
                }
                // execute ignore operation
                monitor.setWorkRemaining(100);
                op.execute(monitor.newChild(100));
            } finally {
                monitor.done();
            }
            return Status.OK_STATUS;
        }

        /**
         * Determine if changes for the shared items are pending
         * 
         * @param wsConnection
         * @param monitor
         * @return if changes are pending
         * @throws TeamRepositoryException
         * @throws FileSystemException
         */
        private boolean hasUncommittedChanges(IWorkspaceConnection wsConnection, SubMonitor monitor)
                throws TeamRepositoryException, FileSystemException {
            // Takes 5 units from the given child monitor and splits them one per item. It returns
            // true at the first item whose change is non-null with a non-zero type, so later items
            // aren't fetched.
            SubMonitor subProgress = monitor.newChild(5).setWorkRemaining(shareables.size());
            for (IShareable shareable : shareables) {
                ILocalChange change = shareable.getChange(subProgress.newChild(1));
                // change type 0 means the item is unchanged
                if (change != null && change.getType() != 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Throws IllegalStateException for an empty list or an unshared first item. These are
         * unchecked, so Runner.run does not turn them into statuses.
         */
        private IComponentHandle getComponent(IProgressMonitor monitor) throws FileSystemException {
            if (shareables == null || shareables.isEmpty()) {
                throw new IllegalStateException("No shareables to ignore");
            }
            // use the sharing descriptor of the first shareable in this component to determine
            // the component ignore rules.
            IShareable shareable = shareables.get(0);
            IShare share = shareable.getShare(monitor);
            if (share != null) {
                return share.getSharingDescriptor().getComponent();
            }
            throw new IllegalStateException("Attempt to ignore unshared resource");
        }

        private void promptForIgnorePattern(final IIgnoreManager igMan, final DefaultIgnoreProvider dip)
                throws FileSystemException {
            // The arrays carry the dialog and its return code out of the Runnable. The code starts
            // at -1, which is not Window.OK, so any outcome except an OK close is treated as a
            // cancel.
            final IgnorePatternDialog[] toQuery = new IgnorePatternDialog[1];
            final int[] result = new int[] { -1 };

            parent.getDisplay().syncExec(new Runnable() {
                public void run() {
                    IgnorePatternDialog dialog;
                    try {
                        dialog = new IgnorePatternDialog(parent, shareables, igMan, dip);
                    } catch (FileSystemException e) {
                        // Runnable.run can't throw the checked exception, so it is rethrown
                        // unchecked.
                        throw new RuntimeException("Couldn't get default ignore provider"); //$NON-NLS-1$
                    }
                    dialog.setBlockOnOpen(true);
                    result[0] = dialog.open();
                    toQuery[0] = dialog;
                }
            });

            if (result[0] != Window.OK) {
                throw new OperationCanceledException();
            }
            // From here on, shareables is the dialog's ignore list and not the selection passed to
            // run.
            shareables = toQuery[0].getIgnoreList();
            rules = toQuery[0].getRules();
        }

        /**
         * Remove the files from the list of ignored files
         * 
         * @param progress
         * @return status
         * @throws FileSystemException
         */
        private IStatus unignore(IProgressMonitor progress) throws FileSystemException {
            // Two units per item: the first pass uses one per item to look up reasons, and the
            // remainder is then reset for the removals. For example, with 3 items there are 6
            // units and 3 go to the lookups. With 4 distinct rules the remainder becomes 5, one
            // for the provider and one for each removal.
            SubMonitor monitor = SubMonitor.convert(progress, shareables.size() * 2);
            List<IIgnoreManager.IIgnoreReason> reasons = new ArrayList<IIgnoreManager.IIgnoreReason>(shareables.size());
            for (IShareable shareable : shareables) {
                // Adds one entry per shareable in the same order. The dialog receives this list
                // together with the shareables.
                reasons.add(SharingManager.getInstance().getIgnoreManager()
                        .findIgnoreReasons(shareable, monitor.newChild(1)));
            }

            boolean shouldContinue = promptForUnignore(reasons);
            if (!shouldContinue) {
                return Status.OK_STATUS;
            }

            // Collecting into a set removes a rule once even when it matches several items. For
            // example, two files matched by the same pattern give a single removal.
            HashSet<IIgnoreProvider.IIgnoreRule> rules = IgnoreUtils.extractRulesFromReasons(reasons);
            monitor.setWorkRemaining(rules.size() + 1);
            DefaultIgnoreProvider dip = DefaultIgnoreProvider.getDefault(monitor.newChild(1));
            try {
                int i = 1;
                for (IIgnoreProvider.IIgnoreRule rule : rules) {
                    // i is incremented after it is bound, so the labels read 1 of n through n of
                    // n.
                    monitor.setTaskName(NLS.bind(Messages.IgnoreAction_RemovingRuleProgressName, new Object[] { i++,
                            rules.size() }));
                    try {
                        dip.removeIgnoreRule(rule, monitor.newChild(1));
                    } catch (FileSystemException e) {
                        // The first failure stops the loop. Rules already removed stay removed,
                        // and the remaining rules are not attempted.
                        return StatusUtil.newStatus(this, e);
                    }
                }
            } finally {
                monitor.done();
            }
            return Status.OK_STATUS;
        }

        /**
         * Blocks the job until the dialog closes and returns true only when it closed with OK. In
         * that case unignore goes on to remove the rules.
         */
        boolean promptForUnignore(final List<IIgnoreManager.IIgnoreReason> reasons) {
            final int[] result = new int[] { -1 };
            parent.getDisplay().syncExec(new Runnable() {
                public void run() {
                    UnignoreComplexRuleDialog dialog = new UnignoreComplexRuleDialog(parent, reasons, shareables);
                    dialog.setBlockOnOpen(true);
                    result[0] = dialog.open();
                }
            });
            if (result[0] == Window.OK) {
                return true;
            }
            return false;
        }

        /**
         * The progress monitor is not used. syncExec holds the job until the user dismisses the
         * message.
         */
        private IStatus derivedApology(IProgressMonitor progress) {
            parent.getDisplay().syncExec(new Runnable() {
                public void run() {
                    MessageDialog.openInformation(parent, Messages.IgnoreAction_CannotUnignoreDialogTitle,
                            Messages.IgnoreAction_DerivedFilesDialogMessage);
                }
            });
            return Status.OK_STATUS;
        }
    }

    /**
     * An empty selection does nothing. Otherwise the work is queued on the operation runner, and
     * this method returns without waiting for it.
     */
    public void run(final Shell shell, IWorkbenchPage page, final IStructuredSelection selection) {
        if (selection.isEmpty()) {
            return;
        }
        final IOperationRunner opRunner = getOperationRunner();

        opRunner.enqueue(Messages.IgnoreAction_UpdatingIgnoreListJobName, new Operation() {
            @Override
            public void run(IProgressMonitor progress, IStatusCollector problems) throws OperationFailedException {
                SubMonitor monitor = SubMonitor.convert(progress, 100);

                Map<ItemNamespace, List<IShareable>> map;
                try {
                    // Items that can't adapt to a shareable, or that have no share, are dropped.
                    // The rest are grouped by namespace, which is one ItemNamespace key per group.
                    List<IShareable> shareables = extractSelectedShareables(selection, monitor.newChild(5));
                    map = CoreShareablesUtil.groupByContributorPlace(shareables, monitor.newChild(5));
                } catch (TeamRepositoryException e) {
                    // A failure while gathering or grouping reports one problem and stops before
                    // any group runs.
                    problems.reportProblem(StatusUtil.newStatus(this, e));
                    return;
                }
                // One unit per namespace group.
                monitor.setWorkRemaining(map.size());
                // mode is read when the queued operation runs, not when the action was invoked. A
                // selection change in between therefore changes the mode that is used.
                Runner runner = new Runner(shell, IgnoreAction.this.mode);
                for (Map.Entry<ItemNamespace, List<IShareable>> entry : map.entrySet()) {
                    // Non-OK statuses are collected, and the later groups still run.
                    IStatus status = runner.run(entry.getKey(), entry.getValue(), monitor.newChild(1));
                    if (!status.isOK()) {
                        problems.reportProblem(status);
                    }
                }
            }
        });

    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        super.selectionChanged(action, selection);
        // The cast requires a structured selection; any other selection type throws
        // ClassCastException here.
        IStructuredSelection structuredSelection = (IStructuredSelection) selection;

        try {
            // On a FileSystemException the exception is logged and mode keeps its previous value,
            // which the label logic below then uses.
            updateIgnoreMode(structuredSelection, TempHelper.MONITOR);
        } catch (FileSystemException e) {
            StatusUtil.log("com.ibm.team.filesystem.ide.ui", "Unexpected exception while determining enablement", e); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Disabled modes always show the ignore label, so the menu text doesn't change while the
        // action is unavailable.
        if (mode.isDisabled) {
            action.setEnabled(false);
            action.setText(JAZZ_IGNORE_TEXT);
        } else {
            action.setEnabled(true);
            if (mode == Mode.IGNORE) {
                action.setText(JAZZ_IGNORE_TEXT);
            } else if (mode == Mode.UNIGNORE) {
                action.setText(JAZZ_UNIGNORE_TEXT);
            } else if (mode == Mode.PLATFORM) {
                action.setText(PLATFORM_UNIGNORE_TEXT);
            } else if (mode == Mode.DERIVED) {
                action.setText(JAZZ_UNIGNORE_TEXT);
            } else {
                // Reached only by an enabled mode not handled above. It is shown disabled and an
                // error is logged.
                action.setText(JAZZ_IGNORE_TEXT);
                action.setEnabled(false);
                StatusUtil.log(new Status(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", "Unknown mode")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * mode is assigned only when determineIgnoreMode returns normally. An exception leaves the
     * earlier value in place.
     */
    public void updateIgnoreMode(IStructuredSelection selection, IProgressMonitor monitor) throws FileSystemException {
        mode = determineIgnoreMode(selection, monitor);
    }

    /**
     * Determines the ignore mode from the ignore reasons of the selected items.
     */
    private Mode determineIgnoreMode(IStructuredSelection selection, IProgressMonitor progress)
            throws FileSystemException {

        // Two units: one for the component check, after which the remainder is reset to one unit
        // per selected item.
        SubMonitor monitor = SubMonitor.convert(progress, 2);

        // No selection
        if (selection.isEmpty()) {
            return Mode.DISABLED_NO_SELECTION;
        }

        // Crosses multiple components?
        if (!selectionFromSameComponent(selection, monitor.newChild(1))) {
            return Mode.DISABLED_MULTI_COMPONENT;
        }

        // Each flag is a candidate mode that items can rule out. The loop returns HETEROGENEOUS as
        // soon as all three are ruled out.
        boolean modePlatformUnignore = true;
        boolean modeUnignore = true;
        boolean modeIgnore = true;

        monitor.setWorkRemaining(selection.size());

        for (Iterator<?> i = selection.iterator(); i.hasNext();) {
            final Object item = i.next();
            IShareable shareable = null;

            if (item instanceof IResource) {
                IResource resource = (IResource) item;
                // Resources other than folders and files, such as projects, disable the action.
                if (resource instanceof IFolder || resource instanceof IFile) {
                    shareable = (IShareable) resource.getAdapter(IShareable.class);
                } else {
                    return Mode.DISABLED_UNKNOWN_TYPE;
                }
            } else if (item instanceof IAdaptable) {
                // An object that is neither a resource nor adaptable leaves shareable null and is
                // rejected below.
                shareable = (IShareable) ((IAdaptable) item).getAdapter(IShareable.class);
            }
            if (shareable == null) {
                return Mode.DISABLED_UNKNOWN_TYPE;
            }

            IIgnoreManager.IIgnoreReason reason = SharingManager.getInstance().getIgnoreManager()
                    .findIgnoreReasons(shareable, monitor.newChild(1));
            // An ignored item rules out IGNORE. A rule from DefaultIgnoreProvider rules out
            // PLATFORM, a rule from EclipseIgnoreProvider rules out UNIGNORE, and a rule from any
            // other provider rules out neither.
            if (reason != null) {
                // found at least one ignored element
                modeIgnore = false;
                // check if the reason/s are from the platform
                for (IIgnoreProvider.IIgnoreRule rule : reason.getRules()) {
                    if ((Object) rule.getProvider() instanceof DefaultIgnoreProvider) {
                        modePlatformUnignore = false;
                    } else if (rule.getProvider() instanceof EclipseIgnoreProvider) {
                        modeUnignore = false;
                    }
                }
            } else {
                // found at least one non-ignored element
                modePlatformUnignore = false;
                modeUnignore = false;
            }

            // For example, file A ignored only by a DefaultIgnoreProvider rule leaves just
            // UNIGNORE possible. File B, which is not ignored, then rules out UNIGNORE too, so the
            // result is HETEROGENEOUS.
            if (!(modePlatformUnignore || modeUnignore || modeIgnore)) {
                return Mode.DISABLED_HETEROGENEOUS;
            }
        }

        // Order of preference: IGNORE when no item is ignored, then PLATFORM when no matching rule
        // comes from DefaultIgnoreProvider, otherwise UNIGNORE. For example, items ignored only by
        // other providers' rules leave both PLATFORM and UNIGNORE possible, and PLATFORM is
        // chosen.
        if (modeIgnore) {
            return Mode.IGNORE;
        } else if (modePlatformUnignore) {
            return Mode.PLATFORM;
        }

        return Mode.UNIGNORE;
    }

    private boolean selectionFromSameComponent(IStructuredSelection selection, IProgressMonitor progress)
            throws FileSystemException {
        // One unit per selected item.
        SubMonitor monitor = SubMonitor.convert(progress, selection.size());
        IComponentHandle component = null;
        // Use projects to exclude duplicates
        HashSet<IProject> projectsWithCurrentComponent = new HashSet<IProject>();
        for (Iterator<?> i = selection.iterator(); i.hasNext();) {
            IShareable shareable = null;
            Object obj = i.next();
            if (obj instanceof IResource) {
                IResource resource = (IResource) obj;
                final IProject proj = resource.getProject();
                if (projectsWithCurrentComponent.contains(proj)) {
                    continue;
                }
                // no folders in projects passed so far have the current component
                projectsWithCurrentComponent.add(proj);
                shareable = (IShareable) resource.getAdapter(IShareable.class);
            } else if (obj instanceof IAdaptable) {
                shareable = (IShareable) ((IAdaptable) obj).getAdapter(IShareable.class);
            }
            // An item that can't be adapted, or that has no share, makes the selection count as
            // not from one component, so the action is disabled with DISABLED_MULTI_COMPONENT.
            if (shareable == null) {
                return false;
            }
            IShare share = shareable.getShare(monitor.newChild(1));
            if (share == null) {
                return false;
            }
            IComponentHandle other = share.getSharingDescriptor().getComponent();
            // The first component seen becomes the reference, and each later one is compared with
            // it by item id.
            if (component == null) {
                component = other;
            } else if (!component.sameItemId(other)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param selection
     *            - selection of things to check, assumed to be non-null and non-empty
     * @param monitor
     *            - monitor to check for cancellation, assumed to be non-null
     * @return list of shared items from selection
     * @throws FileSystemException
     */
    List<IShareable> extractSelectedShareables(IStructuredSelection selection, IProgressMonitor monitor)
            throws FileSystemException {
        // Keeps the selection order. Non-adaptable objects are skipped without a progress tick,
        // and adaptable items whose shareable is null or has no share are dropped.
        final List<IShareable> shared = new ArrayList<IShareable>(selection.size());
        List selList = selection.toList();
        SubMonitor progress = SubMonitor.convert(monitor, selList.size());
        for (Object obj : selList) {
            if (obj instanceof IAdaptable) {
                IAdaptable adaptable = (IAdaptable) obj;
                IShareable shareable = ((IShareable) adaptable.getAdapter(IShareable.class));
                if (shareable != null && shareable.getShare(progress.newChild(1)) != null) {
                    shared.add(shareable);
                }
            }
        }
        return shared;
    }

    /**
     * Returns the mode from the most recent selection change, or IGNORE if no selection has been
     * seen.
     */
    public Mode getMode() {
        return mode;
    }

}

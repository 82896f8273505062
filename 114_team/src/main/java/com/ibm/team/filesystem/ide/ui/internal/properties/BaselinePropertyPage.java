/*
 * Shows and edits the name and comment of a baseline in a property page. createControl fetches the
 * baseline's hierarchy inside a progress dialog, bulk-loads the full baseline and component items,
 * builds a wrapper tree with createHierarchy, and hands that tree to an edit part that renders the
 * controls. performOk compares the edit part's name and comment with the stored baseline and, only
 * when one differs, writes the changed fields through a baseline connection in a background save
 * while the shell is disabled. The edit part is created in createControl and read in performOk, so
 * saving relies on createControl having run for an element that adapts to a BaselineWrapper.
 */
package com.ibm.team.filesystem.ide.ui.internal.properties;

import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.filesystem.client.internal.TempHelper;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.IHierarchicalBaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.MissingBaselineWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.NullUtil;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.WorkbenchUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyNode;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.IOpenEventListener;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page underlying the Baseline properties
 * 
 */
public class BaselinePropertyPage extends PropertyPage implements IWorkbenchPropertyPage {

    /**
     * Created in createControl only when the element adapts to a BaselineWrapper; performOk reads
     * the edited name and comment from it.
     */
    private BaselinePropertyEditPart baselinePart;

    /**
     * Creates a new baseline property page.
     */
    public BaselinePropertyPage() {
        super();
    }

    public void createControl(Composite parent) {
        // If the element does not adapt to a BaselineWrapper, nothing is built and no control is
        // set.
        BaselineWrapper baselineWrapper = (BaselineWrapper) getElement().getAdapter(BaselineWrapper.class);
        if (baselineWrapper != null) {
            final ITeamRepository repo = baselineWrapper.getRepository();
            // One-element holder so the anonymous runnable can pass its result back; it stays null
            // if the fetch fails or is cancelled, and the edit part is then built with null.
            final BaselineWrapper[] fetchedBaseline = new BaselineWrapper[1];
            // fetch the data, pass task name so it shows in the progress dialog
            run(new IRunnableWithProgress() {

                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        monitor.setTaskName(Messages.BaselinePropertyPage_FETCH_BASELINE_JOB_NAME);
                        // The 100 units are split 15 for opening the connection, 15 for the
                        // hierarchy, and 35 for each of the two bulk fetches.
                        SubMonitor progress = SubMonitor.convert(monitor, 100);
                        IBaselineConnection baselineConnection = SCMPlatform.getWorkspaceManager(repo).getBaselineConnection(
                                baselineWrapper.getBaseline(), progress.newChild(15));
                        IBaselineHierarchyResult baselineHierarchy = baselineConnection.getBaselineHierarchy(progress.newChild(15));
                        IBaselineHierarchyNode baselineHierarchyNode = baselineHierarchy.getRoot();
                        // Uses the handles of all nodes in the flattened map, so a single bulk
                        // fetch covers the whole hierarchy instead of one call per node.
                        Collection<IBaselineHandle> baselineHandles = baselineHierarchy.getFlattenedElementsMap().values();
                        // Only retrieved items end up in the map; createHierarchy turns any node
                        // whose baseline or component is absent into a MissingBaselineWrapper.
                        Map<UUID, IBaseline> baselines = fetchCompleteItems(repo, baselineHandles,
                                1, progress.newChild(35));
                        // Components are gathered only from baselines that were actually
                        // retrieved, one handle per baseline, so the same component may be listed
                        // more than once.
                        List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(baselines.size());
                        for (IBaseline baseline : baselines.values()) {
                            componentHandles.add(baseline.getComponent());
                        }
                        Map<UUID, IComponent> components = fetchCompleteItems(
                                repo, componentHandles, 1, progress.newChild(35));
                        // Builds the wrapper tree starting at the root node, which has no parent.
                        BaselineWrapper wrapper = (BaselineWrapper) createHierarchy(repo, baselineHierarchyNode, baselines, components, null);
                        fetchedBaseline[0] = wrapper;
                    } catch (TeamRepositoryException e) {
                        // Wrapping lets the progress dialog rethrow the failure, and run() then
                        // shows it in an error dialog.
                        throw new InvocationTargetException(e);
                    }
                }
            }, Messages.BaselinePropertyPage_FETCH_BASELINE_JOB_NAME);
            // Opening an entry in the part saves through performOk and closes the enclosing
            // dialog, but only if the save succeeded and the container is a Dialog.
            baselinePart = new BaselinePropertyEditPart(repo, fetchedBaseline[0], new IOpenEventListener() {

                public void handleOpen(SelectionEvent e) {
                    if (performOk() && getContainer() instanceof Dialog) {
                        ((Dialog) getContainer()).close();
                    }
                }
            });
            Control control = baselinePart.createContents(parent);
            // Makes the part's control fill the parent and grab extra space in both directions of
            // its grid layout.
            GridDataFactory.fillDefaults().grab(true, true).applyTo(control);
            setControl(control);

            // Links the page's control to its context help id.
            PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(),
                    "com.ibm.team.filesystem.ide.ui.property_page_baseline"); //$NON-NLS-1$
        }
    }

    /**
     * Fetches the full items for the handles, passing the flags through, and indexes what came
     * back by item id so callers can look entries up by a handle's UUID.
     */
    private static <H extends IItemHandle, I extends H> Map<UUID, I> fetchCompleteItems(ITeamRepository repo, Collection<H> items, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
        IFetchResult fetchResult = repo.itemManager().fetchCompleteItemsPermissionAware(new ArrayList<H>(items), flags, monitor);

        return getUuidToItemMap(fetchResult.getRetrievedItems());
    }

    private static <I extends IItemHandle> Map<UUID, I> getUuidToItemMap(Collection<I> items) {
        // Sized to the item count; an item whose id is already in the map replaces the earlier
        // entry.
        Map<UUID, I> map = new HashMap<UUID, I>(items.size());
        for (I item : items) {
            map.put(item.getItemId(), item);
        }
        return map;
    }

    protected Control createContents(Composite parent) {
        // Returns no control, because createControl builds the page and sets its control directly.
        return null;
    }

    public boolean performOk() {
        IAdaptable element = getElement();
        BaselineWrapper baselineWrapper = (BaselineWrapper) element.getAdapter(BaselineWrapper.class);
        final IBaseline baseline = baselineWrapper.getBaseline();
        final String newName = baselinePart.getName();
        final String newComment = baselinePart.getComment();
        // only handle the save case if either name or comment has changed
        if (!(NullUtil.equals(baseline.getName(), newName) && NullUtil.equals(baseline.getComment(), newComment))) {
            // Holder for the runnable's outcome; it stays true unless the save throws a
            // CoreException.
            final boolean[] result = new boolean[] { true };
            // run the save, show busy indicator for initial disable
            BusyIndicator.showWhile(null,  new Runnable() {

                public void run() {
                    RepositoryOperation op = new RepositoryOperation() {

                        public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException {
                            // Four units: login, opening the connection, and one each for the name
                            // and comment updates, which are skipped when unchanged.
                            SubMonitor progress = SubMonitor.convert(monitor, 4);
                            ITeamRepository repo = ClientRepositoryUtil.getRepository(baseline);
                            repo.login(progress.newChild(1));
                            IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
                            IBaselineConnection connection = wm.getBaselineConnection(baseline, progress.newChild(1));
                            // Each field is compared again so that only the changed ones are
                            // written.
                            if (!NullUtil.equals(baseline.getName(), newName)) {
                                connection.setName(newName, progress.newChild(1));
                            }
                            if (!NullUtil.equals(baseline.getComment(), newComment)) {
                                connection.setComment(newComment, progress.newChild(1));
                            }
                        }
                    };
                    try {
                        // The shell stays disabled during the save; the finally block re-enables
                        // it unless the shell has been disposed.
                        getShell().setEnabled(false);
                        WorkbenchUtil.runBackgroundSave(TempHelper.MONITOR, op, Messages.BaselinePropertyPage_0);
                    } catch (CoreException e) {
                        StatusUtil.log(this, "Error saving baseline", e); //$NON-NLS-1$
                        // The failure is logged and shown, and the holder is set to false so
                        // performOk reports that the save failed.
                        ErrorDialog.openError(getShell(), Messages.BaselinePropertyPage_2, null, StatusUtil.newStatus(this, e));
                        result[0] = false;
                        return;
                    } finally {
                        if (!getShell().isDisposed()) {
                            getShell().setEnabled(true);
                        }
                    }
                }
            });
            return result[0];
        }
        return true;
    }

    /**
     * Runs the task forked and cancelable in a progress dialog over the active workbench window's
     * shell, titled with dialogTitle. Returns true on success and false after an error dialog or a
     * cancel.
     */
    private boolean run(IRunnableWithProgress runnable, final String dialogTitle) {
        try {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()) {

                protected void configureShell(Shell shell) {
                    super.configureShell(shell);
                    shell.setText(dialogTitle);
                }
            };
            dialog.run(true, true, runnable);
            return true;
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            // A CoreException cause is logged and shown with its own status; any other cause, such
            // as a wrapped TeamRepositoryException, is only shown, through a new status.
            if (t instanceof CoreException) {
                CoreException ce = (CoreException) t;
                StatusUtil.log(this, ce);
                ErrorDialog.openError(getShell(), null, null, ce.getStatus());
            } else {
                ErrorDialog.openError(getShell(), null, null, StatusUtil.newStatus(this, t));
            }
        } catch (InterruptedException e) {
            // cancelled by the user, nothing to report
        }
        return false;
    }

    /**
     * Recursively turns each hierarchy node into a wrapper, depth first. A node whose baseline or
     * component is absent from the maps becomes a MissingBaselineWrapper that holds just the
     * handle. Example: a root with two children yields three wrappers, and each child's hierarchy
     * data is created with the root as its parent.
     */
    public static IHierarchicalBaselineWrapper createHierarchy(ITeamRepository repo, IBaselineHierarchyNode baselineHierarchyNode, Map<UUID, IBaseline> baselines, Map<UUID, IComponent> components, IHierarchicalBaselineWrapper parent) {
        IBaselineHandle baselineHandle = baselineHierarchyNode.getBaselineHandle();
        IBaseline baseline = baselines.get(baselineHandle.getItemId());
        // The component is looked up from the node's own component handle, not from the baseline
        // item.
        IComponent component = components.get(baselineHierarchyNode.getComponentHandle().getItemId());
        IHierarchicalBaselineWrapper baselineWrapper = null;
        if (baseline == null || component == null) {
            baselineWrapper = new MissingBaselineWrapper(repo, baselineHandle);
        } else {
            baselineWrapper = new BaselineWrapper(repo, baseline, component);
        }
        // Runs before the children are built, so each child receives a parent whose hierarchy data
        // already exists.
        baselineWrapper.createHierarchyData(baselineHierarchyNode, parent);
        List<IHierarchicalBaselineWrapper> children = new ArrayList<IHierarchicalBaselineWrapper>();
        for (IBaselineHierarchyNode childNode : baselineHierarchyNode.getChildren()) {
            IHierarchicalBaselineWrapper childWrapper = createHierarchy(repo, childNode,
                    baselines, components, baselineWrapper);
            children.add(childWrapper);
        }
        // The child list is attached only after every subtree has been built.
        baselineWrapper.getHierarchyData().setChildren(children);
        return baselineWrapper;
    }
}

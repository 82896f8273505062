/*
 * Builds the label and icon for each ComponentEntry row in the components table, using the
 * TeamPlaceWorkingCopy for default names, snapshot mode and whether a component replaces or is
 * added. For workspace-backed rows it appends the component's basis baseline, which is not known
 * up front. The first request queues a background Operation that fetches the basis, caches it in
 * componentBases and redraws just that row, and later requests read the cache. Events from the
 * local synchronization manager ("loadedComponents") or from any queried connection ("bases")
 * clear the cache and refresh every row, and dispose removes all of these listeners.
 */
package com.ibm.team.filesystem.ui.views;

import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.ILocalSynchronizationManager;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentDetails;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.BaseLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.Operation;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.osgi.util.NLS;
import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * The label provider for the TeamPlace overview.  This handles the most complicated case for the TeamPlace
 * overview because it needs to produce a decoration for a label that includes a background's basis for the 
 * current TeamPlace state.
 * 
 */
class ComponentsLabelProvider extends BaseLabelProvider implements IListener {

    /**
     * Synchronized because the background operation writes it while the UI thread reads and clears
     * it. updateLabel builds a new wrapper for existing components on each call, so cache hits
     * depend on WorkspaceComponentWrapper's equals and hashCode.
     */
    private Map<WorkspaceComponentWrapper, IBaseline> componentBases = Collections.synchronizedMap(new HashMap<WorkspaceComponentWrapper, IBaseline>());
    
    /**
     * Five loaded/unloaded pairs for plain, self-owned, private, team-owned and project-owned
     * components; the owner picks the pair and isLoaded picks the image within it.
     */
    private Image loadedImage = getImage(ImagePool.COMPONENT);
    private Image unloadedImage = getImage(ImagePool.COMPONENT_UNLOADED);
    private Image loadedSelfImage = getImage(ImagePool.SELF_COMPONENT);
    private Image unloadedSelfImage = getImage(ImagePool.SELF_COMPONENT_UNLOADED);
    private Image loadedPrivateImage = getImage(ImagePool.PRIVATE_COMPONENT);
    private Image unloadedPrivateImage = getImage(ImagePool.PRIVATE_COMPONENT_UNLOADED);
    private Image loadedTeamImage = getImage(ImagePool.TEAM_COMPONENT);
    private Image unloadedTeamImage = getImage(ImagePool.TEAM_COMPONENT_UNLOADED);
    private Image loadedProjectImage = getImage(ImagePool.PROJECT_COMPONENT);
    private Image unloadedProjectImage = getImage(ImagePool.PROJECT_COMPONENT_UNLOADED);
    
    /**
     * Records which connections already carry the "bases" listener, so each gets it only once and
     * dispose can remove it from all of them.
     */
    private Set<IWorkspaceConnection> hookedConnections = new HashSet<IWorkspaceConnection>();
    
    private SimpleTableViewer<ComponentEntry> componentsViewer;
    
    private IOperationRunner runner;
    protected TeamPlaceWorkingCopy workingCopy;
    
    public ComponentsLabelProvider(SimpleTableViewer<ComponentEntry> componentsViewer,
            IOperationRunner runner, TeamPlaceWorkingCopy workingCopy) {
        super();
        this.componentsViewer = componentsViewer;
        this.runner = runner;
        this.workingCopy = workingCopy;
        ILocalSynchronizationManager mgr = FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager();
        // Paired with the removal in dispose; until then, any loaded-components change clears the
        // basis cache and redraws every row.
        mgr.addGenericListener("loadedComponents", this); //$NON-NLS-1$
    }

    /**
     * Returns the label with the basis appended when it is cached. Otherwise it starts a fetch and
     * returns the label unchanged, and the row is redrawn once the fetch stores a result.
     */
    private String addBasisDecoration(final ComponentEntry entry, 
            final WorkspaceComponentWrapper wrapper, String label) {
        IBaseline baseline = componentBases.get(wrapper);
        if (baseline == null) {
            startRefreshFor(entry, wrapper);
        } else
            return NLS.bind(Messages.TeamPlaceOverviewPage_basis, label, BaselineWrapper.getLabel(baseline));
        return label;
    }
    
    @Override
    public void dispose() {
        for (IWorkspaceConnection connection : hookedConnections) {
            connection.removeGenericListener("bases", this); //$NON-NLS-1$
        }
        ILocalSynchronizationManager mgr = FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager();
        mgr.removeGenericListener("loadedComponents", this); //$NON-NLS-1$
        super.dispose();
    }
    
    /**
     * Any event from either source discards every cached basis, so rows still shown fetch their
     * basis again when they are redrawn.
     */
    public void handleEvents(@SuppressWarnings("rawtypes") List events) {
        componentBases.clear();
        updateAll();
    }
    /**
     * Display.getCurrent is read here, on the UI thread, because the operation runs elsewhere and
     * needs the display to post its redraw.
     */
    private void startRefreshFor(final ComponentEntry entry, final WorkspaceComponentWrapper wrapper) {
        final Control control = componentsViewer.getTable();
        final Display display = Display.getCurrent();
        // A fetch happens only when the entry has a component set; a source-component entry
        // without one keeps its label without a basis.
        if (entry.getComponent() != null) {
            hookListener(wrapper.getWorkspaceConnection());
            runner.enqueue(Messages.TeamPlaceOverviewPage_fetchingBasis, new Operation() {
                public void run(IProgressMonitor reporter, IStatusCollector problems) throws OperationFailedException {
                    try {
                        // basis() may be null, in which case nothing is cached or redrawn.
                        IBaselineHandle baselineHandle = wrapper.getWorkspaceConnection().getComponentInfo(wrapper.getComponent()).basis();
                        if (baselineHandle != null) {
                            Object baselineOrigin = baselineHandle.getOrigin();
                            // Reads the baseline from the repository its handle came from when the
                            // handle carries one, and otherwise from the working copy's
                            // repository.
                            ITeamRepository repo = baselineOrigin instanceof ITeamRepository ? (ITeamRepository) baselineOrigin :
                                workingCopy.getRepository();
                            IFetchResult fetchResult = repo.itemManager().fetchCompleteItemsPermissionAware(
                                        Arrays.asList(baselineHandle), 0, reporter);
                            // Only a result of exactly one retrieved item that is an IBaseline is
                            // cached; any other result leaves this wrapper uncached.
                            if (fetchResult.getRetrievedItems().size() == 1) {
                                Object fetched = fetchResult.getRetrievedItems().get(0);
                                if (fetched instanceof IBaseline) {
                                    IBaseline baseline = (IBaseline)fetched;
                                    componentBases.put(wrapper, baseline);
                                    // Posts the redraw to the UI thread through the captured
                                    // display and control, refreshing only this entry's row.
                                    SWTUtil.greedyExec(display, control, new Runnable() {
                                        public void run() {
                                            updateLabel(entry);
                                            
                                        }});
                                }
                            }
                        }
                    } catch (ComponentNotInWorkspaceException e) {
                        // there wasn't a basis to fetch
                    } catch (TeamRepositoryException e) {
                        // A ComponentNotInWorkspaceException is ignored above; any other
                        // repository failure is reported through the operation's status collector.
                        problems.reportProblem(StatusUtil.newStatus(getClass(), e));
                    }
                }
            });
            
        }
    }

    /**
     * The contains check keeps a connection from getting a second listener when several rows share
     * it.
     */
    private void hookListener(IWorkspaceConnection connection) {
        if (!hookedConnections.contains(connection)) {
            connection.addGenericListener("bases", this); //$NON-NLS-1$
            hookedConnections.add(connection);
        }
    }
    
    /**
     * Clearing the cache first means every redrawn row requests its basis again.
     */
    public void updateAll() {
        componentBases.clear();
        fireAllElementsChangedEvent();
    }
    
    private void updateLabel(ComponentEntry entry) {
        fireChangeEvent(Collections.singletonList(entry));
    }
    
    public void updateLabel(ViewerLabel label, Object element) {
        if (!(element instanceof ComponentEntry))
            return;

        ComponentEntry entry = (ComponentEntry) element;
        boolean isLoaded = false;
        String text= entry.getName();
        // A default entry with an empty name is shown under the default component text, or under
        // the working copy's default component name when the place has a name.
        if (entry.isDefault() && "".equals(text)) { //$NON-NLS-1$
            // display the default for the TeamPlace
            if (workingCopy.getPlaceName().equals("")) {//$NON-NLS-1$
                // if the default name is used then give a default name for the default component
                text = Messages.TeamPlaceOverviewPage_defaultComponent;
            } else {
                // otherwise label it with the same name as the flow
                text = workingCopy.getDefaultComponentName();
            }
        }
        // The branches are checked in priority order: baseline source, component source, an
        // existing component in the working copy's workspace, and otherwise a component still to
        // be added.
        if (entry.getSourceBaseline() != null) {
            String baselineLabel = BaselineWrapper.getLabel(entry.getSourceBaseline().getBaseline());
            if (workingCopy.isReplacement(WorkspaceUtil.getComponent(entry.getSourceBaseline()))) {
                text = NLS.bind(Messages.TeamPlaceOverviewPage_toReplaceWithBaseline, text, baselineLabel);
            } else if (workingCopy.isSnapshot()) {
                text = NLS.bind(Messages.TeamPlaceOverviewPage_basis, text, baselineLabel);
            } else {
                text = NLS.bind(Messages.TeamPlaceOverviewPage_toAddFromBaseline, text, baselineLabel);
            }
        } else if (entry.getSourceComponent() != null) {
            WorkspaceComponentWrapper source = entry.getSourceComponent();
            text = addBasisDecoration(entry, source, text);
            String srcName = source.getWorkspaceConnection().getName();
            if (workingCopy.isReplacement(WorkspaceUtil.getComponent(entry.getSourceComponent()))) {
                text = NLS.bind(Messages.TeamPlaceOverviewPage_toReplaceFrom, text, srcName);
            } else {
                text = NLS.bind(Messages.TeamPlaceOverviewPage_toAddFrom, text, srcName);
            }
            // Only the component-source and existing-component branches can mark the row loaded;
            // baseline-sourced and to-add rows always get unloaded images.
            isLoaded = source.isShared();
        } else if (workingCopy.getWorkspaceConnection() != null && entry.getComponent() != null) {
            WorkspaceComponentWrapper wrapper = WorkspaceComponentWrapper.newWrapper(
                    workingCopy.getWorkspaceConnection(), entry.getComponent().getComponent());
            text = addBasisDecoration(entry, wrapper, text);
            isLoaded = wrapper.isShared();
        } else {
            text = NLS.bind(Messages.TeamPlaceOverviewPage_toAdd, text);
        }

        Image image = isLoaded ? loadedImage : unloadedImage; 
        ComponentDetails details = entry.getDetails();
        // Details append the owner text through the basis template and choose the icon pair by
        // owner kind: the logged-in contributor gets the self pair, other contributors the private
        // pair, team areas the team pair and project areas the project pair. Any other owner kind
        // keeps the plain pair.
        if (details != null) {
            text = NLS.bind(Messages.TeamPlaceOverviewPage_basis, text, details.getOwnerText());
            IItem owner = details.getOwner().getItem();
            if (owner instanceof IContributorHandle) {
                ITeamRepository repo = entry.getRepository();
                if (owner.sameItemId(repo.loggedInContributor())) {
                    image = isLoaded ? loadedSelfImage : unloadedSelfImage;
                } else {
                    image = isLoaded ? loadedPrivateImage : unloadedPrivateImage;
                }
            } else if (owner instanceof ITeamAreaHandle) {
                image = isLoaded ? loadedTeamImage : unloadedTeamImage;
            } else if (owner instanceof IProjectAreaHandle) {
                image = isLoaded ? loadedProjectImage : unloadedProjectImage;
            }
        }
        // TextProcessor.process treats '(', ')' and ':' as delimiters, so the nested template text
        // keeps its order in bidirectional locales.
        label.setText(TextProcessor.process(text, "():")); //$NON-NLS-1$
        label.setImage(image);
    }
}

/*
 * Creates a stream from the settings held in a TeamPlaceWorkingCopy. The steps run in this order:
 * create the stream and set its visibility, take locks, add the requested components and record
 * their details, then write the flow table with NewWorkspaceOperation.setFlowTable. When the
 * working copy's original place is a workspace rather than a stream, the operation adds a flow
 * from that workspace to the new stream and may make the new flow current. The locks are write
 * locks on the new stream and that workspace, plus read locks on the component sources; they are
 * released in a finally block. The working copy is updated along the way with the stream's
 * wrapper, its connection and the new component wrappers and details.
 */
package com.ibm.team.filesystem.ui.operations;

import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.IActiveWorkspaceManager;
import com.ibm.team.filesystem.ui.views.ComponentEntry;
import com.ibm.team.filesystem.ui.views.TeamPlaceWorkingCopy;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentDetails;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentDetailsFunction;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IScmService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class NewStreamOperation extends RepositoryOperation {
    private final TeamPlaceWorkingCopy workingCopy;

    public NewStreamOperation(TeamPlaceWorkingCopy workingCopy) {
        this.workingCopy = workingCopy;
    }

    /**
     * Takes 90 of the 100 ticks to resolve component sources and 10 to acquire the locks; the new
     * stream always gets a write lock.
     */
    private FlowNodeLock obtainLocks(IWorkspaceConnection newStream, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        ArrayList<IContextHandle> writeLocksNeeded = new ArrayList<IContextHandle>(2);
        writeLocksNeeded.add(newStream.getContextHandle());
        if (shouldAddFlowToNewStream()) {
            writeLocksNeeded.add(workingCopy.getOriginalPlace().getWorkspace());
        }
        Collection<ConfigurationFacade> srcComponents = EditWorkspaceOperation.getComponentSources(workingCopy.getComponentsToAdd(), monitor.newChild(90));
        ArrayList<IConfigurationDescriptor> readLocksNeeded = new ArrayList<IConfigurationDescriptor>(srcComponents.size());
        // Relies on each ConfigurationFacade also being an IConfigurationDescriptor; if one is
        // not, the loop's implicit cast throws ClassCastException.
        for (IConfigurationDescriptor descriptor : (Collection<IConfigurationDescriptor>) (Collection) srcComponents) {
            readLocksNeeded.add(descriptor);
        }
        return WorkspaceLockUtil.acquireLocks(Collections.emptyList(), writeLocksNeeded, readLocksNeeded, Collections.emptyList(), monitor.newChild(10));
    }

    private void createComponents(IWorkspaceConnection workspace, SubMonitor progress) throws TeamRepositoryException {
        // Copied into a local list so it can be indexed in step with addOps below; nothing is done
        // when no components were requested.
        List<ComponentEntry> componentsToAdd = new ArrayList<ComponentEntry>(workingCopy.getComponentsToAdd());
        if (componentsToAdd.isEmpty()) {
            return;
        }
        progress.setWorkRemaining(100);
        SubMonitor collectOpsProgress= progress.newChild(25);
        collectOpsProgress.setWorkRemaining(componentsToAdd.size());
        ITeamRepository repo = workspace.teamRepository();
        List<IFlowNodeConnection.IComponentOp> addOps= new ArrayList<IFlowNodeConnection.IComponentOp>();
        for (ComponentEntry entry : componentsToAdd) {
            // Each entry's addition op is built under its own one-tick child of the collection
            // phase.
            addOps.add(EditWorkspaceOperation.getAdditionOp(workspace, entry, collectOpsProgress.newChild(1)));
        }
        workspace.applyComponentOperations(addOps, progress.newChild(75));
        List<ComponentWrapper> wrappers= new ArrayList<ComponentWrapper>(componentsToAdd.size());
        // Relies on addOps.get(i) being the op built for componentsToAdd.get(i); the component is
        // read from the op after the operations have been applied.
        for (int i = 0; i < componentsToAdd.size(); i++) {
            ComponentEntry entry = componentsToAdd.get(i);
            IFlowNodeConnection.IComponentOp op = addOps.get(i);
            ComponentWrapper componentWrapper = new ComponentWrapper(repo, (IComponent) op.getComponent());
            entry.setComponent(componentWrapper);
            wrappers.add(componentWrapper);
        }
        // The map is keyed by ComponentWrapper, and each entry's wrapper was set just above, so
        // the lookup below finds it; an entry with no details keeps whatever details it had.
        Map<ComponentWrapper, ComponentDetails> componentDetails = ComponentDetailsFunction.fetchComponentDetails(wrappers, progress.newChild(10));
        for (int i = 0; i < componentsToAdd.size(); i++) {
            ComponentEntry entry = componentsToAdd.get(i);
            ComponentDetails details = componentDetails.get(entry.getComponent());
            if (details != null) {
                entry.setDetails(details);
            }
        }
    }

    /**
     * Uses two ticks: one to create the stream under the process-area owner and one to apply the
     * working copy's read scope with NOOP_OWNER as the owner argument.
     */
    private IWorkspaceConnection createStream(ITeamRepository repo, IProcessAreaHandle owner, String name, String description, SubMonitor progress) throws TeamRepositoryException {
        progress.setWorkRemaining(2);
        IWorkspaceConnection connection = SCMPlatform.getWorkspaceManager(repo).createStream(owner, name, description, progress.newChild(1));
        connection.setOwnerAndVisibility(IScmService.NOOP_OWNER, workingCopy.getReadScope(), progress.newChild(1));
        workingCopy.setWorkspaceWrapper(WorkspaceUtil.toWrapper(connection));
        workingCopy.setWorkspaceConnection(connection);
        return connection;
    }

    public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException {
        SubMonitor progress= SubMonitor.convert(monitor, Messages.NewStreamOperation_creating, 100);
        ITeamRepository repo = workingCopy.getRepository();
        IProcessAreaHandle owner = (IProcessAreaHandle) workingCopy.getOwner();
        String name = workingCopy.getPlaceName();
        String description = workingCopy.getDescription();

        // The stream must exist before locking, since obtainLocks needs its context handle.
        IWorkspaceConnection stream = createStream(repo, owner, name, description, progress.newChild(10));

        FlowNodeLock flowNodeLocks = obtainLocks(stream, progress.newChild(5));
        try {
            // Components are added before the flow table is written, all while the locks are held.
            createComponents(stream, progress.newChild(20));
            NewWorkspaceOperation.setFlowTable(stream, workingCopy, progress.newChild(10));

            // if adding a parent, add a flow between the parent and the child
            SubMonitor remainingProgress= progress.newChild(60);
            // For example, if the original place is a workspace whose current accept flow points
            // at another stream, the new flow is added but the current flow stays as it is.
            if (shouldAddFlowToNewStream()) {
                remainingProgress.setWorkRemaining(3);
                IWorkspaceConnection originalConnection = workingCopy.getOriginalPlace().getWorkspaceConnection(remainingProgress.newChild(1));
                FlowTableUtil.addCollaboration(originalConnection, stream, remainingProgress.newChild(1));

                // the new flow becomes current only if there is no current flow
                // or the current flow already targets the new stream
                boolean setCurrentCollaboration;
                IFlowTable flowTable = originalConnection.getFlowTable();
                IFlowEntry currentAcceptFlow = flowTable.getCurrentAcceptFlow();
                if (currentAcceptFlow == null) {
                    setCurrentCollaboration = true;
                } else {
                    // Compares item ids only, so a flow to the new stream counts as a match
                    // whatever connection object it came from.
                    setCurrentCollaboration = currentAcceptFlow.getFlowNode().
                      sameItemId(stream.getResolvedWorkspace().getItemHandle());
                }
                if (setCurrentCollaboration) {
                    IActiveWorkspaceManager awm = FileSystemResourcesPlugin.getActiveWorkspaceManager();
                    awm.setWorkspaceCollaboration(originalConnection.getResolvedWorkspace(), stream, true, remainingProgress.newChild(1));
                }
            }
        } finally {
            // Runs even when a step throws, so the locks are never left held after this method
            // exits.
            flowNodeLocks.release();
        }
    }

    /**
     * A null original place, or one that is itself a stream, yields false.
     */
    private boolean shouldAddFlowToNewStream() {
        AbstractPlaceWrapper originalPlace = workingCopy.getOriginalPlace();
        if (originalPlace != null && !originalPlace.getWorkspace().isStream()) {
            return true;
        }
        return false;
    }
}

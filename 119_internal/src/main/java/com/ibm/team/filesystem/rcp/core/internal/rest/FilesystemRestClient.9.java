package com.ibm.team.filesystem.rcp.core.internal.rest;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.daemon.JSONReceiver;
import com.ibm.team.filesystem.client.internal.SharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.rest.util.BaselineUtil;
import com.ibm.team.filesystem.client.internal.rest.util.ConflictResolutionUtil;
import com.ibm.team.filesystem.client.internal.rest.util.ISyncViewProxy;
import com.ibm.team.filesystem.client.internal.rest.util.PortsDTOUtil;
import com.ibm.team.filesystem.client.internal.rest.util.UndoChangesUtil;
import com.ibm.team.filesystem.client.internal.rest.util.WorkspaceUtil;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAbortCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAddToAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineSetCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineSetGetCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineSetRelease;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCompleteCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsComponentCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGuessRepositoryURI;
import com.ibm.team.filesystem.client.rest.parameters.ParmsProcessAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRemoveFromAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsReorderAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveLocalConflicts;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUndoMerges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceSandboxSubfolder;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.UndoMergesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.AutoResolveLocalConflictsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.AbortCurrentPatchResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.AcceptQueueDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.CompleteCurrentPatchResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.ProcessAcceptQueueResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.UpdateCurrentPatchResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.BaselineCustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.ComponentCustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.WorkspaceCustomAttributesDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IPageDescriptor;
import java.util.Collection;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * REST client for filesystem operations. Most methods forward their parameters to a static helper.
 * The accept-queue methods that are handled here validate their parameters, open a workspace
 * connection and make one repository call.
 */
public class FilesystemRestClient extends JSONReceiver implements IFilesystemRestClient {

    /**
     * Returns one page of the component's accept queue. A null page descriptor in the parameters
     * is passed through as null.
     */
    public AcceptQueueDTO getAcceptQueue(ParmsGetAcceptQueue parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        if (parms == null)
            throw new IllegalArgumentException("missing 'parms' argument");
        // The string given to validate is "getPorts" rather than this method's name, so validation
        // messages carry that label.
        parms.validate("getPorts", new Object[] {});
        // The work is split 1:2 between opening the workspace connection and fetching the queue
        // data.
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        // Only unwraps the descriptor when one was supplied, because dereferencing an absent
        // acceptQueuePageDescriptor would throw.
        IPageDescriptor pd = (parms.acceptQueuePageDescriptor == null) ? null : parms.acceptQueuePageDescriptor.getPageDescriptor();
        IWorkspaceConnection workspaceConnection = parms.workspace.getWorkspaceConnection(progress.newChild(1));
        IComponentHandle component = parms.getComponentHandle();
        return PortsDTOUtil.getPortData(workspaceConnection, component, pd, progress.newChild(2));
    }

    public AbortCurrentPatchResultDTO postAbortCurrentPatch(ParmsAbortCurrentPatch parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return PortsDTOUtil.abortPorts(parms, monitor);
    }

    /**
     * Removes the given entries from the component's accept queue. The string ids are turned into
     * UUIDs before the repository call.
     */
    public void postRemoveFromAcceptQueue(ParmsRemoveFromAcceptQueue parms, IProgressMonitor monitor)
        throws TeamRepositoryException
    {
        if (parms == null)
            throw new IllegalArgumentException("missing 'parms' argument");
        parms.validate("postRemovePendingPorts", new Object[] {});
        // Split 1:2 between opening the connection and the removal call.
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        IWorkspaceConnection workspaceConnection = parms.workspace.getWorkspaceConnection(progress.newChild(1));
        IComponentHandle component = parms.getComponentHandle();
        // The array has the same length and order as parms.ids. An empty ids array gives an empty
        // array, which is still passed on.
        UUID[] pendingPorts = new UUID[parms.ids.length];
        for (int i = 0; i < pendingPorts.length; i++) {
            // UUID.valueOf runs on every id before anything is removed, so the conversion happens
            // before the repository is touched.
            pendingPorts[i] = UUID.valueOf(parms.ids[i]);
        }
        workspaceConnection.removeAcceptQueueEntries(component, pendingPorts, progress.newChild(2));
    }

    public UpdateCurrentPatchResultDTO postCreateCurrentPatch(ParmsCreateCurrentPatch parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return PortsDTOUtil.createCurrentPatch(parms, getSyncViewProxy(), monitor);
    }

    public UpdateCurrentPatchResultDTO postUpdateCurrentPatch(ParmsUpdateCurrentPatch parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return PortsDTOUtil.updateCurrentPort(parms, monitor);
    }

    public CompleteCurrentPatchResultDTO postCompleteCurrentPatch(ParmsCompleteCurrentPatch parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return PortsDTOUtil.completeCurrentPort(parms, monitor);
    }

    public ProcessAcceptQueueResultDTO postProcessAcceptQueue(ParmsProcessAcceptQueue parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return PortsDTOUtil.processPendingPorts(parms, monitor);
    }

    /**
     * Moves the given accept-queue entries after afterId. A null afterId is passed to the
     * repository as null and is never parsed.
     */
    public void postReorderAcceptQueue(ParmsReorderAcceptQueue parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        if (parms == null)
            throw new IllegalArgumentException("missing 'parms' argument");
        parms.validate("postReorderPendingPorts", new Object[] {});
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        IWorkspaceConnection workspaceConnection = parms.workspace.getWorkspaceConnection(progress.newChild(1));
        IComponentHandle component = parms.getComponentHandle();
        // The UUIDs keep the order of parms.ids, so the order the caller sends is the order handed
        // to reorderAcceptQueueEntries.
        UUID[] pendingPorts = new UUID[parms.ids.length];
        for (int i = 0; i < pendingPorts.length; i++) {
            pendingPorts[i] = UUID.valueOf(parms.ids[i]);
        }
        // Conversion only happens for a non-null afterId, because parsing null is not possible.
        workspaceConnection.reorderAcceptQueueEntries(component, pendingPorts,
                (parms.afterId == null) ? null : UUID.valueOf(parms.afterId), progress.newChild(2));
    }

    /**
     * Adds the parameter's change sets to the component's accept queue. A null afterId is
     * forwarded as null.
     */
    public void postAddToAcceptQueue(ParmsAddToAcceptQueue parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        if (parms == null)
            throw new IllegalArgumentException("missing 'parms' argument");
        parms.validate("postAddToAcceptQueue", new Object[] {});
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        IWorkspaceConnection workspaceConnection = parms.workspace.getWorkspaceConnection(progress.newChild(1));
        IComponentHandle component = parms.getComponentHandle();
        // The literal 0 is passed as-is to addChangeSetsToAcceptQueue.
        workspaceConnection.addChangeSetsToAcceptQueue(component, parms.getChangeSetHandles(),
                (parms.afterId == null) ? null : UUID.valueOf(parms.afterId), 0, progress.newChild(2));
    }

    /**
     * Looks through every share of every registered sandbox for a sharing descriptor with the
     * requested repository id. Returns the first repository URI that is not null, or null when
     * none matches. Unlike the queue methods, parms is not null-checked or validated.
     */
    public String getGuessRepositoryURI(ParmsGuessRepositoryURI parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // The id is parsed once, before the scan, so each share is compared against the same UUID.
        UUID repoId = UUID.valueOf(parms.repositoryId);

        Collection<ISandbox> sandboxes = SharingManager.getInstance().getRegisteredSandboxes();
        // One tick is used per sandbox. Zero registered sandboxes skips the loop and returns null.
        SubMonitor progress = SubMonitor.convert(monitor, sandboxes.size());

        for (ISandbox sb : sandboxes) {
            // Loading a sandbox's shares uses up its progress tick whether or not a match is
            // found.
            IShare[] shares = sb.allShares(progress.newChild(1));
            for (IShare share : shares) {
                final ISharingDescriptor sd = share.getSharingDescriptor();
                // The comparison is equals on the UUID, so the match is by value rather than by
                // identity.
                if (sd.getRepositoryId().equals(repoId)) {
                    // candidate!
                    String guess = ((SharingDescriptor) sd).getRepositoryUri();
                    // A matching descriptor without a URI does not end the search, so later shares
                    // and sandboxes are still tried.
                    if (guess != null) {
                        return guess;
                    }
                }
            }
        }

        // no good guess was found!
        return null;
    }

    /**
     * The write operations for custom attributes also pass the sync view proxy to the helper,
     * while the matching reads do not.
     */
    public void postWorkspaceCustomAttributes(ParmsWorkspaceCustomAttributes parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        ISyncViewProxy syncViewProxy = getSyncViewProxy();
        WorkspaceUtil.putWorkspaceCustomAttributes(parms, syncViewProxy, progress);
    }

    public WorkspaceCustomAttributesDTO getWorkspaceCustomAttributes(ParmsWorkspace parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        return WorkspaceUtil.getWorkspaceCustomAttributes(parms, progress);
    }

    public void postSetBaselineCustomAttributes(ParmsBaselineCustomAttributes parms, IProgressMonitor monitor) throws TeamRepositoryException {
        ISyncViewProxy syncViewProxy = getSyncViewProxy();
        BaselineUtil.putBaselineCustomAttributes(parms, syncViewProxy, monitor);
    }

    public BaselineCustomAttributesDTO getBaselineCustomAttributes(ParmsBaselineCustomAttributes parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        // Only the baseline field of the parameters is forwarded.
        return BaselineUtil.getBaselineCustomAttributes(parms.baseline, progress);
    }

    public void postSetBaselineSetCustomAttributes(ParmsBaselineSetCustomAttributes parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        ISyncViewProxy syncViewProxy = getSyncViewProxy();
        BaselineUtil.putBaselineSetCustomAttributes(parms, syncViewProxy, progress);
    }

    public BaselineCustomAttributesDTO getBaselineSetCustomAttributes(ParmsBaselineSetGetCustomAttributes parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        return BaselineUtil.getBaselineSetCustomAttributes(parms, progress);
    }

    /**
     * Despite the post prefix, this only fetches the baseline hierarchy through
     * BaselineUtil.getBaselineHierarchy.
     */
    public BaselineDTO postBaselineHierarchy(ParmsBaseline parms, IProgressMonitor monitor) throws TeamRepositoryException {
        return BaselineUtil.getBaselineHierarchy(parms, monitor);
    }

    /**
     * Returns nothing. The auto-resolve variant below returns a result DTO from
     * autoResolveLocalConflictsAsMerged.
     */
    public void postResolveLocalConflictsAsMerged(ParmsResolveLocalConflicts parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        ConflictResolutionUtil.resolveLocalConflictsAsMerged(parms, monitor);
    }

    public AutoResolveLocalConflictsResultDTO postAutoResolveLocalConflicts(ParmsResolveLocalConflicts parms,
            IProgressMonitor monitor) throws TeamRepositoryException {
        return ConflictResolutionUtil.autoResolveLocalConflictsAsMerged(parms, monitor);
    }

    public void postSetComponentCustomAttributes(ParmsComponentCustomAttributes parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        ISyncViewProxy syncViewProxy = getSyncViewProxy();
        WorkspaceUtil.putComponentCustomAttributes(parms, syncViewProxy, progress);
    }

    public ComponentCustomAttributesDTO getComponentCustomAttributes(ParmsComponentCustomAttributes parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        return WorkspaceUtil.getComponentCustomAttributes(parms, progress);
    }

    public void postWorkspaceSandboxSubfolder(ParmsWorkspaceSandboxSubfolder parms, IProgressMonitor progress) throws TeamRepositoryException {
        WorkspaceUtil.putWorkspaceSandboxSubfolder(parms, progress);
    }

    public void postAssociateBaselineSetWithRelease(ParmsBaselineSetRelease parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        BaselineUtil.putAssociateBaselineSetWithRelease(parms, progress);
    }

    public UndoMergesResultDTO postUndoMerges(ParmsUndoMerges parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        return UndoChangesUtil.undoMerges(parms, progress);
    }
}

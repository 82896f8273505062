/*
 * Turns the user lock cache into REST DTOs, and turns REST lock and unlock parameters into queued
 * lock operations. getLockedResources reads team locks, user locks, locked shareables and owners
 * from UserLockCache and packs them into one LockedResourcesDTO.
 * startLockedResourcesRefreshNotification listens on the same cache, so clients hear when that
 * snapshot may be stale. postLockResources and postUnlockResources resolve each parameter entry to
 * connections and handles, queue it on a single operation, and then run that operation once. On
 * unlock, a DaemonLockDilemmaHandler records the locks the current user does not own, so a
 * cancelled run can report them.
 */
package com.ibm.team.filesystem.rcp.core.internal.rest.util;

import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.util.CoreUtil;
import com.ibm.team.filesystem.client.operations.ILockOperation;
import com.ibm.team.filesystem.client.operations.IUnlockOperation;
import com.ibm.team.filesystem.client.operations.LockDilemmaHandler;
import com.ibm.team.filesystem.client.operations.LockEntry;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLock;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLockDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLockResources;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUnlock;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUnlockResources;
import com.ibm.team.filesystem.client.restproxy.notification.IServerNotificationChannel;
import com.ibm.team.filesystem.common.internal.rest.client.locks.ContributorNameDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.FilesystemRestClientDTOlocksFactory;
import com.ibm.team.filesystem.common.internal.rest.client.locks.LockEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.LockedResourcesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.LockedShareableDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.StreamLockReportDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.UnlockResourcesResultDTO;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.locks.CurrentFlowsManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.locks.ShareableCache;
import com.ibm.team.filesystem.rcp.core.internal.changes.locks.UserLockCache;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ILockSearchResult;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class LockedResourcesDTOUtil {
    /**
     * Each call registers another listener on the "lock" channel of the shared cache. Clients are
     * told to refresh, not what changed, so they must fetch getLockedResources again.
     */
    public static void startLockedResourcesRefreshNotification(final IServerNotificationChannel notifier) {
        IListener listener = new IListener() {

            @Override
            public void handleEvents(List events) {
                // The event list is ignored; each delivered batch queues exactly one refresh event
                // with no payload.
                notifier.queueNotification("LockedResourcesDTORefreshNotification", IFilesystemRestClient.LockedResourcesDTORefreshEvent.TYPE, //$NON-NLS-1$
                    new IFilesystemRestClient.LockedResourcesDTORefreshEvent());
            }

        };
        UserLockCache.get().addGenericListener("lock", listener); //$NON-NLS-1$
    }

    /**
     * Builds a fresh snapshot on each call. Team lock reports already come keyed by their
     * connection. User lock reports carry only a stream handle, so a matching connection is looked
     * up among the current flows; if none matches, null is passed to CoreUtil. Locked shareables
     * from the user cache are appended before those from the general cache, with no merging
     * between the two.
     */
    public static LockedResourcesDTO getLockedResources(IProgressMonitor progress) {
        LockedResourcesDTO result = FilesystemRestClientDTOlocksFactory.eINSTANCE.createLockedResourcesDTO();
        UserLockCache cache = UserLockCache.get();
        result.getTeamLocks().addAll(getStreamLockReportDTOs(cache.getStreamLockReportsCache()));
        HashSet<IWorkspaceConnection> wcs = CurrentFlowsManager.getCurrentFlows(FileSystemResourcesPlugin.getComponentSyncModel());
        for (IStreamLockReport report : cache.getStreamLockReportsUserCache()) {
            result.getUserLocks().add(CoreUtil.getStreamLockReportDTO(findConnection(report.getStream(), wcs), report));
        }
        result.getLockedShareables().addAll(getLockedShareableDTOs(cache.getShareableUserCache()));
        result.getLockedShareables().addAll(getLockedShareableDTOs(cache.getShareableCache()));
        for (IContributor contributor : cache.getOwnersCache()) {
            result.getOwners().add(getContributorNameDTO(contributor));
        }
        return result;
    }

    /**
     * A linear scan comparing item ids of each connection's resolved workspace. It returns the
     * first match, or null when nothing matches, including when the collection is empty.
     */
    private static IWorkspaceConnection findConnection(IWorkspaceHandle workspace, Collection<IWorkspaceConnection> connections) {
        for (IWorkspaceConnection wc : connections) {
            if (wc.getResolvedWorkspace().sameItemId(workspace)) {
                return wc;
            }
        }
        return null;
    }

    /**
     * Flattens the map: one search result can hold several reports, and each one becomes a DTO
     * paired with its connection key. The output order follows HashMap iteration, so it is not
     * stable between calls.
     */
    private static Collection<StreamLockReportDTO> getStreamLockReportDTOs(HashMap<IWorkspaceConnection, ILockSearchResult> reports) {
        Collection<StreamLockReportDTO> result = new ArrayList<StreamLockReportDTO>();
        for (Map.Entry<IWorkspaceConnection, ILockSearchResult> value : reports.entrySet()) {
            for (IStreamLockReport report : value.getValue().getReports()) {
                result.add(CoreUtil.getStreamLockReportDTO(value.getKey(), report));
            }
        }
        return result;
    }

    /**
     * Builds one DTO per cache entry. The ids are UUID strings taken from the info's versionable,
     * component and the stream connection's resolved workspace, so each of those fields must be
     * set for every entry.
     */
    private static Collection<LockedShareableDTO> getLockedShareableDTOs(HashMap<IShareable, ShareableCache.ShareableInfo> cache) {
        Collection<LockedShareableDTO> result = new ArrayList<LockedShareableDTO>();
        for (Map.Entry<IShareable, ShareableCache.ShareableInfo> entry : cache.entrySet()) {
            LockedShareableDTO dto = FilesystemRestClientDTOlocksFactory.eINSTANCE.createLockedShareableDTO();
            dto.setLockedShareable(CoreUtil.translateShareable(entry.getKey()));
            dto.setVersionableItemId(entry.getValue().versionable.getItemId().getUuidValue());
            dto.setComponentItemId(entry.getValue().component.getItemId().getUuidValue());
            dto.setStreamItemId(entry.getValue().stream.getResolvedWorkspace().getItemId().getUuidValue());
            result.add(dto);
        }
        return result;
    }

    /**
     * Carries only the contributor's UUID string and display name.
     */
    private static ContributorNameDTO getContributorNameDTO(IContributor contributor) {
        ContributorNameDTO result = FilesystemRestClientDTOlocksFactory.eINSTANCE.createContributorNameDTO();
        result.setContributorItemId(contributor.getItemId().getUuidValue());
        result.setName(contributor.getName());
        return result;
    }

    /**
     * Gives a fixed answer, chosen at construction, whenever the operation reports locks the
     * current user does not own. It also keeps the map it was handed, so the caller can see which
     * locks caused the dilemma.
     */
    static class DaemonLockDilemmaHandler extends LockDilemmaHandler {
        /**
         * Stays null until the operation actually invokes the callback; callers test it before
         * reading.
         */
        public Map<ITeamRepository, List<LockEntry>> locks;
        /**
         * Returned unchanged by every callback; the string-to-code mapping lives in
         * getLockDilemmaHandler.
         */
        int currentUserDoesntOwnLock;

        public DaemonLockDilemmaHandler(int currentUserDoesntOwnLock) {
            super();
            this.currentUserDoesntOwnLock = currentUserDoesntOwnLock;
        }

        @Override
        public int currentUserDoesntOwnLock(Map<ITeamRepository, List<LockEntry>> locks) {
            // Stored before returning, so the map is still readable after run() throws on cancel.
            this.locks = locks;
            return currentUserDoesntOwnLock;
        }
    }

    /**
     * Queues every lock on one operation and only contacts the server in run(). The handler is
     * built from null, so it takes code 2 and the locks it records are not read here.
     */
    public static void postLockResources(ParmsLockResources parms, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // Replaces the 100 set just above with two ticks per entry: one for the target connection
        // and one for an optional source connection. For example, 3 entries give 6 units; an entry
        // without a source uses only 1 of its 2. With no entries the loop does nothing, but run()
        // is still called.
        progress.setWorkRemaining(parms.locks.length * 2);
        ILockOperation lockOperation = IOperationFactory.instance.getLockOperation(getLockDilemmaHandler(null));
        for (ParmsLock lock : parms.locks) {
            IWorkspaceConnection connection = lock.workspace.getWorkspaceConnection(progress.newChild(1));
            ITeamRepository repo = CommonUtil.getTeamRepository(lock.workspace.repositoryUrl);
            IComponentHandle componentHandle = CommonUtil.createComponentHandle(repo, lock.componentItemId);
            IVersionableHandle versionableHandle = lock.versionable.getVersionableHandle(repo);
            // With a source workspace the lock spans the source and target connections; otherwise
            // it applies to the target connection alone.
            if (lock.sourceWorkspace != null) {
                IWorkspaceConnection sourceConnection = lock.sourceWorkspace.getWorkspaceConnection(progress.newChild(1));
                lockOperation.lock(sourceConnection, connection, componentHandle, versionableHandle);
            } else {
                lockOperation.lock(connection, componentHandle, versionableHandle);
            }
        }
        // Resets the remaining work so run() gets the same share of the bar however many ticks the
        // loop used.
        progress.setWorkRemaining(100);
        lockOperation.run(progress.newChild(100));
    }

    /**
     * Follows the same flow as postLockResources but adds an optional contributor and a result
     * DTO. The result is marked cancelled only when run() throws OperationCanceledException. Other
     * exceptions propagate to the caller.
     */
    public static UnlockResourcesResultDTO postUnlockResources(ParmsUnlockResources parms, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        progress.setWorkRemaining(parms.locks.length * 2);
        DaemonLockDilemmaHandler handler = getLockDilemmaHandler(parms.lockDilemmaHandler);
        IUnlockOperation unlockOperation = IOperationFactory.instance.getUnlockOperation(handler);
        UnlockResourcesResultDTO result = FilesystemRestClientDTOlocksFactory.eINSTANCE.createUnlockResourcesResultDTO();
        for (ParmsUnlock lock : parms.locks) {
            IWorkspaceConnection connection = lock.workspace.getWorkspaceConnection(progress.newChild(1));
            ITeamRepository repo = CommonUtil.getTeamRepository(lock.workspace.repositoryUrl);
            IComponentHandle componentHandle = CommonUtil.createComponentHandle(repo, lock.componentItemId);
            IVersionableHandle versionableHandle = lock.versionable.getVersionableHandle(repo);
            IContributorHandle contributorHandle = null;
            // A null or empty contributorItemId leaves the handle null, and null is passed to
            // unlock unchanged.
            if (lock.contributorItemId != null && lock.contributorItemId.length() > 0) {
                contributorHandle = CommonUtil.createContributorHandle(repo, lock.contributorItemId);
            }
            if (lock.sourceWorkspace != null) {
                IWorkspaceConnection sourceConnection = lock.sourceWorkspace.getWorkspaceConnection(progress.newChild(1));
                unlockOperation.unlock(sourceConnection, connection, componentHandle, versionableHandle, contributorHandle);
            } else {
                unlockOperation.unlock(connection, componentHandle, versionableHandle, contributorHandle);
            }
        }
        progress.setWorkRemaining(100);
        try {
            unlockOperation.run(progress.newChild(100));
        } catch (OperationCanceledException e) {
            if (handler.locks != null) {
                result.getCurrentUserDoesntOwnLocks().addAll(getLockEntryDTOs(handler.locks));
            }
            result.setCancelled(true);
        }
        return result;
    }

    /**
     * Flattens the per-repository lists into one list. repositoryItemId holds the repository URI,
     * while repositoryId comes from CoreUtil's translation.
     */
    private static Collection<LockEntryDTO> getLockEntryDTOs(Map<ITeamRepository, List<LockEntry>> locks) {
        List<LockEntryDTO> result = new ArrayList<LockEntryDTO>();
        for (List<LockEntry> lockEntries : locks.values()) {
            for (LockEntry lockEntry : lockEntries) {
                LockEntryDTO dto = FilesystemRestClientDTOlocksFactory.eINSTANCE.createLockEntryDTO();
                dto.setRepositoryId(CoreUtil.translateRepositoryId(lockEntry.getRepository()));
                dto.setRepositoryItemId(lockEntry.getRepository().getRepositoryURI());
                dto.setWorkspaceItemId(lockEntry.getStream().getItemId().getUuidValue());
                dto.setComponentItemId(lockEntry.getComponent().getItemId().getUuidValue());
                dto.setVersionableItemId(lockEntry.getVersionable().getItemId().getUuidValue());
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Maps the option string to a handler code, and the match is case-sensitive. null parameters
     * or a null field give 2, "continue" gives 0, "cancel" gives 1 and "no" gives 3. Any other
     * string throws IllegalArgumentException.
     */
    private static DaemonLockDilemmaHandler getLockDilemmaHandler(ParmsLockDilemmaHandler lockDilemmaHandlerParms) {
        // 0 = continue, 1 = cancel, 2 = fail, 3 = no
        int currentUserDoesntOwnLock = 2;
        if (lockDilemmaHandlerParms == null) {
            currentUserDoesntOwnLock = 2;
        } else if ("continue".equals(lockDilemmaHandlerParms.currentUserDoesntOwnLock)) { //$NON-NLS-1$
            currentUserDoesntOwnLock = 0;
        } else if (lockDilemmaHandlerParms.currentUserDoesntOwnLock == null) {
            currentUserDoesntOwnLock = 2;
        } else if ("cancel".equals(lockDilemmaHandlerParms.currentUserDoesntOwnLock)) { //$NON-NLS-1$
            currentUserDoesntOwnLock = 1;
        } else if ("no".equals(lockDilemmaHandlerParms.currentUserDoesntOwnLock)) { //$NON-NLS-1$
            currentUserDoesntOwnLock = 3;
        } else {
            throw new IllegalArgumentException(NLS.bind("Invalid value {0} of {1} must be one of {2}, {3}, {4} or {5}", //$NON-NLS-1$
                    new Object[] {lockDilemmaHandlerParms.currentUserDoesntOwnLock, "currentuserDoesntOwnLock", //$NON-NLS-1$
                    "cancel", "continue", "no", "fail"})); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        return new DaemonLockDilemmaHandler(currentUserDoesntOwnLock);

    }
}

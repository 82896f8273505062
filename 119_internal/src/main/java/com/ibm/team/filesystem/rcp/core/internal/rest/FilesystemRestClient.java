package com.ibm.team.filesystem.rcp.core.internal.rest;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.daemon.IServerController;
import com.ibm.team.filesystem.client.daemon.JSONHandler;
import com.ibm.team.filesystem.client.daemon.JSONReceiver;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaListener;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.util.CoreUtil;
import com.ibm.team.filesystem.client.internal.rest.util.LoginUtil;
import com.ibm.team.filesystem.client.internal.rest.util.RestoreFileDilemmaUtil;
import com.ibm.team.filesystem.client.internal.rest.util.SandboxUpdateDilemmaUtil;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ChangePropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IChangePropertiesRequest;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.rest.parameters.ParmsActivate;
import com.ibm.team.filesystem.client.rest.parameters.ParmsComponentTarget;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeactivate;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoadFileRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoadFiles;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLogin;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLogout;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsTeamRepository;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceTarget;
import com.ibm.team.filesystem.client.restproxy.notification.IServerNotificationChannel;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.rest.client.core.FilesystemRestClientDTOcoreFactory;
import com.ibm.team.filesystem.common.internal.rest.client.core.TeamRepositoriesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.TeamRepositoryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.FilesystemRestClientDTOloadFactory;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadFileOperationResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadFileResultDTO;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.ActiveWorkspaceManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.WorkspaceCollaboration;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.operations.LoadFileRequest;
import com.ibm.team.filesystem.rcp.core.internal.operations.RestoreFileOperation;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.IgnoredResourcesDTOUtil;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.LockedResourcesDTOUtil;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.OutOfSyncWorkspacesDTOUtil;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.PortUpdateDTOUtil;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.SyncViewDTOUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class FilesystemRestClient
    extends JSONReceiver
    implements IFilesystemRestClient
{
    IServerNotificationChannel notifier;
    ConcurrentHashMap<String, ICorruptCopyFileAreaListener> corruptionListeners = new ConcurrentHashMap<String, ICorruptCopyFileAreaListener>();
    private JSONHandler handler = null;
    private IListener newCsListener;

    /**
     * The auto-save setting for local synchronization is read once, when the client is built. It
     * defaults to false when the preference is absent, so later changes to the preference are not
     * picked up by this instance.
     */
    public FilesystemRestClient()
    {
        boolean autoCheckin = new InstanceScope().getNode("com.ibm.team.filesystem.ide.ui").getBoolean("auto commit", false);
        ComponentSyncModel.getInstance().getLocalSynchronizationManager().setAutoSave(autoCheckin);
    }

    @Override
    public void installationNotification(IServerController controller, JSONHandler handler)
    {
        // The handler and notifier must be stored before the notification utilities start, because
        // each of them is handed this.notifier.
        super.installationNotification(controller, handler);
        this.handler = handler;
        this.notifier = handler.getNotificationChannel();
        SyncViewDTOUtil.startSyncViewRefreshNotification(this.notifier);
        // The new-changeset listener is kept so shutdownNotification can stop it. It is the only
        // notification here that is explicitly stopped on shutdown.
        this.newCsListener = SyncViewDTOUtil.startNewChangesetNotification(this.notifier);
        IgnoredResourcesDTOUtil.startIgnoredResourcesNotification(this.notifier);
        LockedResourcesDTOUtil.startLockedResourcesRefreshNotification(this.notifier);
        OutOfSyncWorkspacesDTOUtil.startOutOfSyncWorkspacesRefreshNotification(this.notifier);
        PortUpdateDTOUtil.startPortUpdateRefreshNotification(this.notifier);
    }

    @Override
    public void shutdownNotification()
    {
        super.shutdownNotification();
        SyncViewDTOUtil.stopNewChangesetNotification(this.newCsListener);
    }

    public TeamRepositoriesDTO getTeamRepositories(IProgressMonitor progress)
    {
        ITeamRepository[] repos = TeamPlatform.getTeamRepositoryService().getTeamRepositories();
        TeamRepositoriesDTO result = FilesystemRestClientDTOcoreFactory.eINSTANCE.createTeamRepositoriesDTO();
        // The monitor has one tick per repository, so with no repositories the DTO holds an empty
        // list.
        SubMonitor monitor = SubMonitor.convert(progress, Messages.FilesystemRestClient_GETTING_REPO_LIST, repos.length);
        for (ITeamRepository repo : repos)
        {
            TeamRepositoryDTO repoDTO = convertToRepoDTO(repo);
            result.getRepositories().add(repoDTO);
            monitor.worked(1);
        }
        monitor.done();
        return result;
    }

    public TeamRepositoryDTO getTeamRepository(ParmsTeamRepository parms, IProgressMonitor progress)
    {
        // Returns null when no repository is known for the URL, rather than raising an error.
        ITeamRepository repo = TeamPlatform.getTeamRepositoryService().getTeamRepository(parms.repositoryUrl, 4);
        if (repo == null)
        {
            return null;
        }
        TeamRepositoryDTO repoDTO = convertToRepoDTO(repo);
        return repoDTO;
    }

    /**
     * The error-state and login-state flags are each derived by comparing the repository's integer
     * code. Exactly one of each group is true only when the code is one of the listed values.
     */
    private TeamRepositoryDTO convertToRepoDTO(ITeamRepository repo)
    {
        TeamRepositoryDTO repoDTO = FilesystemRestClientDTOcoreFactory.eINSTANCE.createTeamRepositoryDTO();
        repoDTO.setConnectionTimeout(repo.getConnectionTimeout());
        repoDTO.setErrorStateAuth(repo.getErrorState() == 2);
        repoDTO.setErrorStateIO(repo.getErrorState() == 1);
        repoDTO.setErrorStateNone(repo.getErrorState() == 0);
        if (repo.getLastError() != null)
        {
            repoDTO.setLastError(repo.getLastError().toString());
        }
        repoDTO.setName(repo.getName());
        if (repo.getId() != null)
        {
            repoDTO.setRepositoryItemIdId(repo.getId().getUuidValue());
        }
        repoDTO.setRepositoryId(CoreUtil.translateRepositoryId(repo));
        repoDTO.setRepositoryURI(repo.getRepositoryURI());
        repoDTO.setStateLoggedIn(repo.getState() == 1);
        repoDTO.setStateLoggedOut(repo.getState() == 3);
        repoDTO.setStateLoggingIn(repo.getState() == 0);
        repoDTO.setStateLoggingOut(repo.getState() == 2);
        repoDTO.setUserId(repo.getUserId());
        IContributor contributor = repo.loggedInContributor();
        if (contributor != null)
        {
            repoDTO.setContributorItemIdLoggedInContributor(contributor.getItemId().getUuidValue());
        }
        return repoDTO;
    }

    public LoadFileOperationResultDTO postLoadFiles(ParmsLoadFiles parms, IProgressMonitor monitor) throws TeamRepositoryException
    {
        // The progress budget totals 110 ticks: 30 for fetching states, 10 for registering
        // sandboxes and 40 for the restore. The remaining 30 are never claimed and are consumed
        // when the monitor is done.
        SubMonitor progress = SubMonitor.convert(monitor, 110);
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        final SnapshotId context = SyncViewDTOUtil.getSnapshotId(repo, parms.pathResolver);

        // This list is built in the same index order as parms.toLoad so the fetched results can be
        // paired back to their requests further down. An empty toLoad yields an empty fetch, no
        // restore requests and an empty sandbox registration.
        final List<IVersionableHandle> toFetch = new ArrayList<IVersionableHandle>(parms.toLoad.length);
        for (int i = 0; i < parms.toLoad.length; i++)
        {
            ParmsLoadFileRequest next = parms.toLoad[i];
            IFileItemHandle itemToFetch = getStateIdForLoadRequest(next);
            toFetch.add(itemToFetch);
        }

        final LoadFileOperationResultDTO result = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadFileOperationResultDTO();
        final List fileResults = result.getFileResults();
        List<IVersionable> fetchedItems = SCMPlatform.getWorkspaceManager(repo).versionableManager().fetchCompleteStates(toFetch, progress.newChild(30));
        final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, result.getBackedUpToShed(),
            result.getDeletedContentLocations());
        final RestoreFileDilemmaUtil restoreFileDilemmaUtil = new RestoreFileDilemmaUtil(parms.localChangeDilemmaHandler, result.getLocalChangeLocations());
        // The handler routes dilemmas from the restore operation into result. Failures found while
        // running therefore land in the same fileResults list as the pre-run failures added below.
        RestoreFileOperation op = new RestoreFileOperation(context, new RestoreFileOperation.RestoreFileDilemmaHandler()
        {
            @Override
            public int localChangesFound(List<ILocation> localChanges)
            {
                return restoreFileDilemmaUtil.localChangesFoundLocation(localChanges);
            }

            @Override
            public void loadCompleted(Map<LoadFileRequest, IStatus> actualResults)
            {
                // Only non-OK statuses produce an entry, so a file that loads successfully adds
                // nothing to fileResults. The item id comes from the request's file handle, and
                // the state id is set only when that handle carries one.
                for (Map.Entry<LoadFileRequest, IStatus> entry : actualResults.entrySet())
                {
                    IStatus status = entry.getValue();
                    if (!status.isOK())
                    {
                        LoadFileResultDTO failedLoadResult = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadFileResultDTO();
                        failedLoadResult.setFileItemId(entry.getKey().getFile().getItemId().getUuidValue());
                        UUID stateId = entry.getKey().getFile().getStateId();
                        if (stateId != null)
                        {
                            failedLoadResult.setFileItemStateId(stateId.getUuidValue());
                        }
                        failedLoadResult.setFailureStatus(CoreUtil
                            .translateStatus(FileSystemStatusUtil.getStatusFor(4, Messages.FilesystemRestClient_3)));
                        fileResults.add(failedLoadResult);
                    }
                }
            }

            @Override
            public BackupDilemmaHandler getBackupDilemmaHandler()
            {
                return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
            }

            @Override
            public int deletedContent(Collection<ILocation> contentDeleted)
            {
                return sandboxUpdateDilemmaUtil.deletedContentLocation(contentDeleted);
            }

            @Override
            public ChangePropertiesDilemmaHandler getChangePropertiesDilemmaHandler()
            {
                return new ChangePropertiesDilemmaHandler()
                {
                    // This always answers 0 and does not look at the invalid content type
                    // requests.
                    public int invalidContentTypes(List<? extends IChangePropertiesRequest> invalidContentTypeChangeRequests, IProgressMonitor monitor)
                        throws FileSystemException
                    {
                        return 0;
                    }
                };
            }
        });

        // Each fetched state is taken in the same order as parms.toLoad, so fetchCompleteStates
        // must return exactly one entry per requested handle, in request order. A null entry marks
        // a state that could not be fetched.
        Iterator<IVersionable> iFetchedItems = fetchedItems.iterator();
        // Every request gets at most one outcome here. Non-file and unfetchable items are reported
        // right away, while file items are queued on op and only reported later by loadCompleted
        // if their restore fails.
        for (int itemIndex = 0; itemIndex < parms.toLoad.length; itemIndex++)
        {
            ParmsLoadFileRequest next = parms.toLoad[itemIndex];
            IVersionable itemToLoad = iFetchedItems.next();
            if (itemToLoad instanceof IFileItem)
            {
                // A request with a non-blank filePath and a non-empty sandboxPath is restored to
                // sandboxPath/filePath. Any other request is restored by component, which needs
                // componentItemId to parse as a UUID.
                if (hasTargetPath(next))
                {
                    op.requestRestore(new PathLocation(new Path(next.sandboxPath).append(next.filePath)), (IFileItem)itemToLoad, repo);
                }
                else
                {
                    UUID componentUuid = UUID.valueOf(next.componentItemId);
                    ItemId<IComponent> componentId = new ItemId<IComponent>(IComponent.ITEM_TYPE, componentUuid);
                    op.requestRestore((IFileItem)itemToLoad, componentId, repo);
                }
            }
            else if (itemToLoad == null)
            {
                LoadFileResultDTO failedLoadResult = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadFileResultDTO();
                failedLoadResult.setFileItemId(next.versionableItemId);
                failedLoadResult.setFileItemStateId(next.versionableItemStateId);
                failedLoadResult.setFailureStatus(CoreUtil.translateStatus(FileSystemStatusUtil
                    .getStatusFor(4, Messages.FilesystemRestClient_2)));
                fileResults.add(failedLoadResult);
            }
            else
            { // not a file
                LoadFileResultDTO failedLoadResult = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadFileResultDTO();
                failedLoadResult.setFileItemId(next.versionableItemId);
                failedLoadResult.setFileItemStateId(next.versionableItemStateId);
                failedLoadResult.setFailureStatus(CoreUtil.translateStatus(FileSystemStatusUtil
                    .getStatusFor(4, Messages.FilesystemRestClient_3)));
                fileResults.add(failedLoadResult);
            }
        }

        // register root paths if there's any paths referenced
        HashSet<String> sandboxPaths = new HashSet<String>();
        for (int sandboxIndex = 0; sandboxIndex < parms.toLoad.length; sandboxIndex++)
        {
            if (parms.toLoad[sandboxIndex].sandboxPath != null)
            {
                sandboxPaths.add(parms.toLoad[sandboxIndex].sandboxPath);
            }
        }
        ParmsSandboxes sandboxes = new ParmsSandboxes();
        sandboxes.sandboxPaths = sandboxPaths.toArray(new String[sandboxPaths.size()]);
        postRegisterSandboxes(sandboxes, progress.newChild(10));

        // Cancelling is reported through the result rather than thrown. Entries already added to
        // fileResults are still returned alongside the cancelled flag.
        try
        {
            op.run(progress.newChild(40));
        }
        catch (OperationCanceledException e)
        {
            result.setCancelled(true);
        }

        return result;
    }

    /**
     * The two paths are checked differently: filePath is trimmed first, so whitespace-only counts
     * as missing, while sandboxPath only has to be non-empty.
     */
    private boolean hasTargetPath(ParmsLoadFileRequest next)
    {
        return next.filePath != null && next.filePath.trim().length() != 0 && next.sandboxPath != null && next.sandboxPath.length() != 0;
    }

    /**
     * Both ids must parse as UUIDs. The handle pins a specific state of the file item, so the
     * fetch returns that exact version.
     */
    private IFileItemHandle getStateIdForLoadRequest(ParmsLoadFileRequest next)
    {
        UUID nextItemId = UUID.valueOf(next.versionableItemId);
        UUID nextStateId = UUID.valueOf(next.versionableItemStateId);
        IFileItemHandle itemToFetch = (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(nextItemId, nextStateId);
        return itemToFetch;
    }

    public TeamRepositoryDTO postLogin(ParmsLogin parms, IProgressMonitor monitor) throws TeamRepositoryException
    {
        // Proxy data is recorded against the repository URL before the repository is looked up, so
        // the lookup and login can use it.
        if (parms.proxyHost != null)
        { // first add proxy
            FileSystemCore.addProxyData(parms.repositoryUrl, parms.proxyHost, parms.proxyPort, parms.proxyUserName, parms.proxyPassword);
        }

        ITeamRepository repo = TeamPlatform.getTeamRepositoryService().getTeamRepositoryWithOverride(parms.repositoryUrl, null);
        // Only one login handler is registered. Smart card wins over a certificate file, then
        // Kerberos, then integrated Windows, with user id and password as the fallback.
        if (parms.smartCard)
        {
            repo.registerLoginHandler(new LoginUtil.SmartCardLoginHandler(parms.userId, parms.smartCardPublicKey));
        }
        else if (parms.certificateFile != null)
        {
            repo.registerLoginHandler(new LoginUtil.CertificateLoginHandler(parms.certificateFile, parms.password));
        }
        else if (parms.kerberos)
        {
            repo.registerLoginHandler(LoginUtil.KerberosLoginHandler.create(parms.kerberosConfigPath, parms.kerberosKdc, parms.kerberosRealm));
        }
        else if (parms.integratedWindows)
        {
            repo.registerLoginHandler(new LoginUtil.IntegratedWindowsLoginHandler());
        }
        else
        {
            repo.registerLoginHandler(new LoginUtil.LoginHandler(parms.userId, parms.password));
        }

        if (parms.connectionTimeoutInSeconds != null)
        {
            repo.setConnectionTimeout(parms.connectionTimeoutInSeconds.intValue());
        }

        if (parms.proxyHost != null)
        {
            repo.setProxy(parms.proxyHost, null, parms.proxyPort, parms.proxyUserName, parms.proxyPassword);
        }
        // An explicit name always replaces the current one. Otherwise the host part of the URL is
        // used only when the repository has no name yet; for example, a URL with host
        // "server.example" gets that name.
        if (parms.name != null)
        {
            repo.setName(parms.name);
        }
        else if (repo.getName() == null)
        {
            // try to default the name to something
            try
            {
                URI uri = new URI(parms.repositoryUrl.trim());
                String hostnamePart = uri.getHost();
                if (hostnamePart != null)
                {
                    repo.setName(hostnamePart);
                }
            }
            catch (URISyntaxException e)
            {
                // ignore - leave name null
            }
        }

        // The repository is added to the service only after login returns, so a failed login
        // throws before it is added.
        repo.login(monitor);
        TeamPlatform.getTeamRepositoryService().addTeamRepository(repo);
        TeamRepositoryDTO repoDTO = convertToRepoDTO(repo);
        return repoDTO;
    }

    public void postLogout(ParmsLogout parms, IProgressMonitor progress) throws TeamRepositoryException
    {
        // This assumes a repository exists for the URL, since logout is called on the returned
        // value without a check.
        ITeamRepository repo = TeamPlatform.getTeamRepositoryService().getTeamRepository(parms.repositoryUrl);
        repo.logout();
    }

    public void postActivate(ParmsActivate parms, IProgressMonitor progress) throws TeamRepositoryException
    {
        for (ParmsWorkspace workspace : parms.workspaces)
        {
            ActiveWorkspaceManager.getInstance().activate(workspace.getWorkspaceHandle());
        }
    }

    public void postDeactivate(ParmsDeactivate parms, IProgressMonitor progress) throws TeamRepositoryException
    {
        for (ParmsWorkspace workspace : parms.workspaces)
        {
            ActiveWorkspaceManager.getInstance().deactivate(workspace.getWorkspaceHandle());
        }
    }

    /**
     * A tenth of the progress goes to opening the target connection and the rest to updating the
     * collaboration.
     */
    public void postSetWorkspaceTarget(ParmsWorkspaceTarget parms, IProgressMonitor progress) throws TeamRepositoryException
    {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceHandle workspace = parms.activeWorkspace.getWorkspaceHandle();
        IWorkspaceConnection target = parms.targetWorkspace.getWorkspaceConnection(monitor.newChild(10));
        ActiveWorkspaceManager.getInstance().setWorkspaceCollaboration(workspace, target, true, monitor.newChild(90));
    }

    public void postSetComponentTarget(ParmsComponentTarget parms, IProgressMonitor progress) throws TeamRepositoryException
    {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceHandle workspace = parms.activeWorkspace.getWorkspaceHandle();
        List<IComponentHandle> components = parms.getComponents();
        // A null target makes the components follow the workspace's own collaboration again
        // instead of a specific target.
        if (parms.targetWorkspace == null)
        { // revert to the workspace's collaboration
            WorkspaceCollaboration collaboration = ActiveWorkspaceManager.getInstance().getWorkspaceCollaboration(workspace, monitor.newChild(10));
            ActiveWorkspaceManager.getInstance().setComponentCollaboration(workspace, components, collaboration, true, monitor.newChild(90));
        }
        else
        {
            IWorkspaceConnection target = parms.targetWorkspace.getWorkspaceConnection(monitor.newChild(10));
            ActiveWorkspaceManager.getInstance().setComponentCollaboration(workspace, components, target, true, monitor.newChild(90));
        }
    }

}

/*
 * Holds the state of a load wizard. It builds a load operation around a prepared-load handler and
 * restores the last sandbox location and Eclipse load options from the plugin's dialog settings.
 * It revalidates through a listener whenever one of its own properties changes. The intended order
 * is: construct, call initialize() so validation has a status to write, log in and evaluate the
 * load requests, then call doLoad to enqueue the run on a runner, and finally call finished() to
 * save the settings. Invalid requests, overlaps and multiple-sandbox loads are turned into IStatus
 * lists, and the offending requests are handed back to the handler. Subclasses supply component
 * names and can override validation, folder lookup and the connection setup.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.IInvalidLoadLocation;
import com.ibm.team.filesystem.client.operations.IInvalidLoadRequest;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.ILoadOverlap;
import com.ibm.team.filesystem.client.operations.ILoadRequest;
import com.ibm.team.filesystem.client.operations.IMultipleSandboxLoad;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IShareableToLoad;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.IComponentSyncManager;
import com.ibm.team.filesystem.rcp.ui.internal.util.PathUtils;
import com.ibm.team.filesystem.rcp.ui.internal.util.PropertyChangeNotifier;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.PreparedLoadHandler;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard input model containing a load operation and validation logic
 */
public abstract class LoadOperationInput extends PropertyChangeNotifier {

    /**
     * Property keys passed to firePropertyChange. The listener added in the constructor
     * revalidates on each of them unless requiresValidationOnChange returns false for that key.
     */
    public static final String SANDBOX_PATH_PROPERTY = "com.ibm.team.filesystem.ide.ui.SandboxPathProperty"; //$NON-NLS-1$
    public static final String ECLIPSE_SPECIFIC_OPTIONS_PROPERTY = "com.ibm.team.filesystem.ide.ui.EclipseSpecificOptionsProperty"; //$NON-NLS-1$
    /**
     * Name of this input's section in the UiPlugin dialog settings; getSettings creates the
     * section the first time it is missing.
     */
    private static final String SETTINGS_SECTION = "com.ibm.team.filesystem.ide.ui.LoadOperationInput"; //$NON-NLS-1$
    /**
     * The stored value takes one of three forms: null, which means the workspace root; a portable
     * path written with toPortableString; or "storageId:<id>/<location>" for non-local storage.
     * finished() writes all three forms and the constructor reads them back.
     */
    private static final String SANDBOX_PATH_PREFERENCE = "com.ibm.team.filesystem.ide.ui.SandboxPath"; //$NON-NLS-1$
    /**
     * Stored as an int taken from the load operation; the constructor falls back to 1 when the
     * value cannot be parsed.
     */
    private static final String ECLIPSE_LOAD_PREFERENCE = "com.ibm.team.filesystem.ide.ui.EclipseLoadPreference"; //$NON-NLS-1$

    /**
     * Shared with loadOp. doLoad trims its answers before running, and processInvalidLoadRequests
     * gives it the requests that failed.
     */
    private PreparedLoadHandler loadHandler;
    /**
     * Can be replaced through setLoadOperation. The replacement is not rebound to loadHandler and
     * fires no property event.
     */
    private ILoadOperation loadOp;
    /**
     * Null when the constructor received null, until initialize(IProgressMonitor) assigns the
     * result of initializeConnection; getRepository returns null meanwhile.
     */
    private IWorkspaceConnection connection;
    private ILocation sandboxPath;
    /**
     * Null until initialize() runs, so getValidationStatus returns null before that point.
     */
    private WritableValue validationStatus;
    /**
     * Null until initialize() runs, which makes validate() a no-op until then.
     */
    private Runnable validationRunnable;
    /**
     * Optional. When it is null, doLoad runs the load with no success or failure notification.
     */
    private PostLoadCallback postLoadCallback;

    /**
     * @param connection a connection to use or <code>null</code> if the wizard is responsible for logging in
     */
    protected LoadOperationInput(IWorkspaceConnection connection) {
        this.connection = connection;
        // The handler has to exist before the operation, because it is the argument from which the
        // operation is created.
        loadHandler = new PreparedLoadHandler(this);
        loadOp = IOperationFactory.instance.getLoadOperation(loadHandler);

        /*
         * Get the preferred location. It either comes from a previous
         * location stored in our settings, or defaults to the workspace root.
         */
        String sandboxPathString = getSettings().get(SANDBOX_PATH_PREFERENCE);
        // A missing or empty setting means the workspace root, matching the null value that
        // finished() stores for the root. Only this branch canonicalizes the location.
        if (sandboxPathString == null || sandboxPathString.length() == 0) {
            sandboxPath = new PathLocation(getWorkspaceRootPath())
                    .getCanonicalForm();
        } else {
            // Splits "storageId:<id>/<rest>" at the first '/'. For example, "storageId:abc/x/y"
            // gives storageBegin 10 and storageEnd 13, so the id is "abc" and "x/y" is passed to
            // that storage manager's createLocation. Any later slashes stay in the location part.
            if (sandboxPathString.startsWith("storageId:")) { //$NON-NLS-1$
                int storageBegin = sandboxPathString.indexOf("storageId:") + "storageId:".length(); //$NON-NLS-1$ //$NON-NLS-2$
                int storageEnd = sandboxPathString.indexOf('/');
                String storageId = sandboxPathString.substring(storageBegin,
                        storageEnd);
                String restOfLocation = sandboxPathString
                        .substring(storageEnd + 1);
                sandboxPath = SharingManager.getInstance().getStorageManager(
                        storageId).createLocation(restOfLocation);

            } else {
                // A value without the prefix is the portable path string that finished() wrote for
                // a local, non-root location.
                IPath path = Path.fromPortableString(sandboxPathString);
                sandboxPath = new PathLocation(path);
            }
        }

        int eclipseLoadPreference = 1;
        try {
            // A stored value that cannot be parsed as an int drops into the catch and keeps the
            // default of 1.
            eclipseLoadPreference = getSettings().getInt(
                    ECLIPSE_LOAD_PREFERENCE);
        } catch (NumberFormatException e) {
            // Default
            eclipseLoadPreference = 1;
        }
        // Written straight to the operation rather than through setEclipseSpecificOptions, so no
        // property change event fires during construction.
        loadOp.setEclipseSpecificLoadOptions(eclipseLoadPreference);

        /*
         * Revalidate whenever a property of this input changes.
         */
        addPropertyChangeListener(new IPropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                handlePropertyChange(event);
            }
        });
    }

    /**
     * Sets up the validation status and the runnable that updates it
     */
    public void initialize() {
        // The status starts as OK so observers bound to it see a valid value before the first
        // validation completes.
        validationStatus = new WritableValue();
        validationStatus.setValue(Status.OK_STATUS);

        validationRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run replaces the observed status with a fresh doValidate result. validate()
                // schedules this runnable through SWTUtil.runOnce on the default display.
                validationStatus.setValue(doValidate());
            }
        };
    }

    /**
     * Hook consulted by handlePropertyChange. The default returns true, so every property change
     * revalidates; subclasses can exclude properties.
     */
    protected boolean requiresValidationOnChange(String property) {
        return true;
    }

    protected IDialogSettings getSettings() {
        // Looks up this input's section and adds it when absent, so callers never receive null.
        IDialogSettings parentSettings = UiPlugin.getDefault()
                .getDialogSettings();
        IDialogSettings settings = parentSettings.getSection(SETTINGS_SECTION);
        if (settings == null)
            settings = parentSettings.addNewSection(SETTINGS_SECTION);
        return settings;
    }

    /**
     * Gets the load operation being managed by the wizard
     *
     * @return the load operation
     */
    public ILoadOperation getLoadOperation() {
        return loadOp;
    }

    /**
     * Sets the load operation being used.
     *
     * @param op the load operation to use
     */
    public void setLoadOperation(ILoadOperation op) {
        // Swaps the operation used by every delegating accessor and by doLoad. The Eclipse options
        // are not reapplied to the new operation.
        this.loadOp = op;
    }

    /**
     * Gets the load dilemma handler being used by the load operation in the
     * wizard
     *
     * @return the load dilemma handler
     */
    public PreparedLoadHandler getLoadDilemmaHandler() {
        return loadHandler;
    }

    /**
     * Gets the workspace connection in which new loads are scoped.
     *
     * @return the workspace connection
     */
    public IWorkspaceConnection getWorkspaceConnection() {
        return connection;
    }

    /**
     * Called to initialize the model to a known good state prior to evaluating
     * the load requests.
     *
     * @param monitor
     * @throws TeamRepositoryException
     */
    protected void initialize(IProgressMonitor monitor)
            throws TeamRepositoryException {
        // Acts only when the constructor received no connection. It logs in first, then takes the
        // connection from initializeConnection, and the Assert fails if that returns null.
        if (connection == null) {
            login(monitor);
            connection = initializeConnection(monitor);
            Assert.isNotNull(connection);
        }
    }

    /**
     * Responsible for initializing the connection to be used by the wizard if the connection passed to
     * the constructor was <code>null</code>.
     *
     * @param monitor
     * @return the connection to use
     * @throws TeamRepositoryException
     */
    protected IWorkspaceConnection initializeConnection(IProgressMonitor monitor) throws TeamRepositoryException {
        // The default returns the current field, which is still null on the path that calls it.
        // The Assert in initialize(IProgressMonitor) therefore fails unless a subclass returns a
        // real connection.
        return connection;
    }

    /**
     * Logs in and evaluates the load requests in the load op
     *
     * @param monitor
     * @throws FileSystemException
     * @throws TeamRepositoryException
     */
    public void evaluateLoadRequests(IProgressMonitor monitor)
            throws FileSystemException, TeamRepositoryException {
        // Three equal progress units: logging in, evaluation by the operation, and the
        // post-evaluation hook.
        SubMonitor sub = SubMonitor.convert(monitor, null, 3);
        login(sub.newChild(1));
        getLoadOperation().evaluateLoadRequests(sub.newChild(1));
        // Runs after evaluation so that subclasses can inspect the operation's invalid requests,
        // collisions and overlaps; the default only revalidates.
        loadRequestEvaluated(sub.newChild(1));
    }

    /**
     * A load request has been evaluated and possibly invalidated. Inspect the
     * load op to determine what is invalid.
     */
    protected void loadRequestEvaluated(IProgressMonitor monitor) {
        validate();
    }

    /**
     * Calls load using the passed runner. The evaluate load request phase of
     * loading should have been run previously.
     *
     * @param operationRunner runner on which the load is enqueued
     */
    public void doLoad(IOperationRunner operationRunner) {
        // Nothing is enqueued when the operation holds no load requests, so no sync-manager
        // bracketing or callback happens in that case.
        if (loadOp.getLoadRequests().size() > 0) {

            operationRunner.enqueue(Messages.CheckoutSelectedWizard_8,
                    new RepositoryOperation() {
                        public void repositoryRun(IProgressMonitor monitor,
                                IStatusCollector problems)
                                throws TeamRepositoryException,
                                FileSystemException {

                            // 100 units in all: 90 for the load itself and 10 for whichever
                            // callback runs.
                            SubMonitor progress = SubMonitor.convert(monitor,
                                    100);
                            IComponentSyncManager syncMgr = FileSystemResourcesPlugin
                                    .getComponentSyncModel()
                                    .getComponentSyncManager();

                            IWorkspaceConnection workspaceConnection = getWorkspaceConnection();

                            // loading and loadingDone bracket the run for this connection. The
                            // finally block guarantees loadingDone even when the load throws.
                            syncMgr.loading(workspaceConnection);

                            try {
                                // Trims the handler's answers to the operation's current requests
                                // before the run, so answers to earlier requests do not carry into
                                // this load.
                                loadHandler.trimAnswersFor(loadOp);
                                loadOp.run(progress.newChild(90));
                            } catch (TeamRepositoryException e) {
                                if (postLoadCallback != null) {
                                    postLoadCallback.loadFailed(progress
                                            .newChild(10));
                                }
                                throw e;
                            } finally {
                                syncMgr.loadingDone(workspaceConnection);
                            }

                            // Reached only when the run returned normally, after loadingDone has
                            // already been called.
                            if (postLoadCallback != null) {
                                postLoadCallback.loadSucceeded(progress
                                        .newChild(10));
                            }
                        }
                    });
        }
    }

    public void setPostLoadCallback(PostLoadCallback runnable) {
        this.postLoadCallback = runnable;
    }

    /**
     * @return all invalid load requests discovered during the evaluate load
     *         requests phase
     */
    public Collection<IInvalidLoadRequest> getInvalidLoadRequests() {
        return getLoadOperation().getInvalidLoadRequests();
    }

    /**
     * @return collisions for the current load requests
     */
    public Collection<ICollision> getCollisions() {
        return getLoadOperation().getCollisions();
    }

    /**
     * @return overlapping load requests
     */
    public Collection<ILoadOverlap> getLoadOverlaps() {
        return getLoadOperation().getLoadOverlaps();
    }

    /**
     * @return new data roots to load
     */
    public Collection<IShareableToLoad> getNewSharesToLoad() {
        return getLoadOperation().getNewSharesToLoad();
    }

    /**
     * @return existing data roots that are out of sync
     */
    public Collection<IShareOutOfSync> getSharesOutOfSync() {
        return getLoadOperation().getSharesOutOfSync();
    }

    /**
     * @return existing data roots that are obsolete and should be removed
     */
    public Collection<IRemovedShare> getSharesToBeRemoved() {
        return getLoadOperation().getSharesToBeRemoved();
    }

    protected void removeAllRequests() {
        // Passes the operation's own current request collection back to it, leaving it with no
        // requests to load.
        getLoadOperation().removeLoadRequests(
                getLoadOperation().getLoadRequests());
    }

    protected void requestLoad(IComponentHandle component,
            Collection<IVersionableHandle> folders) {

        // The local variable shadows the field. The path is read through the getter so that a
        // subclass override of getSandboxPath is honored.
        ILocation sandboxPath = getSandboxPath();
        if (sandboxPath != null) {
            // A sandbox is requested for the chosen path even when it is not registered yet, so a
            // new location can be a load target.
            ISandbox sandbox = FileSystemCore.getSharingManager()
                    .getSandbox(getSandboxPath(), false);
            getLoadOperation().requestLoad(sandbox, null,
                    getWorkspaceConnection(), component, folders, true);
        } else {
            /*
             * Without a sandbox path, remove all requests from the load op
             * to "clear" it.
             */
            removeAllRequests();
        }
    }

    protected IPath getWorkspaceRootPath() {
        // The local file system location of the Eclipse workspace root; it is the default sandbox
        // and the value finished() treats as "store nothing".
        return ResourcesPlugin.getWorkspace().getRoot().getLocation();
    }

    public Collection<ISandbox> getKnownSandboxes() {
        ISharingManager mgr = FileSystemCore.getSharingManager();
        // Starts from the registered sandboxes. The collection is replaced by a HashSet copy
        // before the workspace sandbox is added, so the manager's own collection is left
        // unchanged.
        Collection<ISandbox> sandboxes = mgr.getRegisteredSandboxes();
        ISandbox workspaceSandbox = mgr.getSandbox(new PathLocation(
                getWorkspaceRootPath()), true);
        // When the root lookup with true returns null, the same path is looked up again with false
        // and added, so the workspace root is offered even before it holds any shares.
        if (workspaceSandbox == null) {
            // Add a variant if not yet shared to always allow loading the workspace
            workspaceSandbox = mgr.getSandbox(new PathLocation(
                    getWorkspaceRootPath()), false);
            sandboxes = new HashSet<ISandbox>(sandboxes);
            sandboxes.add(workspaceSandbox);
        }
        return sandboxes;
    }

    public ILocation getSandboxPath() {
        return sandboxPath;
    }

    public void setSandboxPath(ILocation sandboxPath) {
        // Canonicalizes before comparing, so two spellings of the same location count as
        // unchanged. Null to null also fires nothing, while null to a value or a value to null
        // does.
        sandboxPath = sandboxPath != null ? sandboxPath.getCanonicalForm()
                : null;
        if ((this.sandboxPath == null && sandboxPath != null)
                || (this.sandboxPath != null && !this.sandboxPath
                        .equals(sandboxPath))) {
            ILocation oldValue = this.sandboxPath;
            this.sandboxPath = sandboxPath;
            // The subclass hook runs after the field is updated and before the event fires.
            // Through the listener, the event then triggers revalidation.
            handleSandboxPathChange();
            firePropertyChange(SANDBOX_PATH_PROPERTY, oldValue, this.sandboxPath);
        }
    }

    /**
     * Empty hook that runs on each real change of the sandbox path, before SANDBOX_PATH_PROPERTY
     * is fired.
     */
    protected void handleSandboxPathChange() {
    }

    /**
     * Saves the choices for the next wizard. It requires a non-null sandbox path, because
     * getStorageId is called on it without a check.
     */
    public void finished() {
        // Hierarchical file system locations are stored as portable paths; any other storage falls
        // to the "storageId:" form below.
        if ("com.ibm.team.filesystem.hfs" //$NON-NLS-1$
                .equals(getSandboxPath().getStorageId())) {
            IPath path = (IPath) getSandboxPath().getAdapter(IPath.class);
            // A location that has no IPath adapter is handled like the workspace root: the key is
            // cleared, so the next constructor falls back to the root.
            if (path == null || path.equals(getWorkspaceRootPath())) {
                /*
                 * If workspace path, store null so that it's used by default
                 * later.
                 */
                getSettings().put(SANDBOX_PATH_PREFERENCE, (String) null);
            } else {
                getSettings().put(SANDBOX_PATH_PREFERENCE,
                        path.toPortableString());
            }
        } else {

            // The sandbox location is not in a local hierarchical file system,
            // so remember its storage id along with the location
            String storageId = getSandboxPath().getStorageId();
            // Written as prefix, storage id, '/', location text. The constructor splits this at
            // the first '/' and hands the remainder to that storage's createLocation.
            getSettings().put(SANDBOX_PATH_PREFERENCE, "storageId:" + storageId //$NON-NLS-1$
                    + '/' + getSandboxPath().toString());
        }
        rememberEclipseLoadPreference();
    }

    protected void rememberEclipseLoadPreference() {
        // Reads the options from the field loadOp, the same operation that
        // getEclipseSpecificOptions reads through getLoadOperation.
        getSettings().put(ECLIPSE_LOAD_PREFERENCE,
                loadOp.getEclipseSpecificLoadOptions());
    }

    public int getEclipseSpecificOptions() {
        return getLoadOperation().getEclipseSpecificLoadOptions();
    }

    /**
     * Fires ECLIPSE_SPECIFIC_OPTIONS_PROPERTY only when the value actually changes. That event
     * then revalidates through handlePropertyChange.
     */
    public void setEclipseSpecificOptions(int options) {
        int oldOptions = getEclipseSpecificOptions();
        if (options != oldOptions) {
            getLoadOperation().setEclipseSpecificLoadOptions(options);
            firePropertyChange(ECLIPSE_SPECIFIC_OPTIONS_PROPERTY, oldOptions,
                    options);
        }
    }

    protected void validate() {
        // Does nothing before initialize(). Otherwise it hands the runnable to SWTUtil.runOnce on
        // the default display rather than validating on the caller's thread.
        if (validationRunnable != null)
            SWTUtil.runOnce(Display.getDefault(), validationRunnable);
    }

    /**
     * Default hook reporting OK; subclasses return the real wizard status, which
     * validationRunnable publishes.
     */
    protected IStatus doValidate() {
        return Status.OK_STATUS;
    }

    public IObservableValue getValidationStatus() {
        return validationStatus;
    }

    /**
     * Requires a connection, because getRepository returns null without one. It logs in only when
     * the repository is not already logged in.
     */
    public void login(IProgressMonitor monitor) throws TeamRepositoryException {
        ITeamRepository repo = getRepository();
        if (!repo.loggedIn()) {
            repo.login(monitor);
        }
    }

    public ITeamRepository getRepository() {
        if (connection != null) {
            return connection.teamRepository();
        } else {
            return null;
        }
    }

    /**
     * checks for invalid load requests and displays any on the specified shell
     */
    public void promptInvalidLoadRequests(final Shell shell) {
        // Called for its side effect even when no dialog opens: the handler is updated with the
        // current invalid requests.
        final List<IStatus> status = processInvalidLoadRequests();
        if (!status.isEmpty()) {
            // Shows every collected status in one error dialog, wrapped as the children of a
            // single status built with StatusUtil.
            SWTUtil.greedyExec(shell.getDisplay(), new Runnable() {
                public void run() {
                    ErrorDialog.openError(shell,
                            Messages.SelectFromRepoPart_6, null, StatusUtil
                                    .newStatus(this,
                                            Messages.SelectFromRepoPart_7,
                                            status));
                }
            });
        }
    }

    /**
     * Walks the invalid requests first, then the invalid load locations. Each one adds its
     * statuses and its request, and the full request list is then given to the dialog handler.
     */
    protected List<IStatus> processInvalidLoadRequests() {
        Collection<ILoadRequest> requests = new ArrayList<ILoadRequest>();
        List<IStatus> status = new ArrayList<IStatus>();

        Collection<IInvalidLoadRequest> invalids = loadOp
                .getInvalidLoadRequests();
        for (IInvalidLoadRequest invalidLoadRequest : invalids) {
            accumulateStatus(invalidLoadRequest, status);
            requests.add(invalidLoadRequest.getInvalidRequest());
        }
        Collection<IInvalidLoadLocation> invalidLoadLocations = loadOp
                .getInvalidLoadLocations();
        for (IInvalidLoadLocation invalidLoadLocation : invalidLoadLocations) {
            accumulateStatus(invalidLoadLocation, status);
            requests.add(invalidLoadLocation.getLoadRequest());
        }

        getLoadDilemmaHandler().setInvalidLoadRequests(requests);
        return status;
    }

    /**
     * Find the path of the folder
     *
     * @param component the component containing the folder
     * @param folderToLoad the folder to find
     * @return the folder path, or <code>null</code> if not known
     */
    protected String findFolder(IComponentHandle component, IFolderHandle folderToLoad) {
        // The default knows no folder paths, so accumulateStatus for invalid requests falls back
        // to the status supplied by the operation.
        return null;
    }

    private void accumulateStatus(
            IInvalidLoadRequest invalidLoadRequest,
            List<IStatus> status) {
        ILoadRequest request = invalidLoadRequest.getInvalidRequest();
        String path = null;
        // Only folders are looked up by path; for any other versionable, path stays null and the
        // operation's own status is used.
        if (request.getVersionableToLoad() instanceof IFolderHandle) {
            path = findFolder(request.getComponent(), (IFolderHandle) request
                    .getVersionableToLoad());
        }
        if (path == null) {
            status.add(invalidLoadRequest.getStatus());
        } else {
            String message = null;
            // The reason decides the message. A project name problem or a missing item gets a
            // warning naming the path. An invalid sandbox keeps the operation's status. Any other
            // reason gets a warning with both the path and the reason's name.
            switch (invalidLoadRequest.getReason()) {
            case InvalidProjectName:
                message = NLS.bind(Messages.SelectFromRepoPart_8, path);
                status.add(FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
                        message));
                break;
            case NonExistantItem:
                message = NLS.bind(Messages.SelectFromRepoPart_9, path);
                status.add(FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
                        message));
                break;
            case InvalidSandbox:
                status.add(invalidLoadRequest.getStatus());
                break;
            default:
                message = NLS.bind(Messages.SelectFromRepoPart_10, path,
                        invalidLoadRequest.getReason().toString());
                status.add(FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
                        message));
            }
        }
    }

    /**
     * Converts the specified IInvalidLoadLocation, which has some sort of overlap, to IStatus.
     * 
     * @param invalidLoadLocation   representation of an overlap.
     * @param statusList            accumulator for newly created status objects.
     * @return the status list, including the status for this invalid load location.
     */
    public Collection<IStatus> accumulateStatus(
            IInvalidLoadLocation invalidLoadLocation, List<IStatus> statusList) {
        // Adds one status per overlapped sandbox, one per overlapped request and one per
        // overlapped share, plus one when a present load location exists. It returns the list it
        // was given.
        ILoadRequest loadRequest = invalidLoadLocation.getLoadRequest();

        for (ISandbox sandbox : invalidLoadLocation.getSandboxesOverlapped()) {
            statusList.add(StatusUtil.newStatus(this, NLS.bind(
                    Messages.PreparedLoadHandler_SandboxOverlap,
                    loadRequest.getSandbox().getRoot().toOSString(), sandbox
                            .getRoot().toOSString())));
        }
        for (ILoadRequest request : invalidLoadLocation
                .getLoadRequestsOverlapped()) {
            statusList
                    .add(StatusUtil
                            .newStatus(
                                    this,
                                    NLS.bind(
                                            Messages.PreparedLoadHandler_LoadLocationRequestOverlap,
                                            toString(loadRequest),
                                            toString(request))));
        }
        for (IShare share : invalidLoadLocation.getSharesOverlapped()) {
            // The path within the sandbox is the request's relative load path followed by its
            // versionable name; for relative path "a" and name "proj" it is "a/proj".
            String sandboxRelativeLoadPath = loadRequest
                    .getRelativeLoadPath()
                    .append(getVersionableName(loadRequest)).toString();
            statusList
                    .add(StatusUtil
                            .newStatus(
                                    this,
                                    NLS.bind(
                                            Messages.PreparedLoadHandler_LoadLocationShareOverlap,
                                            new Object[] {
                                                    sandboxRelativeLoadPath,
                                                    loadRequest.getSandbox()
                                                            .getRoot()
                                                            .toOSString(),
                                                    share.getShareable()
                                                            .getLocalPath()
                                                            .toString() })));
        }
        // Unlike the overlapped shares above, this is a shareable itself, so its local path is
        // read directly.
        IShareable share = invalidLoadLocation.getPresentLoadLocation();
        if (share != null) {
            String sandboxRelativeLoadPath = loadRequest
                    .getRelativeLoadPath()
                    .append(getVersionableName(loadRequest)).toString();
            statusList
                    .add(StatusUtil
                            .newStatus(
                                    this,
                                    NLS.bind(
                                            Messages.PreparedLoadHandler_LoadLocationShareOverlap,
                                            new Object[] {
                                                    sandboxRelativeLoadPath,
                                                    loadRequest.getSandbox()
                                                            .getRoot()
                                                            .toOSString(),
                                                    share.getLocalPath()
                                                            .toString() })));
        }
        return statusList;
    }

    /**
     * Converts the specified ILoadOverlap, which has some sort of overlap, to IStatus.
     * 
     * @param loadOverlap   representation of an overlap.
     * @param statusList    accumulator for newly created status objects.
     * @return the status list, including the status for this load overlap.
     */
    public Collection<IStatus> accumulateStatus(ILoadOverlap loadOverlap,
            List<IStatus> statusList) {
        Collection<IShare> overlappingShares = loadOverlap
                .getOverlappingShares();
        
        // The name is resolved once by the subclass from the component's item id and reused as the
        // path prefix for every overlapping share.
        String componentName = getComponentName(loadOverlap.getComponent().getItemId());

        // Each overlapping share gives one status. Its first argument joins the component name
        // with the overlap path, so the message names the component as well as the folder.
        for (IShare share : overlappingShares) {
            statusList
                    .add(StatusUtil
                            .newStatus(
                                    this,
                                    NLS.bind(
                                            Messages.PreparedLoadHandler_LoadLocationShareOverlap,
                                            new Object[] {
                                                    PathUtils.appendPath(
                                                            componentName,
                                                            PathUtils
                                                                    .getString(loadOverlap
                                                                            .getPath()).toString()),
                                                    loadOverlap.getSandbox()
                                                            .getRoot()
                                                            .toOSString(),
                                                    share.getShareable()
                                                            .getLocalPath()
                                                            .toString() })));
        }
        return statusList;
    }
    
    /**
     * Subclasses turn a component's item id into the display name used in overlap messages.
     */
    public abstract String getComponentName(UUID componentId);
    
    private String toString(ILoadRequest loadRequest) {
        // Builds the full OS path of the load target. With sandbox root "/ws", relative path "a/b"
        // and name "proj" it yields "/ws/a/b/proj", using the platform separators.
        return loadRequest.getSandbox().getRoot()
                .append(loadRequest.getRelativeLoadPath())
                .append(getVersionableName(loadRequest)).toOSString();
    }

    private String getVersionableName(ILoadRequest loadRequest) {
        // A non-empty alternative name wins. A null or empty one falls back to the versionable's
        // own name.
        if (loadRequest.getAlternativeName() != null
                && loadRequest.getAlternativeName().length() > 0) {
            return loadRequest.getAlternativeName();
        }
        return getName(loadRequest.getVersionableToLoad());
    }

    protected String getName(IVersionableHandle handle) {
        // Only a full IVersionable carries a name; a bare handle yields the placeholder message.
        if (handle instanceof IVersionable) {
            IVersionable v = (IVersionable) handle;
            return v.getName();
        }
        return Messages.PreparedLoadHandler_UnknownVersionableName;
    }

    /**
     * Create status for any attempt to load the same shares into multiple sandbox locations.
     * @param location information about the multiple locations.
     * @param info accumulator for newly created status objects.
     */
    public void accumulateStatus(IMultipleSandboxLoad location, List<IStatus> info) {
        Collection<ISandbox> sandboxes = location.getSandboxes();
        Collection<ILoadLocation> loadLocations = location.getLoadLocations();
        // For each load location, one warning is added per sandbox other than its own. With three
        // sandboxes and a location in one of them, that gives two warnings.
        for (ILoadLocation loadLocation : loadLocations) {
            String workspaceName = loadLocation.getConnection().getName();
            String componentName = loadLocation.getComponent().getName();
            String versionableName = getName(loadLocation.getRootToLoad());
            for (ISandbox sandbox : sandboxes) {
                if (!sandbox.equals(loadLocation.getSandbox())) {
                    info.add(StatusUtil.newStatus(this, IStatus.WARNING, NLS.bind(
                            Messages.LoadOperationInput_MultipleSandboxLoadEncountered,
                            new String[] { versionableName, workspaceName,
                                    componentName,
                                    sandbox.getRoot().toOSString() }), null));
                }
            }
        }        
    }
    
    protected void handlePropertyChange(PropertyChangeEvent event) {
        // The subclass can filter by property name. A change that passes the filter schedules
        // revalidation on the display.
        if (requiresValidationOnChange(event.getProperty())) {
            validate();
        }
    }

    /**
     * Callbacks run inside the enqueued repository operation, each with a 10-unit child monitor.
     * loadSucceeded follows a normal run, and loadFailed follows only a TeamRepositoryException.
     */
    public interface PostLoadCallback {
        void loadSucceeded(IProgressMonitor monitor) throws FileSystemException;

        void loadFailed(IProgressMonitor monitor) throws FileSystemException;
    }
}

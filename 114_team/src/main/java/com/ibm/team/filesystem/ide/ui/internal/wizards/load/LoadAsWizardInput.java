package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.ILoadOverlap;
import com.ibm.team.filesystem.ide.ui.internal.actions.load.LoadAction;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;

/**
 * Input class for Load-As wizard, loading a workspace item to an arbitrary location beneath the sandbox.
 */
public class LoadAsWizardInput extends LoadOperationInput {

    /**
     * ObservableModel Property: Path within sandbox of the item being loaded; String.
     */
    public static final String PATH_WITHIN_SANDBOX_PROPERTY = "com.ibm.team.filesystem.ide.ui.PathWithinSandboxProperty";  //$NON-NLS-1$

    /**
     * ObservableModel Property: Local location of the item being loaded.
     */
    public static final String LOCAL_LOCATION_PROPERTY = "com.ibm.team.filesystem.ide.ui.LocalLocationProperty";  //$NON-NLS-1$

    private final NamedSiloedItem namedSiloedItem;
    private final IComponent component;
    private String pathWithinSandbox;

    public LoadAsWizardInput(IWorkspaceConnection workspaceConnection, IComponent component, NamedSiloedItem namedSiloedItem) {
        super(workspaceConnection);
        this.component = component;
        this.namedSiloedItem = namedSiloedItem;
        ILocation sandboxPath = getSandboxPath();
        // Only HFS sandbox locations are used as is; any other storage id is replaced by the
        // canonical workspace root.
        if (!"com.ibm.team.filesystem.hfs".equals(sandboxPath.getStorageId())) { //$NON-NLS-1$
            // Fall back to the canonical workspace root if the sandbox is not an HFS location
            PathLocation workspaceRootPath = new PathLocation(getWorkspaceRootPath());
            sandboxPath = workspaceRootPath.getCanonicalForm();
        }

        // Initial path within sandbox:
        //  * Full path of the item being loaded
        //  * Project name if the root folder of a component is being loaded
        String initialPath = isLoadingComponentRoot() ? namedSiloedItem.getTargetProjectName() : namedSiloedItem.getFQName();
        this.pathWithinSandbox = initialPath;

        if (!namedSiloedItem.isFolder())
            setEclipseSpecificOptions(0);

        // Runs after pathWithinSandbox is set, since the load request is derived from it; an empty
        // initial path gives an empty relative location.
        internalUpdateLoadRequest();
    }

    public NamedSiloedItem getItem() {
        return namedSiloedItem;
    }

    public IComponent getComponent() {
        return component;
    }

    public void load(final Shell shell, final IOperationRunner operationRunner) {
        SWTUtil.greedyExec(shell.getDisplay(), shell, new Runnable() {
            @Override
            public void run() {
                // Initialization runs on the UI thread before the wizard is built, since the
                // wizard reads this input.
                initialize();
                LoadAsWizard loadWizard = new LoadAsWizard(LoadAsWizardInput.this);
                WizardDialog dialog = new WizardDialog(shell, loadWizard);
                // Only a finished wizard shows the pending view and starts the load; cancel does
                // nothing.
                if (dialog.open() == WizardDialog.OK) {
                    LoadAction.requestShowPendingView(getWorkspaceConnection().getResolvedWorkspace());
                    doLoad(operationRunner);
                }
            }
        });
    }

    /**
     * Returns the load target as an {@link IRelativeLocation location relative to the sandbox}, splitting the path on '/' and '\'.
     * @return relative location instance
     * @throws IllegalArgumentException if the path cannot be converted to a relative location
     */
    public IRelativeLocation getRelativeLocationWithinSandbox() throws IllegalArgumentException {
        // Both '/' and '\' separate segments and empty segments are dropped, so "a//b\c/" gives
        // ["a", "b", "c"] and an all-separator path gives an empty location.
        char[] chars = pathWithinSandbox.toCharArray();
        StringBuffer current = new StringBuffer();
        List<String> segments = new ArrayList<String>();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '/' || chars[i] == '\\') {
                if (current.length() > 0) {
                    segments.add(current.toString());
                    current = new StringBuffer();
                }
            } else {
                current.append(chars[i]);
            }
        }
        if (current.length() > 0) {
            segments.add(current.toString());
        }
        return new RelativeLocation(segments);
    }

    public void setPathWithinSandbox(String newLocation) {
        // Setting an equal value fires no event; a null argument throws here.
        if (!newLocation.equals(pathWithinSandbox)) {
            String oldValue = this.pathWithinSandbox;
            this.pathWithinSandbox = newLocation;
            firePropertyChange(PATH_WITHIN_SANDBOX_PROPERTY, oldValue, newLocation);
        }
    }

    public String getPathWithinSandbox() {
        return pathWithinSandbox;
    }

    public ILocation getLocalLocation() {
        ILocation sandboxPath = getSandboxPath();
        return sandboxPath.append(getRelativeLocationWithinSandbox());
    }

    public boolean isLoadingComponentRoot() {
        return namedSiloedItem.isComponentRoot();
    }

    @Override
    protected IStatus doValidate() {
        IStatus superStatus = super.doValidate();
        if (superStatus.getSeverity() == IStatus.ERROR)
            return superStatus;

        IStatus localStatus = checkLocalPath();

        // Reconcile the status from the local load path check with the load locations in the load request
        if (localStatus.getSeverity() == IStatus.ERROR) {
            // An illegal directory structure was detected; the load request should not attempt to create any folders.
            removeAllRequests();
        } else {
            internalUpdateLoadRequest();
        }

        // Reconcile the status from the local load path check with the load collision handler
        getLoadDilemmaHandler().clearNewLoad();
        getLoadDilemmaHandler().clearRemoveShare();
        try {
            IRelativeLocation rel = getRelativeLocationWithinSandbox();
            // An invalid path leaves the handler with no new load; the error is already carried by
            // the local status.
            getLoadDilemmaHandler().newLoad(rel.toString(), true);
        } catch (IllegalArgumentException e) {
            // Invalid local path
        }

        // Return only the most severe status
        return localStatus.isOK() ? superStatus : localStatus;
    }

    private void internalUpdateLoadRequest() {
        removeAllRequests();
        // Rebuilds the load request from scratch on every call, so the request always reflects the
        // current path within the sandbox.
        ISandbox sandbox = FileSystemCore.getSharingManager().getSandbox(getSandboxPath(), false);
        IRelativeLocation rel = getRelativeLocationWithinSandbox();
        IRelativeLocation relativeLoadPath = rel.getParent();

        // When the last segment matches the item's own name the plain load is requested into the
        // parent folder; any other last segment loads the item under that new name.
        if (namedSiloedItem.getName().equals(rel.getName())) {
            // Loading a non-renamed item
            getLoadOperation().requestLoad(sandbox, relativeLoadPath, getWorkspaceConnection(), getComponent(), Collections.singletonList(getItem().toHandle()), true);
        } else {
            // Loading a renamed item
            getLoadOperation().requestLoadAs(sandbox, relativeLoadPath, rel.getName(), getWorkspaceConnection(), component, getItem().toHandle(), true);
        }
    }

    /**
     * Test if the local load path is likely to be valid, based on the contents of the filesystem
     */
    private IStatus checkLocalPath() {
        IRelativeLocation rel;
        // An empty path is rejected before parsing, since it would otherwise resolve to the
        // sandbox root itself.
        if (pathWithinSandbox.isEmpty())
            return StatusUtil.newStatus(this, Messages.LoadAsWizardInput_MISSING_LOCAL_PATH);

        try {
            rel = getRelativeLocationWithinSandbox();
        } catch (IllegalArgumentException e) {
            return StatusUtil.newStatus(this, NLS.bind(Messages.LoadAsWizardInput_INVALID_LOAD_PATH, pathWithinSandbox));
        }

        ILocation loc;
        try {
            loc = getSandboxPath().append(rel);
        } catch (IllegalStateException e) {
            return StatusUtil.newStatus(this, NLS.bind(Messages.LoadAsWizardInput_UNSUPPORTED_PATH, pathWithinSandbox));
        }
        if (loc == null)
            return StatusUtil.newStatus(this, NLS.bind(Messages.LoadAsWizardInput_UNSUPPORTED_PATH, pathWithinSandbox));

        // Prevent creation of sub-directories, e.g. detect an existing file named "space" in "mysandbox/project name here/space/foo.txt", where "project name here/space" is the load target.
        File sandboxRoot = new File(getSandboxPath().toOSString());
        // Only the parent segments are walked; the last segment is the load target and is judged
        // by the collision analysis below. For "a/b/c.txt" the loop checks "a" then "a/b".
        String[] segments = getRelativeLocationWithinSandbox().removeLastSegments(1).segments();
        File walker = sandboxRoot;
        for (String pathElement : segments) {
            walker = new File(walker, pathElement);
            // A missing segment is fine because it will be created; an existing non-directory
            // blocks creation of anything beneath it.
            if (walker.exists() && !walker.isDirectory()) {
                return StatusUtil.newStatus(this, NLS.bind(Messages.CopyFileAreaRelativePathField_FileAtPath, walker.getPath()));
            }
        }

        // Detect collisions with things already on disk
        if (rel.segmentCount() > 0) {
            BadLoadRootReason reason = analyzeLoadRootCollisions(loc);
            ISandbox sandbox = FileSystemCore.getSharingManager().getSandbox(getSandboxPath(), false);
            ResourceType resourceType = analyzeResourceType(loc);
            IShare share = null;
            // Share lookup happens only when something exists on disk; a lookup failure leaves
            // share null and the item is treated as unshared.
            if (resourceType != null) {
                IShareable shareable = sandbox.findShareable(rel, resourceType);
                try {
                    share = shareable.getShare(null);
                } catch (FileSystemException e) {
                    // Treated as not shared
                }
            }

            switch (reason) {
            case OK:
                break;
            case DIRECTORY_HAS_CHILDREN:
            {
                // An existing shared folder cannot hold the load nested in it, so sharing
                // escalates the warning to an error.
                if (share != null)
                    return StatusUtil.newStatus(this, IStatus.ERROR, NLS.bind(Messages.LoadAsWizardInput_COLLISION_BETWEEN_SHARED_AND_NESTED, rel.toPath().toOSString()));
                return StatusUtil.newStatus(this, IStatus.WARNING, NLS.bind(Messages.LoadAsWizardInput_DIRECTORY_HAS_CONTENTS, rel.toPath().toOSString()));
            }
            case DIRECTORY_EXISTS_BUT_IS_EMPTY:
            {
                // An empty unshared directory can be loaded into silently; only a share makes it
                // an error.
                if (share != null)
                    return StatusUtil.newStatus(this, IStatus.ERROR, NLS.bind(Messages.LoadAsWizardInput_COLLISION_BETWEEN_SHARED_AND_NESTED, rel.toPath().toOSString()));
                break;
            }
            case CANNOT_LOAD_FILE_OVER_DIR:
                return StatusUtil.newStatus(this, IStatus.ERROR, NLS.bind(Messages.LoadAsWizardInput_LOAD_FILE_OVER_DIRECTORY, rel.toPath().toOSString()));
            case CANNOT_LOAD_DIR_OVER_FILE:
                return StatusUtil.newStatus(this, IStatus.ERROR, NLS.bind(Messages.LoadAsWizardInput_LOAD_DIRECTORY_OVER_FILE, rel.toPath().toOSString()));
            case FILE_OVERWRITE:
            {
                if (share != null)
                    return StatusUtil.newStatus(this, IStatus.ERROR, NLS.bind(Messages.LoadAsWizardInput_COLLISION_BETWEEN_SHARED_AND_NESTED, rel.toPath().toOSString()));
                return StatusUtil.newStatus(this, IStatus.WARNING, NLS.bind(Messages.LoadAsWizardInput_FileExistsWarningMessage, rel.toPath().toOSString()));
            }
            default:
                break;
            }
        }

        return Status.OK_STATUS;
    }

    @Override
    protected String findFolder(IComponentHandle component, IFolderHandle folderToLoad) {
        // The loaded folder resolves to the item's full name rather than the superclass lookup.
        if (namedSiloedItem.toHandle().sameItemId(folderToLoad))
            return namedSiloedItem.getFQName();
        return super.findFolder(component, folderToLoad);
    }

    @Override
    protected String getName(IVersionableHandle handle) {
        // For a folder item the folder handle is compared, since the generic handle may not match
        // folder handles by item id.
        IVersionableHandle fileOrFolderHandle = namedSiloedItem.isFolder() ? namedSiloedItem.toFolderHandle() : namedSiloedItem.toHandle();
        if (handle.sameItemId(fileOrFolderHandle))
            return namedSiloedItem.getName();
        return super.getName(handle);
    }

    public boolean performPreLoadPrompt(final Shell shell) {
        // 0. Compute invalid load requests
        List<IStatus> invalidLoadRequestStatus = processInvalidLoadRequests();
        // Invalid requests are reported before overlaps and collisions, and any of them stops the
        // load.
        if (!invalidLoadRequestStatus.isEmpty()) {
            // The dialog is run through the display so it opens on the UI thread; the method still
            // returns false straight away.
            SWTUtil.greedyExec(shell.getDisplay(), new Runnable() {
                @Override
                public void run() {
                    ErrorDialog.openError(shell, Messages.LoadAsWizardInput_ProblemsTitle, null, StatusUtil.newStatus(this, Messages.LoadAsWizardInput_ProblemsMessage, invalidLoadRequestStatus));
                }
            });
            return false;
        }

        // 1. Detect load overlaps
        Collection<ILoadOverlap> loadOverlaps = getLoadOperation().getLoadOverlaps();
        if (!loadOverlaps.isEmpty()) {
            List<IStatus> loadOverlapStatus = new ArrayList<IStatus>();
            for (ILoadOverlap loadOverlap : loadOverlaps) {
                accumulateStatus(loadOverlap, loadOverlapStatus);
            }
            // Overlaps may exist without yielding any status; only a non-empty status list blocks
            // the load.
            if (!loadOverlapStatus.isEmpty()) {
                SWTUtil.greedyExec(shell.getDisplay(), new Runnable() {
                    @Override
                    public void run() {
                        ErrorDialog.openError(shell, Messages.LoadAsWizardInput_OverlapErrorTitle, null, StatusUtil.newStatus(this, Messages.LoadAsWizardInput_OverlapErrorMessage, loadOverlapStatus));
                    }
                });
                return false;
            }
        }

        // 2. Detect any collisions with items already on disk; only the first collision is examined
        Collection<ICollision> collisions = getLoadOperation().getCollisions();
        if (!collisions.isEmpty()) {
            // Only the first collision is analysed and resolved; any others are left to the load
            // operation.
            ICollision collision = collisions.iterator().next();
            BadLoadRootReason reason = analyzeLoadRootCollisions(collision.getShareable().getFullPath());
            IShare share = collision.getShare();

            switch (reason) {
            case OK:
                break;
            case DIRECTORY_HAS_CHILDREN:
            {
                if (share != null) {
                    // Error: the load target (or a parent folder) is already shared and cannot be nested in the expected load location
                    MessageDialog.openError(shell, Messages.LoadAsWizardInput_COLLISION_DIALOG_TITLE, NLS.bind(Messages.LoadAsWizardInput_COLLISION_BETWEEN_SHARED_AND_NESTED, collision.getShareable().getFullPath().toOSString()));
                    return false;
                }
                // Confirmation: a directory exists but is not shared and is not empty, ask user if we should load over the existing directory tree
                boolean response = MessageDialog.openQuestion(shell, Messages.LoadAsWizardInput_CONFIRM_OVERWRITE_DIALOG_TITLE, NLS.bind(Messages.LoadAsWizardInput_DIRECTORY_HAS_CONTENTS_CONFIRMATION, collision.getShareable().getLocalPath().toPath().toOSString(), collision.getShareable().getLocalPath().getName()));
                if (response) {
                    // Accepting binds the existing local path to the first load location of the
                    // collision so the load proceeds over it.
                    getLoadDilemmaHandler().setLocation(collision.getShareable().getLocalPath(), collision.getLocations().iterator().next());
                } else {
                    return false;
                }
                break;
            }
            case DIRECTORY_EXISTS_BUT_IS_EMPTY:
            {
                if (share != null) {
                    // Error: the load target (or a parent folder) is already shared and cannot be nested in the expected load location
                    MessageDialog.openError(shell, Messages.LoadAsWizardInput_COLLISION_DIALOG_TITLE, NLS.bind(Messages.LoadAsWizardInput_COLLISION_BETWEEN_SHARED_AND_NESTED, collision.getShareable().getFullPath().toOSString()));
                    return false;
                }
                // An empty unshared directory is reused without asking the user.
                getLoadDilemmaHandler().setLocation(collision.getShareable().getLocalPath(), collision.getLocations().iterator().next());
                break;
            }
            case CANNOT_LOAD_FILE_OVER_DIR:
                // Error: a directory is blocking the load target (you cannot load a file over a directory)
                MessageDialog.openError(shell, Messages.LoadAsWizardInput_COLLISION_DIALOG_TITLE, NLS.bind(Messages.LoadAsWizardInput_DIRECTORY_IN_WAY, collision.getShareable().getFullPath().toOSString()));
                return false;
            case CANNOT_LOAD_DIR_OVER_FILE:
                // Error: a file is blocking the load target (you cannot load a directory over a file)
                MessageDialog.openError(shell, Messages.LoadAsWizardInput_COLLISION_DIALOG_TITLE, NLS.bind(Messages.LoadAsWizardInput_FILE_IN_WAY, collision.getShareable().getFullPath().toOSString()));
                return false;
            case FILE_OVERWRITE:
            {
                if (share != null) {
                    // Error: the load target (or a parent folder) is already shared and cannot be nested in the expected load location
                    MessageDialog.openError(shell, Messages.LoadAsWizardInput_COLLISION_DIALOG_TITLE, NLS.bind(Messages.LoadAsWizardInput_COLLISION_BETWEEN_SHARED_AND_NESTED, collision.getShareable().getFullPath().toOSString()));
                    return false;
                }
                // Confirmation: a file exists but is not shared, ask user if we should overwrite
                boolean result = MessageDialog.openQuestion(shell, Messages.LoadAsWizardInput_CONFIRM_OVERWRITE_DIALOG_TITLE, NLS.bind(Messages.LoadAsWizardInput_FILE_OVERWRITE_WARNING, collision.getShareable().getLocalPath().toPath().toOSString()));
                if (result) {
                    getLoadDilemmaHandler().setLocation(collision.getShareable().getLocalPath(), collision.getLocations().iterator().next());
                } else {
                    return false;
                }
                break;
            }
            default:
                break;
            }
        }

        return true;
    }

    /**
     * @param loc path on disk
     * @return {@link ResourceType} at path, or <code>null</code> if no file or directory exists at that path
     */
    private ResourceType analyzeResourceType(ILocation loc) {
        File target = new File(loc.toOSString());
        if (target.exists())
            return target.isDirectory() ? ResourceType.FOLDER : ResourceType.FILE;
        return null;
    }

    /**
     * @param loc path on disk
     * @return enum value describing a conflict at the path, {@link BadLoadRootReason#OK} means there is no conflict
     */
    private BadLoadRootReason analyzeLoadRootCollisions(ILocation loc) {
        File target = new File(loc.toOSString());
        if (target.exists()) {
            if (getItem().isFolder()) {
                if (target.isDirectory()) {
                    // Loading a folder: an empty existing directory is reusable, a non-empty one
                    // needs confirmation, and a file in the way cannot be replaced.
                    if (target.list().length == 0) {
                        return BadLoadRootReason.DIRECTORY_EXISTS_BUT_IS_EMPTY;
                    }
                    return BadLoadRootReason.DIRECTORY_HAS_CHILDREN;
                } else {
                    return BadLoadRootReason.CANNOT_LOAD_DIR_OVER_FILE;
                }
            } else if (getItem().isFile()) {
                if (target.isFile()) {
                    return BadLoadRootReason.FILE_OVERWRITE;
                } else {
                    return BadLoadRootReason.CANNOT_LOAD_FILE_OVER_DIR;
                }
            }
        }
        return BadLoadRootReason.OK;
    }

    private enum BadLoadRootReason {
        OK,
        DIRECTORY_HAS_CHILDREN,
        DIRECTORY_EXISTS_BUT_IS_EMPTY,
        CANNOT_LOAD_FILE_OVER_DIR,
        CANNOT_LOAD_DIR_OVER_FILE,
        FILE_OVERWRITE
    }

    @Override
    public String getComponentName(UUID component) {
        // Every component id yields the item's component name, since this input loads a single
        // item from one component.
        return namedSiloedItem.getComponentName();
    }

    @Override
    protected boolean requiresValidationOnChange(String property) {
        // Editing the path triggers revalidation in addition to the superclass properties.
        return super.requiresValidationOnChange(property) || property.equals(PATH_WITHIN_SANDBOX_PROPERTY) ;
    }
}

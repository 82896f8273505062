/*
 * Extends the merge load so that loading files into a sandbox can also create or import Eclipse
 * projects. configureLoad must run first, because it checks the option bits and builds the
 * ProjectCreator that the other overrides use. During the load, new nested folders are registered
 * as projects to create, and every completed item is offered as a possible project file. When the
 * load finishes, the projects are created and any errors are folded into the collected statuses.
 * isSpecialCase additionally flags a local .project file that sits at a share root and has no
 * remote counterpart.
 */
package com.ibm.team.filesystem.rcp.core.internal.resources;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILoadFilter;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.load.DeferredUpdateInformation;
import com.ibm.team.filesystem.client.internal.load.MergeLoadMutator;
import com.ibm.team.filesystem.client.internal.utils.NonCancellingProgressMonitor;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class EclipseWorkspaceMergeLoadMutator extends MergeLoadMutator {

    private boolean importProjects;
    private boolean preserveShareRootProject;
    private boolean createProjects;
    private ProjectCreator projectCreator;

    public EclipseWorkspaceMergeLoadMutator(ISandbox sandbox, LoadDilemmaHandler problemHandler) {
        super(sandbox, problemHandler);
    }

    @Override
    public void configureLoad(int options, IConnection connection, IComponent component, List<? extends ILoadLocation> itemsToLoad, LoadTree loadTree, IDownloadListener downloadMonitor, ILoadFilter filter) {
        // option bits: 1 = create projects for new share roots, 2 = import projects, 4 = preserve share root description
        if ((options & (1 | 2)) == (1 | 2)) {
            // Rejects any value with both bits 1 and 2 set, for example 3 or 7.
            throw new IllegalArgumentException("Only one of CREATE_PROJECTS_FOR_NEW_SHARE_ROOTS or IMPORT_PROJECTS can be specified"); //$NON-NLS-1$
        }
        // Any value above 7 carries a bit this class does not know, so 8 throws here.
        if (options > (1 | 2 | 4)) {
            throw new IllegalArgumentException("Invalid option " + options); //$NON-NLS-1$
        }
        importProjects = (options & 2) == 2;
        preserveShareRootProject = (options & 4) == 4;
        createProjects = (options & 1) == 1;
        // Load paths of nested locations are handed to the creator as exclusions.
        projectCreator = new ProjectCreator(importProjects, createProjects, excludeLocations(itemsToLoad));
        // The option bits are consumed here, so the superclass is configured with 0.
        super.configureLoad(0, connection, component, itemsToLoad, loadTree, downloadMonitor, filter);
    }

    /**
     * Only nested locations contribute, and an empty input gives an empty set.
     */
    private Set<IRelativeLocation> excludeLocations(List<? extends ILoadLocation> loadLocations) {
        Set<IRelativeLocation> result = new HashSet<IRelativeLocation>();
        for (ILoadLocation location : loadLocations) {
            if (location.isNested()) {
                result.add(location.getLoadPath());
            }
        }
        return result;
    }

    @Override
    protected void createNewFile(DeferredUpdateInformation deferredUpdateInformation, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
        super.createNewFile(deferredUpdateInformation, progress);
    }

    @Override
    protected void createNewFolder(ICopyFileArea copyFileArea, boolean isNested, Shareable remote, FileAreaUpdate fsTreeUpdate, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
        super.createNewFolder(copyFileArea, isNested, remote, fsTreeUpdate, progress);
        // New folders become project candidates only in create mode and only when they are nested.
        if (createProjects && isNested) {
            projectCreator.addNewProject(remote);
        }
    }

    @Override
    protected void contentLoadCompleted(Shareable srcShareable, IProgressMonitor monitor) throws FileSystemException {
        final SubMonitor progress = SubMonitor.convert(monitor, 100);
        // Each completed item is offered to the creator before the superclass handles it, so that
        // a possible project file is registered.
        projectCreator.addPotentialProjectFile(srcShareable);
        super.contentLoadCompleted(srcShareable, progress.newChild(10));
    }

    @Override
    protected void contentLoadCompleted(IProgressMonitor monitor) throws FileSystemException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        // A null monitor is replaced first, because the wrapper needs a real monitor. Ninety of
        // the hundred units go to project creation.
        final SubMonitor progress = SubMonitor.convert(new NonCancellingProgressMonitor(monitor), 100);
        if (createProjects || importProjects) {
            // Creation failures do not abort the load; each status is passed to collectStatus
            // alongside the load's other problems.
            List<IStatus> createErrors = projectCreator.createNewProjects(progress.newChild(90));
            for (IStatus status : createErrors) {
                collectStatus(status);
            }
        }
        super.contentLoadCompleted(progress.newChild(10));
    }

    @Override
    protected boolean isSpecialCase(IShareable localShareable, IProgressMonitor monitor) throws FileSystemException {
        final SubMonitor progress = SubMonitor.convert(monitor, 100);
        if (preserveShareRootProject || createProjects) {
            // The file is special only when it is named .project, its parent is a share, and
            // getRemote returns null, meaning it is a local share-root description with no remote
            // version.
            if (".project".equals(localShareable.getLocalPath().getName())) { //$NON-NLS-1$
                Shareable localParent = (Shareable)((Shareable)localShareable).getParent();
                if (localParent != null && localParent.isShare(progress.newChild(50))) {
                    if (localShareable.getRemote(progress.newChild(49)) == null) {
                        return true;
                    }
                }
            }
        }
        // Whether 0, 50 or 99 units were used above, the remaining work is reset to one unit for
        // the superclass check.
        progress.setWorkRemaining(1);
        return super.isSpecialCase(localShareable, progress.newChild(1));
    }
}

/*
 * Extends the update mutator so that an update that creates share folders or loads files ends by
 * importing the matching Eclipse projects. During the update, new share folders and every loaded
 * file are recorded in a ProjectCreator. When a moved item maps to an Eclipse project, its
 * .project file is refreshed in the local change manager. updatesComplete must run last, because
 * it creates the recorded projects and collects any failures as statuses.
 */
package com.ibm.team.filesystem.rcp.core.internal.resources;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.load.UpdateMutator;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.utils.NonCancellingProgressMonitor;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemUpdateReport;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class EclipseWorkspaceMutator extends UpdateMutator {

    private ProjectCreator projectCreator;

    public EclipseWorkspaceMutator(IConnection connection, Collection<IComponentStateSummary> componentStatesBefore, Collection<IComponentStateSummary> componentStatesAfter,
            FileAreaUpdateReport2 updates, Collection<IItemUpdateReport> rawUpdates, Collection<ICopyFileArea> copyFileAreasToUpdate,
            UpdateDilemmaHandler problemHandler, IDownloadListener downloadMonitor) {
        super(connection, componentStatesBefore, componentStatesAfter, updates, rawUpdates, copyFileAreasToUpdate, problemHandler, downloadMonitor);
        // The arguments follow the order used by the merge load mutator: import enabled, create
        // disabled, and no excluded locations.
        this.projectCreator = new ProjectCreator(true, false, null);
    }

    @Override
    protected void folderCreated(Shareable newFolder, boolean isShare, IProgressMonitor monitor) throws TeamRepositoryException {
        // Only folders created as shares are registered; other new folders are ignored.
        if (isShare) {
            projectCreator.addNewProject(newFolder);
        }
    }

    @Override
    protected void itemMoved(Shareable srcItem, Shareable targetItem, IProgressMonitor monitor) {
        final SubMonitor progress = SubMonitor.convert(monitor, 100);
        // NB: as an optimization, we may wish to remember the projects modified, because you may need to merge 
        //     later if multiple things change in a project at the same time
        try {
            // Items that do not adapt to a workspace resource, or that are not projects, are
            // skipped without any work.
            IResource resource = (IResource)targetItem.getAdapter(IResource.class);
            if (resource != null) {
                if (resource.getType() == IResource.PROJECT) {
                    // Looks for .project directly under the moved project's storage; getChild
                    // returns null when there is none, and then nothing is refreshed.
                    IFileStorage descriptionStorage = targetItem.getFileStorage().getChild(new RelativeLocation(new String[] {".project"}), progress.newChild(50)); //$NON-NLS-1$
                    if (descriptionStorage != null) {
                        // Only that single description file is refreshed, not the whole moved
                        // project.
                        LocalChangeManager.getInstance().refreshChanges(Collections.singletonList(descriptionStorage.getShareable()), ILocalChangeManager.RefreshType.TRAVERSE_ALL_KNOWN,
                                progress.newChild(50));
                    }
                }
            }
        } catch (TeamRepositoryException e) {
            // A failed lookup or refresh is logged instead of thrown, so the rest of the update
            // carries on.
            StatusUtil.log("com.ibm.team.filesystem.rcp.core", e);
        }
    }

    @Override
    protected void fileLoaded(Shareable fileLoaded, IProgressMonitor monitor) throws FileSystemException {
        // Every loaded file is offered, and the creator decides which ones describe projects.
        projectCreator.addPotentialProjectFile(fileLoaded);
    }

    @Override
    protected void updatesComplete(IProgressMonitor monitor) throws FileSystemException {
        // A null monitor is replaced before it is wrapped, and all hundred units go to project
        // creation.
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        final SubMonitor progress = SubMonitor.convert(new NonCancellingProgressMonitor(monitor), 100);
        List<IStatus> createErrors = projectCreator.createNewProjects(progress.newChild(100));
        // Failures to create projects are reported through collectStatus rather than thrown.
        for (IStatus status : createErrors) {
            collectStatus(status);
        }
    }

}

/*
 * Connects Eclipse projects to source control by moving each mapped project onto a "sourcecontrol"
 * URI built from the copy file area that holds it on disk, and moving it back to its plain
 * location when unmapped. The static map and unmap methods store the caller's progress monitor in
 * a thread-local before calling the Eclipse team framework. The framework then calls
 * configureProject or deconfigured on the same thread, and these read that monitor to pass to
 * project.move. After each move the project is queued with RepositoryProviderChangeNotifier. The
 * provider also supplies a shared rule factory, a per-instance move/delete hook and a file
 * modification validator that is loaded on first use.
 */
package com.ibm.team.filesystem.rcp.core.internal.resources;

import com.ibm.team.filesystem.client.internal.ManagedFileSystem;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFileModificationValidator;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.team.FileModificationValidator;
import org.eclipse.core.resources.team.IMoveDeleteHook;
import org.eclipse.core.resources.team.ResourceRuleFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.osgi.framework.Bundle;

public class ApoRepositoryProvider extends RepositoryProvider {

    /**
     * A single static instance serves every provider object, and getRuleFactory returns it.
     */
    private static final ResourceRuleFactory RULE_FACTORY = new ResourceRuleFactory() {};

    public static final String ID = "com.ibm.team.filesystem.rcp.core.provider";

    /**
     * Maps each project to this provider, collecting the failures as statuses.
     */
    public static Collection<IStatus> map(Collection<IProject> projectsToConnect, IProgressMonitor monitor) {
        // The capacity is only a sizing hint; the list is returned empty when every project maps
        // without a TeamException.
        List<IStatus> errors = new ArrayList<IStatus>(4);

        // The notifier is held for the whole batch, and the finally block releases it even when
        // something other than a TeamException escapes the loop.
        RepositoryProviderChangeNotifier.getInstance().acquire();
        try {
            // Each project gets one unit of work, so with three projects each child monitor covers
            // a third of the total.
            SubMonitor progress = SubMonitor.convert(monitor, projectsToConnect.size());
            for (IProject project : projectsToConnect) {
                try {
                    // A TeamException is turned into a status and the loop moves on, so one
                    // failing project does not stop the rest from being mapped.
                    map(project, progress.newChild(1));
                } catch (TeamException e) {
                    errors.add(StatusUtil.newStatus("com.ibm.team.filesystem.rcp.core", e));
                }
            }
        } finally {
            RepositoryProviderChangeNotifier.getInstance().release();
        }
        return errors;
    }

    /**
     * Subclasses should use this method instead of the standard
     * {@link RepositoryProvider#map(IProject, String)} when mapping to the
     * provider.
     */
    public static void map(IProject project, IProgressMonitor monitor) throws TeamException {
        try {
            monitor.subTask(NLS.bind(Messages.ApoRepositoryProvider_ConnectingProjectSubTask, project.getName()));
            // RepositoryProvider.map calls configureProject on this thread, and configureProject
            // takes no monitor argument, so the monitor is passed through this thread-local.
            threadMonitor.set(monitor);
            RepositoryProvider.map(project, ApoRepositoryProvider.ID);
        } finally {
            // The monitor is cleared even on failure, so a later configure or deconfigure on this
            // thread reads null rather than a stale monitor.
            threadMonitor.set(null);
        }
    }

    /**
     * Subclasses should use this method instead of the standard
     * {@link RepositoryProvider#unmap(IProject)} when unmapping from the
     * provider.
     */
    public static void unmap(IProject project, IProgressMonitor monitor) throws TeamException {
        try {
            monitor.subTask(NLS.bind(Messages.ApoRepositoryProvider_DisconnectProjectSubTask, project.getName()));
            threadMonitor.set(monitor);
            RepositoryProvider.unmap(project);
        } finally {
            threadMonitor.set(null);
        }
    }

    private static final ThreadLocal<IProgressMonitor> threadMonitor = new ThreadLocal<IProgressMonitor>();

    private MoveDeleteHook moveDeleteHook;
    /**
     * Stays null until getFileModificationValidator2 loads it successfully.
     */
    private FileModificationValidator fileModificationValidator;

    public ApoRepositoryProvider() {
        this.moveDeleteHook = new MoveDeleteHook();
    }

    @Override
    public void configureProject() throws CoreException {
        IProject project = getProject();
        IProjectDescription projectDesc = project.getDescription();

        URI projectLocation = projectDesc.getLocationURI();

        // A project that is already on the managed scheme is left alone, and nothing is queued for
        // it.
        if (projectLocation != null && "sourcecontrol".equals(projectLocation.getScheme())) {
            return;
        }

        PathLocation projectLocalPath = new PathLocation(project.getLocation());

        // Looks up the copy file area that owns the project's disk location; its root is the base
        // for the relative path below.
        ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(projectLocalPath);
        IPath cfaRoot = (IPath)cfa.getRoot().getAdapter(IPath.class);

        // Strips the root's segments from the project location, so a project at /ws/sandbox/a/proj
        // under a root of /ws/sandbox (2 segments) gives a/proj.
        IPath relativePath = project.getLocation().removeFirstSegments(cfaRoot.segmentCount()).makeRelative();

        // The project's previous location URI, which may be null for a default-location project,
        // is passed along with the copy file area root and relative path to build the managed URI.
        projectDesc.setLocationURI(ManagedFileSystem.getCanonicalManagedURI(cfa.getRoot(), new RelativeLocation(relativePath.segments()),
                projectLocation));

        // The description's name is kept equal to the project name, so that the move changes only
        // the location and does not rename the project.
        if(!project.getName().equals(projectDesc.getName())) {
            projectDesc.setName(project.getName());
        }

        // The monitor is whatever map stored on this thread, or null when configure was reached
        // some other way.
        project.move(projectDesc, 289, threadMonitor.get());

        // The mapping is queued only after the move returns; if the move throws a CoreException,
        // nothing is queued.
        RepositoryProviderChangeNotifier.getInstance().queueMapping(project);

        return;
    }

    @Override
    public String getID() {
        return ApoRepositoryProvider.ID;
    }

    @Override
    public void deconfigure() throws CoreException {
        // do nothing
        // the real work happens in deconfigured, which is called afterwards.
    }
    
    @Override
    protected void deconfigured() {
        IProject project = getProject();
        URI projectLocation = project.getLocationURI();

        // Only projects whose location uses the managed scheme are moved back and queued; others
        // are skipped entirely.
        if(projectLocation!= null && "sourcecontrol".equals(projectLocation.getScheme())) {
            try {
                IProjectDescription projectDesc = project.getDescription();

                URI basicURI = ManagedFileSystem.getBasicURI(projectLocation);

                // Any result other than OK, including a warning, drops the URI. A null location
                // URI puts the project back at its default workspace location.
                IStatus validateLocation = ResourcesPlugin.getWorkspace().validateProjectLocationURI(project, basicURI);
                if(validateLocation.getSeverity() != IStatus.OK) {
                    basicURI = null;
                }

                projectDesc.setLocationURI(basicURI);

                if(!project.getName().equals(projectDesc.getName())) {
                    projectDesc.setName(project.getName());
                }

                project.move(projectDesc, 289, threadMonitor.get());
            } catch (CoreException e) {
                //just log and carry on
                StatusUtil.log(this, e);
            } finally {
                // Queued in finally, so the unmapping is reported even when reading the
                // description or moving the project failed and was only logged.
                RepositoryProviderChangeNotifier.getInstance().queueUnmapping(project);
            }

            super.deconfigured();
        }
    }

    @Override
    public IMoveDeleteHook getMoveDeleteHook() {
        return this.moveDeleteHook;
    }

    @Override
    public IResourceRuleFactory getRuleFactory() {
        return RULE_FACTORY;
    }

    @Override
    public boolean canHandleLinkedResourceURI() {
        // Reports that this provider accepts linked resources whose locations are URIs rather than
        // only local file paths.
        return true;
    }

    @Override
    public IStatus validateCreateLink(IResource resource, int updateFlags, URI location) {
        return super.validateCreateLink(resource, updateFlags, location);
    }

    /**
     * Gets a {@link FileModificationValidator} that works with ApoRepositoryProvider.
     *
     * WARNING: This method relies on a bundle, com.ibm.team.filesystem.ide.ui, to
     * provide this class. If this method could not load the class then null is returned.
     *
     * @return A file modification validator
     */
    private final String fileModificationValidatorBundleName = "com.ibm.team.filesystem.ide.ui";
    private final String fileModificationValidatorClassName = "com.ibm.team.filesystem.ide.ui.internal.actions.file.FSFileModificationValidator";
    /**
     * The validator class is loaded from another bundle at run time. If that bundle is not
     * installed, null is returned without logging. If loading, instantiating or casting fails, the
     * error is logged and null is returned. While the field stays null, each call tries again.
     * newInstance needs a public no-argument constructor on the loaded class.
     */
    public FileModificationValidator getFileModificationValidator2() {
        if ( fileModificationValidator == null) {
            // Try to load the class that provides the validator
            try {
                Bundle bundle = Platform.getBundle(fileModificationValidatorBundleName);
                if ( bundle != null ) {
                    @SuppressWarnings("rawtypes")
                    Class fileModificationValidatorClass = bundle.loadClass(fileModificationValidatorClassName);
                    fileModificationValidator = (FileModificationValidator )fileModificationValidatorClass.newInstance();
                }
            }
            catch (Exception e) {
                StatusUtil.log(StatusUtil.newStatus(ApoRepositoryProvider.class, e));
            }
        }
        return fileModificationValidator;
    }
    
    @Override
    public IFileModificationValidator getFileModificationValidator() {
        // Returns the same lazily loaded object, which may be null.
        return getFileModificationValidator2();
    }
}

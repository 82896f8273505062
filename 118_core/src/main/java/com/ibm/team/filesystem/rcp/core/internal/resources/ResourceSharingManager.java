/*
 * Adapts the generic sharing manager to the Eclipse IDE. The IDE work area root is the canonical
 * path of the platform instance location. File-system work runs as an Eclipse workspace operation
 * under a scheduling rule. Rules for a set of shareables come from one of three places: the whole
 * workspace root when any shareable contains that root, the rules offered by each shareable's file
 * storage, or the workspace resources and projects found under each shareable's path. Inside
 * Eclipse, deregistering a sandbox is refused while an overlapping project still has a registered
 * repository provider.
 */
package com.ibm.team.filesystem.rcp.core.internal.resources;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.internal.IFileContentMerger;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.restproxy.Discovery2;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.operations.merge.FileContentMerger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.osgi.service.datalocation.Location;

public class ResourceSharingManager extends SharingManager {
	
	/**
	 * Set once in the constructor. The canonical form resolves relative segments and links, so
	 * comparisons against sandbox roots use the same spelling of the path.
	 */
	protected final IPath defaultRoot;
	
	public ResourceSharingManager() throws IOException {
		Location instanceLocation = Platform.getInstanceLocation();
		// If the canonical path cannot be computed, the resulting IOException escapes the
		// constructor, so no manager exists without a root.
		defaultRoot = new Path(new File(instanceLocation.getURL().getPath()).getCanonicalPath());
	}
	
	@Override
	public ILocation getIDEWorkAreaRoot() {
		return new PathLocation(defaultRoot);
	}
	
	/**
	 * The cfaRoot argument is not consulted; every tracking rule is the workspace root, which
	 * conflicts with any other workspace-root-scoped job.
	 */
	public ISchedulingRule getTrackingRule(final ILocation cfaRoot) {
		return ResourcesPlugin.getWorkspace().getRoot();
	}
	
	public void runWithinFileSystemLock(final IRunnableWithProgress runnableWithProgress, ISchedulingRule rule, IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// A one-element array lets the anonymous runnable hand its checked
		// InvocationTargetException back out, because IWorkspaceRunnable.run may throw only
		// CoreException.
		final InvocationTargetException[] invocationTargetExceptions = new InvocationTargetException[1];
		// A null rule means the operation locks the whole workspace root.
		if (rule == null){
			rule = ResourcesPlugin.getWorkspace().getRoot();
		}
		IWorkspaceRunnable workspaceOp = new IWorkspaceRunnable(){
			public void run(IProgressMonitor monitor) throws CoreException {
				try {
					runnableWithProgress.run(monitor);
				} catch (InvocationTargetException e) {
					invocationTargetExceptions[0] = e;
				} catch (InterruptedException e) {
					// An interruption becomes an unchecked cancel, which the workspace run lets
					// propagate to the caller instead of an InterruptedException.
					throw new OperationCanceledException();
				}
			}
		};
		try {
			// AVOID_UPDATE asks the workspace to hold back resource-change notifications while the
			// operation runs.
			ResourcesPlugin.getWorkspace().run(workspaceOp, rule, IWorkspace.AVOID_UPDATE, monitor);
			// The captured exception is only checked after run returns, so the workspace has
			// released the rule before it is rethrown.
			if (invocationTargetExceptions[0] != null) {
				throw invocationTargetExceptions[0];
			}
		} catch (CoreException e) {
			// Wrapping keeps the method's declared exceptions limited to InvocationTargetException
			// and InterruptedException.
			throw new InvocationTargetException(e);
		}
	}

	public ISchedulingRule makeSchedulingRuleForIDE() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}
	
	/**
	 * Create a scheduling rule that is sufficient for all deeply nested members of the
	 * provided shareables.
	 * 
	 * @param shareables the shareables to create a scheduling rule for
	 * @return a scheduling rule sufficient for the shareables
	 */
	public ISchedulingRule makeSchedulingRuleForIDE(Collection<IShareable> shareables) {
		// On-disk location of the Eclipse workspace root, used both for the containment test and
		// to turn absolute paths into workspace-relative ones.
		IPath eclipseWorkspaceRoot = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		ILocation rootLocation = new PathLocation(eclipseWorkspaceRoot);
		for (IShareable shareable : shareables) {
			// A shareable at /home/u with the workspace at /home/u/ws contains the workspace, so
			// the loop stops early with the root rule.
			if (shareable.getFullPath().isPrefixOf(rootLocation)) {
			    //the workspace root lies inside the shareable, so get a scheduling rule for the workspace
				return ResourcesPlugin.getWorkspace().getRoot();
			}
		}
		
		// Starts null and grows through MultiRule.combine, which returns the other rule when one
		// side is null; an empty collection therefore yields null.
		ISchedulingRule rule = null;
		
		for (IShareable shareable : shareables) {
		    // Every shareable is cast to Shareable, and the REFRESH kind is always requested here.
		    ISchedulingRule myRule = ((Shareable)shareable).getFileStorage().getResourceRuleForIDE(ISharingManager.RuleKind.REFRESH);
			if (myRule != null) {
				rule = MultiRule.combine(rule, myRule);
			} else {
			    ILocation fullLocation = shareable.getFullPath();
			    if (rootLocation.isPrefixOf(fullLocation)) {
			        IPath fullPath = (IPath) fullLocation.getAdapter(IPath.class);
			        // With the workspace root at /ws (one segment), the path /ws/proj/src becomes
			        // proj/src, which findMember can resolve.
			        IPath relativePath = fullPath.removeFirstSegments(eclipseWorkspaceRoot.segmentCount());
			        // need to ignore the device in this case
			        relativePath = relativePath.setDevice(null);
					// When no workspace member matches, the rule is built from projects whose
					// locations lie under the shareable instead.
					IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(relativePath);
					if (resource == null) {
						rule = getChildMembers(rule, shareable.getFullPath().toOSString());
					} else {
						rule = MultiRule.combine(rule, resource);
					}
			    } else {
			        // Shareables outside the workspace root can only be matched through project
			        // locations.
			        rule = getChildMembers(rule, shareable.getFullPath().toOSString());
			    }
			}	    
		}
		return rule;
	}
	
	/**
	 * Adds to the rule every project whose location lies at or below the given path; adds nothing
	 * when the path does not exist on disk.
	 */
	private ISchedulingRule getChildMembers(ISchedulingRule rule, String path) {
		File file = new File(path);
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		IPath root = Path.fromOSString(file.getAbsolutePath());
		if (file.exists()) {
			for (IProject project : projects) {
				IPath projectLocation = project.getLocation();
				// Projects with no local location cannot lie under the path and are skipped.
				if (projectLocation != null && root.isPrefixOf(projectLocation)) {
					rule = MultiRule.combine(rule, project);
				}
			}
		}
		return rule;
	}
	
    /**
     * Same containment check as above, but it uses the caller's rule kind. A shareable under the
     * workspace root whose storage offers no rule escalates straight to a root rule instead of
     * searching projects.
     */
    public ISchedulingRule makeSchedulingRuleForIDE(Collection<IShareable> shareables, ISharingManager.RuleKind kind) {
		IPath eclipseWorkspaceRoot = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		ILocation rootLocation = new PathLocation(eclipseWorkspaceRoot);
		for (IShareable shareable : shareables) {
			if (shareable.getFullPath().isPrefixOf(rootLocation)) {
			    //the workspace root lies inside the shareable, so get a scheduling rule for the workspace
				return EclipseFileStorage.getResourceRule(ResourcesPlugin.getWorkspace().getRoot(), kind);
			}
		}
		
		ISchedulingRule rule = null;
		
		for (IShareable shareable : shareables) {
		    ISchedulingRule myRule = ((Shareable)shareable).getFileStorage().getResourceRuleForIDE(kind);
			if (myRule == null) {
			    // if this shareable was never brought in to the workspace but lies
			    // under the workspace root, create a rule for the whole workspace.
			    ILocation fullPath = shareable.getFullPath();
			    // A null rule from a shareable outside the workspace root falls through to
			    // combine, which leaves the accumulated rule unchanged.
			    if (rootLocation.isPrefixOf(fullPath)) {
			        return EclipseFileStorage.getResourceRule(ResourcesPlugin.getWorkspace().getRoot(), kind);
			    }
			}
			rule = MultiRule.combine(rule, myRule);
		}
		return rule;
	}

	/**
	 * Every call hands out the same shared merger instance.
	 */
	public IFileContentMerger getFileContentMerger() {
		return FileContentMerger.getInstance();
	}
	
	/**
	 * Deregister a sandbox, the sandbox must not contain projects managed by other providers
	 */
	public void deregister(ISandbox sandbox, IProgressMonitor monitor) throws FileSystemException {
	    // Outside Eclipse there are no IDE projects to check, so the base behaviour applies
	    // unchanged.
	    if (Discovery2.RESOLVER.isRunningInEclipse() == false) {
	        //fall back to default implementation
	        super.deregister(sandbox, monitor);
	        return;
	    }
	    ILocation sandboxRoot = sandbox.getRoot();
	    boolean caseSensitive = sandbox.isCaseSensitive();
	    // refuse if a project overlapping the sandbox is still managed by a registered repository provider
	    IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
	    for (IProject project : projects) {
	        IPath projectPath = project.getLocation();
	        ILocation projectLocation = new PathLocation(projectPath);
	        if (projectPath != null) {
		        // The sandbox and the project overlap in either direction, for example sandbox /s
		        // with project /s/p, or project /s with sandbox /s/x. The sandbox's case
		        // sensitivity is used for both checks.
		        if ((sandboxRoot.isPrefixOf(projectLocation, caseSensitive)
		                || projectLocation.isPrefixOf(sandboxRoot, caseSensitive))           
		                && EclipseFileStorage.isRepositoryProviderRegistered(project)) {
		            throw new FileSystemException(Messages.ResourceSharingManager_0);
		        }
	        }
	    }
	    // Reached only when no overlapping project has a registered provider.
	    super.deregister(sandbox, monitor);
	}

}

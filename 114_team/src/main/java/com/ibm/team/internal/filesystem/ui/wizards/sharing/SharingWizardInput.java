/*
 * Finds the open workspace projects that have no repository provider and classifies each one
 * against the local sandboxes, so the sharing wizard knows how to treat it. Construction scans
 * every workspace project inside a cancellable progress dialog and builds one ProjectDescription
 * per unshared project. A failure on a seed project ends in an error dialog, while failures on
 * other projects are only logged. The wizard then reads the selected set and the lists derived
 * from it: projects to connect and projects to share. autoconnectProjects groups the projects to
 * connect by sandbox root and maps each group while that sandbox is locked for a global update.
 */
package com.ibm.team.internal.filesystem.ui.wizards.sharing;

import com.ibm.team.filesystem.client.CopyFileAreaLockedByOtherProcess;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.rcp.core.internal.resources.ApoRepositoryProvider;
import com.ibm.team.filesystem.rcp.ui.internal.util.PropertyChangeNotifier;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.databinding.observable.set.WritableSet;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.PlatformUI;

/**
 * Represents the input data for the sharing wizard including the candidate shares
 */
public class SharingWizardInput extends PropertyChangeNotifier {
	
	/**
	 * Chosen by the array constructor: the first candidate that is not a descendant of a share, or
	 * else the first candidate.
	 */
	private final IProject seedProject;
	/**
	 * Starts as the constructor's candidates; getProjectsToConnect and getProjectsToShare iterate
	 * whatever it holds when they are called.
	 */
	private final WritableSet selectedProjects= new WritableSet();
	/**
	 * Filled once during construction. Projects that are closed, have no location, have a
	 * provider, or whose description failed are absent, so every per-project flag lookup returns
	 * false for them.
	 */
	private final Map<IProject, ProjectDescription> unsharedProjects= new HashMap<IProject, ProjectDescription>();
	
	public static class TargetWorkspaceConfiguration {
		private String workspaceName;
		private boolean creatingNewWorkspace;
		private boolean collaborate;
		private TeamAreaSelection teamAreaSelection;
		private ITeamRepository repository;
		
		public String getWorkspaceName() {
			return workspaceName;
		}
		
		public void setWorkspaceName(String workspaceName) {
			this.workspaceName = workspaceName;
		}

		public boolean isCreatingNewWorkspace() {
			return creatingNewWorkspace;
		}
		
		public void setCreatingNewWorkspace(boolean creatingNewWorkspace) {
			this.creatingNewWorkspace = creatingNewWorkspace;
		}

		public boolean isCollaborate() {
			return collaborate;
		}
		
		public void setCollaborate(boolean collaborate) {
			this.collaborate = collaborate;
		}

		public TeamAreaSelection getTeamAreaSelection() {
			return teamAreaSelection;
		}
		
		public void setTeamAreaSelection(TeamAreaSelection teamAreaSelection) {
			this.teamAreaSelection = teamAreaSelection;
		}

		public ITeamRepository getRepository() {
			return repository;
		}
		
		public void setRepository(ITeamRepository repo) {
			this.repository= repo;
		}
	}

	/**
	 * Snapshot of one project's sandbox state, computed once in the constructor and never
	 * refreshed.
	 */
	private static class ProjectDescription {
		
		private IProject project;
		private boolean isDescendantOfShare;
		private IShareable shareable;
		private boolean isSharedInSandbox;
		private boolean containsShare;

		public ProjectDescription(IProject project, SubMonitor progress) throws FileSystemException {
			initialize(project, progress);
		}
		
		private void initialize(IProject project, SubMonitor progress) throws FileSystemException {
			// Budgets work for the shareable lookup and the follow-up share queries below.
			progress.setWorkRemaining(3);
			this.project= project;
			this.shareable= getShareable(project, progress.newChild(1));
			// No shareable means no registered sandbox holds the project. A project whose location
			// encloses a sandbox root is still rejected: for project /ws/p and sandbox /ws/p/sub,
			// isPrefixOf is true and the constructor throws.
			if (shareable == null) {
				Collection<ISandbox> sandboxes = FileSystemCore.getSharingManager().getRegisteredSandboxes();
				IPath projectPath = project.getLocation();
				if (projectPath != null) {
					for (ISandbox sandbox : sandboxes) {
						IPath sandboxPath = (IPath)sandbox.getRoot().getAdapter(IPath.class);
						if (sandboxPath != null && projectPath.isPrefixOf(sandboxPath)) {
							throw new FileSystemException(NLS.bind(Messages.SharingWizardInput_ProjectContainsSandbox, project.getName(), sandboxPath.toString()));
						}
					}
				}
			} else {
				// An empty local path is rejected with the same contains-sandbox message, using
				// the project location as the path.
				if (shareable.getLocalPath().isEmpty()) {
					throw new FileSystemException(NLS.bind(Messages.SharingWizardInput_ProjectContainsSandbox, project.getName(), project.getLocation().toString()));
				}
				this.isDescendantOfShare= isDescendantOfShare(shareable, progress.newChild(1));
				this.isSharedInSandbox= isSharedInSandbox(shareable, progress.newChild(1));
				// containsShare is computed only when both earlier flags are false, so it stays
				// false for projects already under a share or already shared remotely.
				if (! isDescendantOfShare && ! isSharedInSandbox)
					this.containsShare= containsShare(shareable, progress.newChild(1));
			}			
		}


		/**
		 * Tries the project's adapter first. If that fails, searches for an existing sandbox
		 * starting at the project's parent folder, registers it and asks the adapter again, which
		 * may still give null.
		 */
		private IShareable getShareable(IProject project, IProgressMonitor monitor) throws FileSystemException {
			IShareable shareable = findShareable(project);
			if (shareable != null) return shareable;
			IPath projectPath = project.getLocation();
			if (projectPath == null) return null;
			ILocation projectLocation= new PathLocation(projectPath.removeLastSegments(1));
			ISandbox sandbox= findSandbox(projectLocation);
			if (sandbox != null) {	
				FileSystemCore.getSharingManager().register(sandbox, true, monitor);
				return findShareable(project);
			}
			return null;
		}

		private IShareable findShareable(IProject project) {
			Object adapter= project.getAdapter(IShareable.class);
			if (adapter instanceof IShareable) {
				return (IShareable) adapter;
			}
			return null;
		}

		
		/**
		 * Walks up one parent per call until a location reports an existing sandbox or the
		 * location becomes empty. For a project at /a/b/proj it checks /a/b, then /a, and so on.
		 */
		private ISandbox findSandbox(ILocation location) {
			if (location.isEmpty()) return null;
			ISandbox sandbox= FileSystemCore.getSharingManager().getSandbox(location, false);
			if (sandbox.isExistingSandbox())
				return sandbox;
			else
				return findSandbox(location.getParent());
		}

		/**
		 * True when the shareable resolves to a remote item.
		 */
		private boolean isSharedInSandbox(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
			if (shareable == null) return false;
			return shareable.getRemote(monitor) != null;
		}

		/**
		 * True when the shareable lies under a share.
		 */
		private boolean isDescendantOfShare(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
			if (shareable == null) return false;
			IShare share= shareable.getShare(monitor);
			return share != null;
		}
		

		/**
		 * Asks the sandbox for all of its shares and returns true as soon as one share path lies
		 * at or below the project's local path; for local path proj, a share at proj/sub matches.
		 */
		private boolean containsShare(IShareable shareable, SubMonitor progress) throws FileSystemException {
			if (shareable == null) return false;
			ISandbox sandbox= shareable.getSandbox();
			IShare[] shares= sandbox.allShares(progress);
			for (IShare share : shares) {
				if (shareable.getLocalPath().isPrefixOf(share.getPath())) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Creates an input for the sharing wizard from one or more candidate projects.
	 * The wizard will place selection initially on the first one that is not a descendant of a share.
	 * If all of them are descendants of a share, it will place selection initially on the first one.
	 * @param projects the candidates that are initially selected.
	 */
	public SharingWizardInput(IProject[] projects) {
		// Must run before the loop, because isDescendantOfShare reads unsharedProjects.
		buildProjectDescriptions(projects);
		IProject tempSeed= null;
		for (IProject project : projects) {
			selectedProjects.add(project);
			if (tempSeed == null && ! isDescendantOfShare(project)) {
				tempSeed= project;
			}
		}
		// Falls back to the first candidate when every candidate is a descendant of a share, so
		// projects must not be empty.
		if (tempSeed == null) {
			seedProject= projects[0];
		} else {
			seedProject= tempSeed;
		}
	}
	
	/**
	 * Creates an input for the sharing wizard from a candidate project.
	 * @param seedProject the project that is explicitly selected. 
	 */
	public SharingWizardInput(IProject seedProject) {
		this(new IProject[]{seedProject});
	}

	public void buildProjectDescriptions(final IProject[] projects) {
		try {
			// Runs in a forked, cancellable context. A FileSystemException is wrapped because
			// IRunnableWithProgress only allows InvocationTargetException and
			// InterruptedException.
			PlatformUI.getWorkbench().getProgressService().run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						buildProjectDescriptions(projects, monitor);
					} catch (FileSystemException e) {
						throw new InvocationTargetException(e);
					}
				}
			});
		} catch (InvocationTargetException e) {
			// The dialog title is null, and the message is null unless the sandbox is locked by
			// another process. After the dialog, construction continues with whatever descriptions
			// were built.
			Throwable cause= e.getCause();
			String message= getMessage(cause);
			ErrorDialog.openError(null, null, message, StatusUtil.newStatus(this, cause.getMessage(), cause));
		} catch (InterruptedException e) {
			// Cancelling the progress dialog aborts the constructor.
			throw new OperationCanceledException();
		}
	}
	
	private String getMessage(Throwable cause) {
		if (cause instanceof CopyFileAreaLockedByOtherProcess) {
			return Messages.SharingWizardInput_SandboxInUse;
		}
		return null;
	}

	/**
	 * Scans all workspace projects, not just the seeds, so the wizard can offer other unshared
	 * projects. Each project gets three ticks.
	 */
	protected void buildProjectDescriptions(IProject[] seedProjects, IProgressMonitor monitor) throws FileSystemException {
		IProject[] projects= ResourcesPlugin.getWorkspace().getRoot().getProjects();
		SubMonitor progress= SubMonitor.convert(monitor, projects.length * 3);

		for (int i = 0; i < projects.length; i++) {
			IProject project= projects[i];
			if (isUnshared(project)) {
				try {
					ProjectDescription desc= new ProjectDescription(project, progress.newChild(3));
					unsharedProjects.put(project, desc);
				} catch (FileSystemException e) {
					// A failure on a seed project aborts the whole scan. A failure on any other
					// project is logged, and that project is left out of the map.
					if (isSeedProject(seedProjects, project)) {
						throw e;
					} else {
						StatusUtil.log(StatusUtil.newStatus(this, e));
					}
				}
			} else {
				// Skipped projects still use up their three ticks, so progress stays proportional
				// to the project count.
				progress.worked(3);
			}
		}
	}
	
	private boolean isSeedProject(IProject[] seedProjects, IProject project) {
		for (IProject sp : seedProjects) {
			if (sp.equals(project)) {
				return true;
			}
		}
		return false;
	}

	public IProject getSeedProject() {
		return seedProject;
	}
	
	public WritableSet getSelectedProjects() {
		return selectedProjects;
	}
	
	/**
	 * Returns the unshared projects. If the seed project is a descendant of an existing share,
	 * only projects that are descendants of an existing share are returned.
	 */
	public Collection<IProject> getUnsharedProjects() {
		// If the seed is a descendant of a share, only descendants are returned; otherwise every
		// described project is returned.
		boolean descendantOfShare= isDescendantOfShare(getSeedProject());
		Collection<IProject> result= new HashSet<IProject>();
		for (ProjectDescription desc : unsharedProjects.values()) {
			if (descendantOfShare && ! desc.isDescendantOfShare) continue;
			result.add(desc.project);
		}
		return result;
	}
	
	/**
	 * Unshared means open, having a local file-system location, and having no team provider.
	 */
	private boolean isUnshared(IProject project) {
		if (! project.isOpen()) return false;
		if (project.getLocation() == null)  return false;
		return RepositoryProvider.getProvider(project) == null;
	}
	
	
	/**
	 * Selected projects that lie under a share or contain one.
	 */
	public Collection<IProject> getProjectsToConnect() {
		List<IProject> result= new ArrayList<IProject>();
		for (Iterator iterator = selectedProjects.iterator(); iterator.hasNext();) {
			IProject project = (IProject) iterator.next();
			if (isDescendantOfShare(project) || containsShare(project)) {
				result.add(project);
			}
		}
		return result;
	}
	
	
	public void autoconnectProjects(final Collection<IProject> projectsToConnect, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		try {
			// IWorkspaceRunnable may only throw CoreException, so the repository exception is
			// carried out in this array and rethrown after the workspace run returns. Catching it
			// inside also stops the remaining groups.
			final TeamRepositoryException[] exception= new TeamRepositoryException[1];
			ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
				public void run(IProgressMonitor monitor) throws CoreException {
					SubMonitor progress= SubMonitor.convert(monitor, 100);
					Map<ILocation, Collection<IProject>> groupedByCfa = groupByCFA(projectsToConnect);
					try { 
						for (Map.Entry<ILocation, Collection<IProject>> entry : groupedByCfa.entrySet()) {
							// Each group takes one tick for locking, 98 for mapping and one for
							// unlocking. The lock is always ended in the finally block even if
							// mapping fails, and a null lock is skipped.
							AbstractLock lock= CFALockUtil.lockExistingForGlobalUpdate(entry.getKey(), progress.newChild(1));
							try {
								performMap(entry.getValue(), progress.newChild(98));
							} finally {
								if (lock != null) {CFALockUtil.endBatching(lock, progress.newChild(1));}
							}
						}
					} catch (TeamRepositoryException e) {
						exception[0]= e;
					}
				}
			}, monitor);
			if (exception[0] != null) throw exception[0];
		} catch (CoreException e) {
			// Converts the CoreException and always throws.
			asFileSystemStatusException(e);
		}
	}

	private void asFileSystemStatusException(CoreException e) throws FileSystemException {
		throw FileSystemStatusException.fromCoreException(null, e);
	}

	/**
	 * Keys each project by its sandbox root; projects without a shareable are dropped. For
	 * example, p1 and p2 in sandbox S1 and p3 in S2 give {S1:[p1,p2], S2:[p3]}.
	 */
	private HashMap<ILocation, Collection<IProject>> groupByCFA(Collection<IProject> projectsToConnect) {
		HashMap<ILocation, Collection<IProject>> result= new HashMap<ILocation, Collection<IProject>>();
		for (IProject project : projectsToConnect) {
			IShareable shareable= getShareable(project);
			if (shareable != null) {
				ILocation cfaPath= shareable.getSandbox().getRoot();
				Collection<IProject> cfaProjects= result.get(cfaPath);
				if (cfaProjects == null) {
					cfaProjects= new ArrayList<IProject>();
					result.put(cfaPath, cfaProjects);
				}
				cfaProjects.add(project);
			}
		}
		return result;
	}

	
	private void performMap(Collection<IProject> projectsToConnect, SubMonitor progress) throws FileSystemException {
		// Only 75 of these 100 ticks go to the mapping call.
		progress.setWorkRemaining(100);
		
		Collection<IStatus> errors= ApoRepositoryProvider.map(projectsToConnect, progress.newChild(75));
		// Every error status from mapping is gathered into one exception, so a single failing
		// project fails the whole group.
		if (! errors.isEmpty()) {
			throw new FileSystemStatusException(StatusUtil.newStatus(this, Messages.SharingWizardInput_AutoconnectErrorMessage, errors));
		}
	}

	
	/**
	 * Selected projects with none of the three flags set. A project that is shared in the sandbox
	 * but neither under nor containing a share appears in neither this list nor the connect list.
	 */
	public List<IProject> getProjectsToShare() {
		List<IProject> result= new ArrayList<IProject>();
		for (Iterator iterator = selectedProjects.iterator(); iterator.hasNext();) {
			IProject project = (IProject) iterator.next();
			if (! isSharedInSandbox(project) && ! isDescendantOfShare(project) && ! containsShare(project))
				result.add(project);
		}
		return result;
	}
	
	/**
	 * Decided by the seed project alone: true when any of its three sandbox flags is set.
	 */
	public boolean isAutoconnect() {
		if (isSharedInSandbox(getSeedProject()) || isDescendantOfShare(getSeedProject()) || containsShare(getSeedProject()))
			return true;
		else
			return false;
	}

	
	/**
	 * Expects a project that was described; the map lookup gives null for any other project.
	 */
	public IShareable getShareable(IProject project) {
		ProjectDescription projectDescription= unsharedProjects.get(project);
		return projectDescription.shareable;
	}
	
	/**
	 * Absent projects count as not being descendants of a share.
	 */
	private boolean isDescendantOfShare(IProject project) {
		ProjectDescription projectDescription= unsharedProjects.get(project);
		if (projectDescription != null)
			return projectDescription.isDescendantOfShare;
		else
			return false;
	}
	
	/**
	 * Absent projects count as not shared.
	 */
	public boolean isSharedInSandbox(IProject project) {
		ProjectDescription projectDescription= unsharedProjects.get(project);
		if (projectDescription != null)
			return projectDescription.isSharedInSandbox;
		else
			return false;
	}
	
	/**
	 * Absent projects count as containing no share.
	 */
	public boolean containsShare(IProject project) {
		ProjectDescription projectDescription= unsharedProjects.get(project);
		if (projectDescription != null) {
			return projectDescription.containsShare;
		} else {
			return false;
		}
	}

	/**
	 * Counts after the seed-based filter in getUnsharedProjects, so projects outside that filter
	 * do not count.
	 */
	public boolean hasMultipleCandidates() {
		if (getUnsharedProjects().size() > 1) return true;
		return false;
	}

}

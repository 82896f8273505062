/*
 * Turns `.project` files and new project folders found in a copy file area into Eclipse workspace
 * projects, then attaches the team repository provider to each resulting project. Callers queue
 * candidates with addPotentialProjectFile and addNewProject, then call createNewProjects, which
 * creates or imports each project, registers the provider and finally recomputes local changes for
 * queued `.project` files. Around each workspace step that may rewrite a `.project` file, preserve
 * copies its bytes and restore writes them back. When there is no copy, or the write-back fails,
 * restore queues the file in projectFilesPossiblyUpdated instead. Errors from a run are gathered
 * in errors and returned rather than thrown, except where a call throws FileSystemException.
 */
package com.ibm.team.filesystem.rcp.core.internal.resources;

import com.ibm.team.filesystem.client.EclipseReadException;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.FileStorageWrapper;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.TemporaryOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.service.datalocation.Location;

public class ProjectCreator {

	/**
	 * Candidate `.project` files, kept so that no candidate lies inside another candidate's
	 * folder; cleared after createNewProjects processes them.
	 */
	private List<Shareable> projectFiles;
	/**
	 * Folders to turn into projects whether or not they hold a `.project` file; used only when
	 * createProjects is true.
	 */
	private HashSet<Shareable> newProjects;
	/**
	 * Gates creating a project for a `.project` file directly under the default workspace, and
	 * creating or opening one in importProject when no workspace file maps to the `.project`
	 * location.
	 */
	private boolean importProjects;
	private boolean createProjects;
	/**
	 * Canonical path of the platform instance location; if canonicalising fails, the raw URL path
	 * is used as is.
	 */
	private final IPath defaultWorkspacePath;
	private final ILocation defaultWorkspaceLocation;
	/**
	 * Statuses collected by collectStatus; replaced with a new list at the start of each
	 * createNewProjects call and returned by it.
	 */
	private List<IStatus> errors;
	private IWorkspaceRoot workspaceRoot;
	/**
	 * Fresh Shareables for `.project` files whose local changes are recomputed at the end of
	 * createNewProjects; filled by recomputeChangeForProjectFile.
	 */
	private List<Shareable> projectFilesPossiblyUpdated;
	/**
	 * Passed to setContents in restore; its handler answers false to backupEnabled.
	 */
	private Shed backupShed;
	/**
	 * Local paths of project folders that are skipped; a null argument becomes an empty set, so
	 * contains never meets null.
	 */
	private Set<IRelativeLocation> filters;
	
	public ProjectCreator(boolean importProjects, boolean createProjects, Set<IRelativeLocation> filters) {
		this.importProjects = importProjects;
		this.createProjects = createProjects;
		this.projectFiles = new ArrayList<Shareable>();
		this.newProjects = new HashSet<Shareable>();
		this.errors = new ArrayList<IStatus>();
		this.projectFilesPossiblyUpdated = new ArrayList<Shareable>();
		Location instanceLocation = Platform.getInstanceLocation();
		String file = instanceLocation.getURL().getPath();
		try {
			file = new File(file).getCanonicalPath();
		} catch (IOException e) {
			// ignore
		}
		this.defaultWorkspacePath = new Path(file);
		this.defaultWorkspaceLocation = new PathLocation(defaultWorkspacePath);
		this.workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		// The shed built here is used only by restore when writing preserved `.project` contents
		// back.
		BackupDilemmaHandler backupDilemmaHandler = new BackupDilemmaHandler() {
			public boolean backupEnabled() {
				return false;
			}
		};
		this.backupShed = new Shed(backupDilemmaHandler);
		this.filters = (filters == null) ? Collections.<IRelativeLocation>emptySet() : filters;
	}

	/**
	 * Only files named `.project` are kept, and only the outermost of nested candidates survives.
	 * For example, with a/.project queued, a/b/.project is rejected because a is a prefix of its
	 * path. With a/b/.project queued first, adding a/.project removes it, since a is a prefix of
	 * a/b/.project, and then a/.project is added.
	 */
	public void addPotentialProjectFile(Shareable possibleProjectFile) {
		
		// we don't want to process other possible project files for a possible project
		if (possibleProjectFile.getLocalPath().getName().equals(".project"))  {
			boolean potential = true;
			ILocation possibleProjectFileLocation = possibleProjectFile.getFullPath();
			ILocation possibleProjectParentLocation = possibleProjectFileLocation.getParent();
			// Prefix tests follow the sandbox's case sensitivity, so A/.project and a/b/.project
			// nest only on a case-insensitive sandbox.
			boolean isCaseSensitive = possibleProjectFile.getSandbox().isCaseSensitive();
			for (Iterator<Shareable> projectFileIterator = projectFiles.iterator(); projectFileIterator.hasNext();) {
				Shareable projectFile = (Shareable) projectFileIterator.next();
				ILocation projectFileLocation = projectFile.getFullPath();
				ILocation projectFileParentLocation = projectFileLocation.getParent();
	
				// The new file lies inside an already queued project folder, so it is dropped and
				// the scan stops.
				if (projectFileParentLocation.isPrefixOf(possibleProjectFileLocation, isCaseSensitive)) {
					potential = false;
					break;
				}
					
				// A queued file lies inside the new file's folder; it is removed through the
				// iterator, which is safe during iteration.
				if (possibleProjectParentLocation.isPrefixOf(projectFileLocation, isCaseSensitive)) {
					projectFileIterator.remove();
				}
			}
			
			if (potential) {
				projectFiles.add(possibleProjectFile);
			}
		}

	}
	
	public void addNewProject(Shareable newProjectFolder) {
		newProjects.add(newProjectFolder);
	}
	
	/**
	 * Works through newProjects, then projectFiles, then the queued `.project` files, and returns
	 * the errors from this run only. Filtered folders are skipped.
	 */
	public List<IStatus> createNewProjects(IProgressMonitor progress) throws FileSystemException {
		errors = new ArrayList<IStatus>();
		// Budget is 10 plus 21 ticks per candidate, since each candidate uses 1 + 10 + 10 (or 1 +
		// 9 + 10) ticks. For example, 2 new folders and 3 files give 10 + 21 × 5 = 115. The final
		// recompute loop draws one tick per file from what remains.
		SubMonitor monitor = SubMonitor.convert(progress, 10 + (21 * (newProjects.size() + projectFiles.size()))); 
		if (createProjects && !newProjects.isEmpty()) {
			for (Iterator<Shareable> iter = newProjects.iterator(); iter.hasNext();) {
				Shareable projectFolder = (Shareable) iter.next();
				if (filters.contains(projectFolder.getLocalPath())) {
					continue;
				}
				// The `.project` path is built even if the file is absent; createProject then
				// makes a new description instead of loading one.
				Shareable projectFile = new Shareable(projectFolder.getCopyFileAreaRoot(), projectFolder.getLocalPath().append(".project"), ResourceType.FILE);
				boolean isLoadAs = isLoadedWithAlternativeName(projectFolder, monitor.newChild(1));
				Collection<IProject> projectsCreated = createProject(projectFolder.getFullPath(), projectFile, isLoadAs, monitor.newChild(10));
				registerTeamProvider(projectsCreated, projectFolder, monitor.newChild(10));
			}
			newProjects.clear();
		}
		if (!projectFiles.isEmpty()) {
			for (Iterator<Shareable> iter = projectFiles.iterator(); iter.hasNext();) {
				Shareable projectFile = (Shareable) iter.next();
				// The project folder is the `.project` file's parent, e.g. a/b/.project gives a/b.
				IRelativeLocation projectFolderLocation = projectFile.getLocalPath().removeLastSegments(1); // snatch the folder
				if (filters.contains(projectFolderLocation)) {
					continue;
				}
				Shareable projectFolder = new Shareable(projectFile.getSandbox(), projectFolderLocation, ResourceType.FOLDER);
				// Folders that are nested shares get no project here.
				if (CopyFileAreaUtil.isNestedShare(projectFolder)) {
					continue;
				}
				boolean isLoadAs = isLoadedWithAlternativeName(projectFolder, monitor.newChild(1));
				Collection<IProject> projectsCreated;
				// A `.project` file at workspace/<folder>/.project is created in place only when
				// importProjects is set; otherwise no project is created and registerTeamProvider
				// gets an empty list. Files elsewhere go through importProject.
				if (isDirectlyUnderDefaultWorkspace(projectFile)) {					
					if (importProjects) {
						projectsCreated = createProject(projectFolder.getFullPath(), projectFile, isLoadAs, monitor.newChild(9));
					}	else {
						projectsCreated = Collections.emptyList();
					}
				} else {
					projectsCreated = importProject(projectFolder, projectFile, isLoadAs, monitor.newChild(9));
				}
				registerTeamProvider(projectsCreated, projectFolder, monitor.newChild(10));
			}
			projectFiles.clear();
		}
		// Computes local changes for every `.project` file restore queued, since those may now
		// differ from what was loaded.
		for (Iterator<Shareable> iter = projectFilesPossiblyUpdated.iterator(); iter.hasNext();) {
			Shareable projectFile = (Shareable) iter.next();
			LocalChangeManager.getInstance().computeChanges(projectFile, monitor.newChild(1));
		}
			
		return errors;
	}
	
	/**
	 * Returns true only when the folder is a share root whose item info says it was loaded under
	 * another name. It returns false when the folder is not a share or when the info is null.
	 */
	private boolean isLoadedWithAlternativeName(Shareable projectFolder, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 2);
		boolean isLoadAs = false;
		if (projectFolder.isShare(monitor.newChild(1))) {
			FileItemInfo info = projectFolder.getFileItemInfo(monitor.newChild(1));
			if (info != null) {
				isLoadAs = info.isLoadedWithAnotherName();
			}
		}
		return isLoadAs;
	}

	/**
	 * First collects existing projects whose root `.project` resolves to this file, and renames
	 * any whose name differs from the file's description, unless the folder was loaded under
	 * another name. Then, when importProjects is set and no workspace file maps there, it creates
	 * or opens a project. CoreExceptions become collected statuses, and the projects gathered so
	 * far are returned.
	 */
	private Collection<IProject> importProject(Shareable projectFolder, Shareable dotProjectFile, boolean isLoadAs, IProgressMonitor progress) {
		// Do not import projects from a client-side configured filter location
		if (filters.contains(projectFolder.getLocalPath()) ||
				filters.contains(dotProjectFile.getLocalPath().getParent())) {
			return Collections.emptyList();
		}
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		ArrayList<IProject> projects = new ArrayList<IProject>(); // many .project files can be found for the same location
		ArrayList<IProject> movedProjects = new ArrayList<IProject>(); // projects that were moved to the described name
		try {
			IPath dotProjectPath = (IPath) dotProjectFile.getFullPath().getAdapter(IPath.class);
			// Every workspace file mapped to this filesystem location is checked; updateProjects
			// keeps only those sitting at a project root.
			IFile[] files = workspaceRoot.findFilesForLocation(dotProjectPath);
			for (IFile file : files) {
				updateProjects(file, projects);
			}
			IProjectDescription projectDescription = ResourcesPlugin.getWorkspace().loadProjectDescription(dotProjectPath);
			for (Iterator<IProject> projectIterator = projects.iterator(); projectIterator.hasNext();) {
				IProject project = (IProject) projectIterator.next();
				// A copy is taken per project, and the finally block restores it even if the move
				// throws. With no copy, restore queues the file for change recomputation.
				TemporaryOutputStream copy = preserve(dotProjectFile, monitor.newChild(1));
				try {
					if (!isLoadAs && !project.getName().equals(projectDescription.getName())) {
						// different eclipse project names
						ILocation projectLocation = new PathLocation(project.getLocation());
						// Renaming happens only when the project's location is this very folder. A
						// project of another name elsewhere is left alone.
						if (projectFolder.getFullPath().sameLocation(projectLocation, projectFolder.getSandbox().isCaseSensitive())) {
							// referencing the same project location
							// create a new shareable for the dot project file to avoid a stale cache
							dotProjectFile = new Shareable(dotProjectFile.getSandbox(), dotProjectFile.getLocalPath(), ResourceType.FILE);
							// Keeps the project's current location while the move changes only its
							// name.
							projectDescription.setLocationURI(project.getDescription().getLocationURI());
							project.move(projectDescription, 291, monitor.newChild(97));
							// The old handle is removed through the iterator. The renamed handle
							// goes to movedProjects because adding to projects during the loop
							// would break the iterator.
							projectIterator.remove();
							project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectDescription.getName());
							// re-check the existence of the moved project
							if (project.exists()) {
								movedProjects.add(project);
							}
						}
					}
				} finally {
					restore(dotProjectFile, copy, monitor.newChild(1));
				}
			}
			// re-add the moved projects that exist
			projects.addAll(movedProjects);
			// No workspace file maps to this `.project` location, so no project covers it yet.
			if (importProjects && files.length == 0) {
				TemporaryOutputStream preservedCopy = preserve(dotProjectFile, monitor.newChild(25));
				ILocation projectFolderFullPath = projectFolder.getFullPath();
				// When loaded under another name, or placed directly under the default workspace,
				// the folder name overrides the name stored in `.project`.
				if (isLoadAs) {
					// configure as loaded with a different name
					projectDescription.setName(projectFolderFullPath.getName());
				} else if (isDirectlyUnderDefaultWorkspace(dotProjectFile)) {
					// configure as loaded where the workspace is the parent folder
					projectDescription.setName(projectFolderFullPath.getName());
				}
				IProject project = workspaceRoot.getProject(projectDescription.getName());
				// A project of this name already exists. It is accepted only if its location
				// equals this folder; otherwise an error is recorded and the projects collected so
				// far are returned.
				if (project.exists()) {
					// confirm we're never nesting a project directory from an existing project
					if (! new PathLocation(project.getLocation()).equals(projectFolderFullPath)) {
					    collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.EclipseWorkspaceMergeLoadMutator_0, dotProjectFile.getFullPath(), new Object[]{ projectDescription.getName() }))); 
						return projects;
					}
					// otherwise, open a project that does exist
					if (! project.isOpen()) {
						try {
							project.open(monitor.newChild(90));
						} catch (CoreException e) {
							collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.EclipseWorkspaceMergeLoadMutator_2, dotProjectFile.getFullPath(), new Object[0]), e));
							return projects;
						}
					}
					projects.add(project);
				} else {
					// create/open a project that does not exist
					project.create(projectDescription, monitor.newChild(10));
					project.open(monitor.newChild(80));
					projects.add(project);
				}
				// Writes the preserved bytes back after create or open, then drops the reference.
				restore(dotProjectFile, preservedCopy, monitor.newChild(10));
				preservedCopy = null;
			}
		} catch (CoreException e) {
			IStatus eStatus = e.getStatus();
			// Codes 271 and 567 get a MultiStatus carrying an EclipseReadException. Any other code
			// gets a plain error status.
			if (eStatus.getCode() != 271 && eStatus.getCode() != 567) {
				collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.EclipseWorkspaceMergeLoadMutator_2, dotProjectFile.getFullPath(), new Object[0]), e));
				return projects;
			}
			EclipseReadException e1 = new EclipseReadException(eStatus);
			MultiStatus status = new MultiStatus("com.ibm.team.filesystem.client", IStatus.ERROR,
					new IStatus[] { e.getStatus() } , NLS.bind(Messages.EclipseWorkspaceMergeLoadMutator_2,
							dotProjectFile.getFullPath(), new Object[0]), e1);
			status.add(e.getStatus());
			collectStatus(status);
			return projects;
		}
		return projects;
	}
	
	/**
	 * Loads or builds a description, adjusts its name and location, then opens, creates or rejects
	 * a project of that name. It returns a list holding the project only when one matches or was
	 * created at this folder. A read failure with code 567 while loading throws
	 * EclipseReadException; other load failures fall back to a fresh description.
	 */
	private Collection<IProject> createProject(ILocation projectFolderLocation, Shareable projectFile, boolean loadAs, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 100); 
		IProjectDescription projectDescription;
		if (projectFile.exists(monitor.newChild(1))) {
			// load project descriptor from workspace
			try {
				IPath projectFilePath = (IPath) projectFile.getFullPath().getAdapter(IPath.class);
				projectDescription = ResourcesPlugin.getWorkspace().loadProjectDescription(projectFilePath);
			} catch (CoreException e) {
				IStatus status = e.getStatus();
				if (status.getCode() == 567) {
					throw new EclipseReadException(status);
				}
				projectDescription = newProjectDescription(workspaceRoot, projectFolderLocation);
			}
		} else {
			// doesn't yet have a project descriptor file, need to make one
			projectDescription = newProjectDescription(workspaceRoot, projectFolderLocation);
		}
		
		// For workspace/<folder>/.project, the folder name becomes the project name and the
		// location is cleared so Eclipse uses its default location. When loaded under another
		// name, only the name is replaced.
		if (isDirectlyUnderDefaultWorkspace(projectFile)) {
			projectDescription.setName(projectFolderLocation.getName());	
			projectDescription.setLocation(null);
		} else if (loadAs) {
			projectDescription.setName(projectFolderLocation.getName());	
		}
			
		String projectName = projectDescription.getName();
		ArrayList<IProject> projectsCreated = new ArrayList<IProject>(1);
		try {
			IProject project = workspaceRoot.getProject(projectName);
			if (project.exists()) {
				IPath path = project.getLocation();
				// project already exists, preserve copy of file
				if (path.equals(projectFolderLocation.getAdapter(IPath.class))) {
					if (!project.isOpen()) {
						try {
							TemporaryOutputStream copy = preserve(projectFile, monitor.newChild(1));
							project.open(monitor.newChild(70));
							restore(projectFile, copy, monitor.newChild(1));
						} catch (CoreException e) {
							// Code 567 on open leads to deleting the project without its contents
							// (deleteContent false, force true), recreating it from the
							// description and queuing `.project` for change recomputation.
							if (e.getStatus().getCode() == 567) {
								project.delete(false, true, monitor.newChild(10));
								project.create(projectDescription, monitor.newChild(10));
								project.open(monitor.newChild(10));
								recomputeChangeForProjectFile(projectFile);
							} else {
								throw e;
							}
						}
					}
					projectsCreated.add(project);
				} else {
					// The name is taken by a project elsewhere. An error is recorded only when no
					// project already covers the folder; in either case nothing is returned.
					IPath projectFolderFullPath = (IPath) projectFolderLocation.getAdapter(IPath.class);
					IContainer container = workspaceRoot.getContainerForLocation(projectFolderFullPath);
					IProject existingProject = null;
					if (container != null)
						existingProject = container.getProject();
					if (existingProject == null)
						collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.EclipseWorkspaceMergeLoadMutator_1, projectFolderLocation.toString(), new Object[]{projectName} )));
				}
			} else {
				IPath projectFolderFullPath = (IPath) projectFolderLocation.getAdapter(IPath.class);
				// getProject is null both when no container maps the location and when it maps
				// only to the workspace root. A new project is created only then, so a folder
				// inside another project is never made a project.
				IContainer container = workspaceRoot.getContainerForLocation(projectFolderFullPath);
				IProject existingProject = null;
				if (container != null)
					existingProject = container.getProject();
				if (existingProject == null) {
					TemporaryOutputStream preservedCopy = preserve(projectFile, monitor.newChild(5));
					project.create(projectDescription, monitor.newChild(10));
					if (!project.isOpen()) {
						project.open(monitor.newChild(80));
					}
					restore(projectFile, preservedCopy, monitor.newChild(5));
					preservedCopy = null;
					projectsCreated.add(project);
				}
			}
		} catch (CoreException e) {
			// Any CoreException in creating or opening ends here as a collected MultiStatus, and
			// projectsCreated holds only what succeeded before it.
			IStatus eStatus = e.getStatus();
			Throwable e1;
			if (eStatus.getCode() == 271 || eStatus.getCode() == 567) {
				e1 = new EclipseReadException(eStatus);
			} else {
				e1 = e;
			}
			MultiStatus status = new MultiStatus("com.ibm.team.filesystem.client",
					IStatus.ERROR, new IStatus[] { e.getStatus() },
					NLS.bind(
							Messages.EclipseWorkspaceMergeLoadMutator_3,
							projectName, new Object[0]), e1);
			status.add(e.getStatus());
			collectStatus(status);
		}
		return projectsCreated;
	}
	
	/**
	 * True only when the `.project` file sits exactly one folder below the default workspace. With
	 * workspace /ws, /ws/p/.project is relative p/.project (2 segments) and gives true;
	 * /ws/a/p/.project has 3 segments and gives false.
	 */
	private boolean isDirectlyUnderDefaultWorkspace(Shareable dotProjectFile) {
		if (defaultWorkspaceLocation.isPrefixOf(dotProjectFile.getFullPath(), dotProjectFile.getSandbox().isCaseSensitive()) &&
				dotProjectFile.getFullPath().getLocationRelativeTo(defaultWorkspaceLocation).segmentCount() == 2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Uses three ticks per project. Projects located outside the folder's copy file area root are
	 * skipped.
	 */
	private void registerTeamProvider(Collection<IProject> projectsCreated, Shareable projectFolder, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, projectsCreated.size() * 3);
		for (Iterator<IProject> iter = projectsCreated.iterator(); iter.hasNext();) {
			IProject newProject = (IProject) iter.next();
			IPath newProjectPath = newProject.getLocation();
			ILocation newProjectLocation = new PathLocation(newProjectPath);
			if (projectFolder.getCopyFileAreaRoot().isPrefixOf(newProjectLocation)) {
				// The project's path relative to the copy file area root locates both its
				// `.project` file and its folder Shareable.
				IRelativeLocation newProjectRelativePath = newProjectLocation.getLocationRelativeTo(projectFolder.getCopyFileAreaRoot());
				IShareable projectFile = new Shareable(projectFolder.getSandbox(), newProjectRelativePath.append(".project"), ResourceType.FILE); 
				TemporaryOutputStream preservedCopy = preserve(projectFile, progress.newChild(1));
				Shareable shareable = new Shareable(projectFolder.getSandbox(), newProjectRelativePath, ResourceType.FOLDER);
				FileStorageWrapper storage = new FileStorageWrapper(shareable, ResourceType.FOLDER);
				// The folder's storage is backed by an EclipseFileStorage for this project before
				// the provider is registered.
				storage.setUnderlyingStorage(new EclipseFileStorage(storage, newProject));
				SharingManager sharingManager = SharingManager.getInstance();
				// Change monitoring is off during registration, and the finally block turns it
				// back on even when registration throws.
				sharingManager.disableChangeMonitoring();
				try {
					storage.registerRepositorProvider(progress.newChild(1));
				} finally {
					sharingManager.enableChangeMonitoring();
				}
				// Writes back the `.project` bytes preserved before registration, or queues the
				// file for recomputation when none were preserved.
				restore(projectFile, preservedCopy, progress.newChild(1));
			}
		}
	}

	/**
	 * Adds the file's project only when the file sits directly in the project root. A
	 * same-location file inside a folder of some enclosing project is ignored; null files are
	 * skipped.
	 */
	private void updateProjects(IResource projectFile, ArrayList<IProject> projects) {
		if (projectFile != null) {
			IProject project = projectFile.getProject();
			if (project.equals(projectFile.getParent())) {
				projects.add(project);
			}
		}
	}
	/**
	 * The name is the folder's last segment. A location is set only when the folder differs from
	 * <default workspace>/<name>, comparing as files. For example, /ws/p keeps the default
	 * location, while /other/p gets /other/p.
	 */
	private IProjectDescription newProjectDescription(IWorkspaceRoot workspaceRoot, ILocation projectFolderLocation) {
		IPath projectFolderFullPath = (IPath) projectFolderLocation.getAdapter(IPath.class);
		IProjectDescription projectDescription = workspaceRoot.getWorkspace().newProjectDescription(projectFolderFullPath.lastSegment());
		IPath defaultProjectPath = defaultWorkspacePath.append(projectDescription.getName());
		if (!projectFolderFullPath.toFile().equals(defaultProjectPath.toFile())) {
			projectDescription.setLocation(projectFolderFullPath);
		}
		return projectDescription;
	}

	/**
	 * Returns a temporary copy of the file's bytes. It returns null when the file is missing, has
	 * size 0, or an IO or file system error occurs. Size -1 (unknown) is still copied, with 4096
	 * used as the size hint.
	 */
	private TemporaryOutputStream preserve(IShareable projectFile, IProgressMonitor progress) {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		TemporaryOutputStream tmpOut = null;
		try {
			if (projectFile.exists(monitor.newChild(1))) {
				IFileStorage storage = ((Shareable)projectFile).getFileStorage();
				long size = storage.getSize(monitor.newChild(1));
				if (size > 0 || size == -1) {
					tmpOut = TemporaryOutputStream.getTemporaryOutputStream(size == -1 ? 4096 : size);
					IFileOptions options = new FileOptions(false, (Shareable)projectFile, monitor.newChild(1));
					InputStream in = storage.getContents(options);
					byte[] buffer = new byte[4096];
					for (int numbytes = in.read(buffer); numbytes != -1; numbytes = in.read(buffer)) {
						tmpOut.write(buffer, 0, numbytes);
					}
					in.close();
					in = null;
					tmpOut.close();
					return tmpOut;
				}
			}
		} catch (IOException e) {
			// ignore
		} catch (FileSystemException e) {
			// ignore
		}
		return null;
	}
	
	/**
	 * A fresh Shareable is written so the write does not go through a stale cache. On success the
	 * copy is disposed. A null copy or a failed write queues the file for change recomputation
	 * instead.
	 */
	private void restore(IShareable projectFile, TemporaryOutputStream preservedCopy, IProgressMonitor monitor)  {
		if (preservedCopy != null) {
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			try {
				InputStream tmpIn = preservedCopy.getInputStream(progress.newChild(25));
				// create a new shareable to avoid a stale cache
				Shareable refreshedProjectFile = new Shareable(projectFile.getSandbox(), projectFile.getLocalPath(), ResourceType.FILE);
				IFileStorage contents = refreshedProjectFile.getFileStorage();
				IFileOptions options = new FileOptions(false, (Shareable)projectFile, progress.newChild(1));
				contents.setContents(options, tmpIn, backupShed, progress.newChild(25));
				tmpIn.close();
				tmpIn = null;
				preservedCopy.dispose();
			} catch (IOException e) {
				recomputeChangeForProjectFile(projectFile);
			} catch (FileSystemException e) {
				recomputeChangeForProjectFile(projectFile);
			} 
		} else {
			recomputeChangeForProjectFile(projectFile);
		}
	}
	
	/**
	 * Stores a new Shareable for the same sandbox and path; createNewProjects computes its changes
	 * after all projects are handled.
	 */
	private void recomputeChangeForProjectFile(IShareable projectFile) {
		projectFilesPossiblyUpdated.add(new Shareable(projectFile.getSandbox(), projectFile.getLocalPath(), ResourceType.FILE));
	}

	private void collectStatus(IStatus error) {
		errors.add(error);
	}

}

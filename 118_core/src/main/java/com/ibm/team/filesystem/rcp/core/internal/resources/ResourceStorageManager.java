/*
 * Supplies Eclipse-aware mutators and file storage to the file system client. Loads use a merge
 * load mutator. Updates use a logical-model mutator, created reflectively from the IDE UI bundle,
 * when the workspace connection reports conflicts and the preference is on; otherwise they use the
 * plain Eclipse workspace mutator. Resolving storage maps a shareable to an Eclipse resource, by
 * project name or workspace path when the sandbox root equals the IDE work area root and by
 * file-system location otherwise. It wraps that resource in EclipseFileStorage, or defers to the
 * superclass when no accessible resource is found.
 */
package com.ibm.team.filesystem.rcp.core.internal.resources;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileStorageWrapper;
import com.ibm.team.filesystem.client.internal.IStorageManager;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.StorageManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.operations.ILoadMutator;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class ResourceStorageManager extends StorageManager implements IStorageManager {

    /**
     * Looked up on the first successful attempt and reused for every later logical-model mutator.
     */
    private Constructor/*EclipseWorkspaceLogicalModelMutator*/ logicalModelMutatorConstructor;
    /**
     * Set after any reflective failure and never cleared, so logical-model support stays off for
     * the lifetime of this manager.
     */
    private boolean logicalModelConstructionFailed;
	
	public ResourceStorageManager() {
		super();
	}
	
	public ILoadMutator getLoadMutator(ISandbox sandbox, LoadDilemmaHandler loadProblemHandler) {
		return new EclipseWorkspaceMergeLoadMutator(sandbox, loadProblemHandler);
	}
	
	public IUpdateMutator getUpdateMutator(IConnection connection, Collection<IComponentStateSummary> componentStatesBefore, Collection<IComponentStateSummary> componentStatesAfter, FileAreaUpdateReport2 updates, Collection<IItemUpdateReport> rawUpdates, Collection<ICopyFileArea> copyFileAreasToUpdate, UpdateDilemmaHandler dilemmaHandler, IDownloadListener downloadMonitor) {
        // Stays null for connections that are not workspace connections, which rules out the
        // logical-model path.
        Collection<IItemConflictReport> conflicts = null;
        if (connection instanceof IWorkspaceConnection ) {
            IWorkspaceConnection wc = (IWorkspaceConnection)connection;
            IUpdateReport conflictReport = wc.conflictReport();
            conflicts = conflictReport.conflicts();
        }
        if (conflicts != null && !conflicts.isEmpty() && 
                isLogicalModelSupportEnabled()) {
            IUpdateMutator mutator = createLogicalModelMutator(connection, 
                    componentStatesBefore, componentStatesAfter,  
                    updates, rawUpdates, conflicts, copyFileAreasToUpdate, dilemmaHandler, 
                    downloadMonitor);
            // Null means the bundle is absent or construction failed, so the plain mutator is used
            // instead.
            if (mutator != null) {
                return mutator;
            }
        }
        return new EclipseWorkspaceMutator(connection, componentStatesBefore, componentStatesAfter, updates, rawUpdates, copyFileAreasToUpdate, dilemmaHandler, downloadMonitor);
	}
	
    private IUpdateMutator createLogicalModelMutator(IConnection connection,
            Collection<IComponentStateSummary> componentStatesBefore,
            Collection<IComponentStateSummary> componentStatesAfter,
            FileAreaUpdateReport2 updates,
            Collection<IItemUpdateReport> rawUpdates,
            Collection<IItemConflictReport> conflicts,
            Collection<ICopyFileArea> copyFileAreasToUpdate, 
            UpdateDilemmaHandler dilemmaHandler, 
            IDownloadListener downloadMonitor) {
        // The class is loaded by name through the UI bundle's class loader rather than referenced
        // directly.
        final String className = "com.ibm.team.filesystem.ide.ui.internal.logical.EclipseWorkspaceLogicalModelMutator";
        final String bundleName = "com.ibm.team.filesystem.ide.ui";
        Bundle bundle = Platform.getBundle(bundleName);
        // A missing bundle returns null without setting the failure flag, so later updates try
        // again.
        if (bundle == null) {
            return null;
        }
        try {
            if (logicalModelMutatorConstructor == null) {
                Class clazz = bundle.loadClass(className);
                // The parameter types must match the target constructor in order. Here conflicts
                // is the sixth argument, followed by the copy file areas.
                logicalModelMutatorConstructor = clazz.getConstructor(new Class[] {
                        IConnection.class, 
                        Collection.class, 
                        Collection.class, 
                        FileAreaUpdateReport2.class, 
                        Collection.class, 
                        Collection.class,
                        Collection.class,
                        UpdateDilemmaHandler.class,
                        IDownloadListener.class
                });
            }
            // Exceptions thrown by the constructor itself arrive wrapped in
            // InvocationTargetException; a class that is not an IUpdateMutator fails the cast with
            // ClassCastException.
            return (IUpdateMutator) logicalModelMutatorConstructor.newInstance(new Object[]{
                    connection,
                    componentStatesBefore,
                    componentStatesAfter,
                    updates,
                    rawUpdates,
                    conflicts,
                    copyFileAreasToUpdate,
                    dilemmaHandler,
                    downloadMonitor
            });
        } catch (ClassNotFoundException e) {
        	StatusUtil.log(this, e);
        } catch (ClassCastException e) {
        	StatusUtil.log(this, e);
		} catch (SecurityException e) {
			StatusUtil.log(this, e);
		} catch (NoSuchMethodException e) {
			StatusUtil.log(this, e);
		} catch (IllegalArgumentException e) {
			StatusUtil.log(this, e);
		} catch (InstantiationException e) {
			StatusUtil.log(this, e);
		} catch (IllegalAccessException e) {
			StatusUtil.log(this, e);
		} catch (InvocationTargetException e) {
			StatusUtil.log(this, e);
		}
        // Reached only through one of the caught failures, which have already been logged.
        logicalModelConstructionFailed = true;
        return null;
    }
    
    private boolean isLogicalModelSupportEnabled() {
        if (logicalModelConstructionFailed) {
            return false;
        }
        // The preference is read on every call, so changing it affects the next update unless a
        // failure has been recorded.
        if (FileSystemResourcesPlugin.getDefault().getPluginPreferences().getBoolean("logical_model_support")) {
            return true;
        }
        return false;
    }

    public void resolveFileStorage(FileStorageWrapper storage, ResourceType resourceTypeHint){
		ISandbox sandbox = storage.getShareable().getSandbox();
		IRelativeLocation relativePath = storage.getShareable().getLocalPath();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = null;
		// if it's a symbolic link and something exists there, use the type of what it points to
		ResourceType hint = resourceTypeHint;
		// A symbolic link takes the type of its target. A dangling link keeps the SYMBOLIC_LINK
		// hint, which matches neither the FOLDER nor the FILE branch below.
		if (hint == ResourceType.SYMBOLIC_LINK) {
			File file = new File(sandbox.getRoot().append(relativePath).toOSString());
			if (file.exists()) {
				if (file.isDirectory()) {
					hint = ResourceType.FOLDER;
				} else {
					hint = ResourceType.FILE;
				}
			}
		}
		// When the sandbox root is the IDE work area root, a sandbox-relative path is also a
		// workspace path, so a single segment names a project.
		if (PathUtils.samePath(sandbox.getRoot(), sandbox.isCaseSensitive(), SharingManager.getInstance().getIDEWorkAreaRoot(), sandbox.isCaseSensitive())) {
			if ( relativePath.segmentCount() == 1) {
				resource = root.getProject(relativePath.segment(0));
				// mapping project names to case insensitive file system
				if( resource.exists() == false && !sandbox.isCaseSensitive() ) {
					String realPath = PathUtils.getRealPath(sandbox.getRoot().append(relativePath).toOSString());
					if( realPath != null ) {
						IPath canonicalPath = new Path(realPath);
						if( canonicalPath.lastSegment() != null && !canonicalPath.lastSegment().equals(relativePath.segment(0))) {
							resource = root.getProject(canonicalPath.lastSegment());
						}
					}
				}
				IPath projectPath = resource.getLocation();
				if (projectPath != null) {
					ILocation projectLocation = new PathLocation(projectPath);
					// A project with the matching name but located elsewhere is rejected, so only
					// a project whose location equals sandbox root plus path is kept.
					if (!projectLocation.sameLocation(sandbox.getRoot().append(relativePath), sandbox.isCaseSensitive())) {
						resource = null;
					}
				}
			} else {
				IPath path = relativePath.toPath();
				// An existing member is preferred; otherwise a handle is created according to the
				// hint, and with no usable hint none is created.
				resource = root.findMember(path);
				if (resource == null) {
					if (hint == ResourceType.FOLDER) {
						resource = root.getFolder(path);
					}
					else if (hint == ResourceType.FILE) {
						resource = root.getFile(path);
					}
					
					if (resource != null){
						IPath projectPath = resource.getProject().getLocation();
						//check to make sure the potential parent project is not a linked project
						ILocation projectLocation = new PathLocation(projectPath);
						// The handle is kept only if its project exists and lies directly under
						// the sandbox root. For example, root /ws (one segment) with project /ws/p
						// (two segments) passes, while a project at /other/p falls back to a
						// location lookup.
						if (!(resource.getProject().exists() && projectLocation != null && projectPath.segmentCount() <= ((IPath)sandbox.getRoot().getAdapter(IPath.class)).segmentCount()+1 && sandbox.getRoot().isPrefixOf(projectLocation, sandbox.isCaseSensitive()))){
							//look the resource up by its location instead
							resource = findImportedResource(root, sandbox, relativePath, hint, false);
						}
					}
				}
			}
			// Resources without an accessible project are dropped, so the superclass storage is
			// used for them.
			if (resource == null || resource.getProject() == null || !resource.getProject().isAccessible()) {
				resource = null;
			}
		} else {
			//look the resource up by its location
			resource = findImportedResource(root, sandbox, relativePath, hint, false);
		}
		
		if (resource != null && resource.getProject() != null && resource.getProject().isAccessible()) {
			// Only resources with an accessible project get Eclipse-backed storage.
			storage.setUnderlyingStorage(new EclipseFileStorage(storage, resource));
		} else {
			super.resolveFileStorage(storage, resourceTypeHint);
		}
	}
	
	private IResource findImportedResource(IWorkspaceRoot root, ISandbox sandbox, IRelativeLocation sandboxRelativePath, ResourceType resourceTypeHint, boolean includeLinks) {
		// When the path exists on disk, its real type overrides the hint. A missing path with any
		// hint other than FOLDER is looked up as a file.
		ILocation location = sandbox.getRoot().append(sandboxRelativePath);
		File file = new File(location.toOSString());
		if( file.exists()) {
			if( file.isFile() == false) {
				resourceTypeHint = ResourceType.FOLDER;
			} else {
				resourceTypeHint = ResourceType.FILE;
			}
		}
		final IResource resource;
		if( resourceTypeHint == ResourceType.FOLDER ) {
			resource = getContainerForLocation(root,location,includeLinks);
		} else {
			resource = getFileForLocation(root,location,includeLinks);
		}

		return resource;
	}

	private IResource getFileForLocation(IWorkspaceRoot root, ILocation location, boolean includeLinks) {
		IPath path = (IPath)location.getAdapter(IPath.class);
		// Callers here always pass includeLinks as false, so only the primary workspace mapping
		// for the location is returned.
		IFile file = root.getFileForLocation(path);
		IResource resource;
		if (includeLinks && file == null) {
			// With links included, the first of possibly several matching files is taken.
			IFile[] resources = root.findFilesForLocation(path);
			if (resources.length > 0) {
				resource = resources[0];
			} else {
				resource = null;
			}
		}else {
			resource = file;
		}
		return resource;
	}
	
	private IResource getContainerForLocation(IWorkspaceRoot root, ILocation location, boolean includeLinks) {
		IPath path = (IPath)location.getAdapter(IPath.class);
		// Like the file lookup, a null container with includeLinks falls back to the first of all
		// containers mapped to the location.
		IContainer container = root.getContainerForLocation(path);
		if (includeLinks && container == null) {
			IContainer[] resources = root.findContainersForLocation(path);
			if (resources.length > 0) {
				return resources[0];
			}
			return null;
		}
		return container;
	}

}

package com.ibm.team.filesystem.rcp.core.internal.operations;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.client.internal.utils.FileContentDilemmaHandler;
import com.ibm.team.filesystem.client.internal.utils.FileContentInputStream;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ChangePropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.DilemmaHandler;
import com.ibm.team.filesystem.client.operations.IChangePropertiesOperation;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.CopyFileAreaPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.FallbackPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SnapshotPathResolver;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class RestoreFileOperation extends FileSystemOperation {

	public static class RestoreFileDilemmaHandler extends DilemmaHandler {
		private static RestoreFileDilemmaHandler instance;

		/**
		 * Lazy creation is not synchronized, so concurrent first calls may create separate
		 * instances.
		 */
		public static RestoreFileDilemmaHandler getDefault() {
			if (instance == null) {
				instance = new RestoreFileDilemmaHandler();
			}

			return instance;
		}

		/**
		 * The default handler ignores results; failures are still returned from load.
		 */
		public void loadCompleted(Map<LoadFileRequest, IStatus> results) {
			// no results necessary
		}

		/**
		 * Returning 0 lets a location set by the caller override the failure; otherwise the
		 * request is skipped.
		 */
		public int restoreLocationNotFound(LoadFileRequest request, IStatus status) {
			return 0;
		}

		public int multipleValidLocationsFound(LoadFileRequest request, Collection<IShareable> shareables) {
			return 0;
		}

		public BackupDilemmaHandler getBackupDilemmaHandler() {
			return BackupDilemmaHandler.getDefault();
		}

		/**
		 * Code 2 is neither overwrite nor cancel, so dirty files make the restore fail.
		 */
		public int localChangesFound(List<ILocation> localChanges) {
			return 2;
		}

		/**
		 * Code 2 marks every file whose content was deleted as failed.
		 */
		public int deletedContent(Collection<ILocation> contentDeleted) {
			return 2;
		}

		public ChangePropertiesDilemmaHandler getChangePropertiesDilemmaHandler() {
			return ChangePropertiesDilemmaHandler.getDefault();
		}

	}

	private final List<LoadFileRequest> toLoad;
	private final IPathResolver pathResolver;
	private Map<VersionablePath, VersionablePath> resolvedPaths;

	private RestoreFileDilemmaHandler problemHandler;

	/**
	 * Constructor that allows the greatest control over the context for the
	 * restore.
	 * 
	 * @param pathResolver
	 * @param dilemmaHandler
	 */
	public RestoreFileOperation(IPathResolver pathResolver, RestoreFileDilemmaHandler dilemmaHandler) {
		// A null handler means the shared default; the same choice is also stored in
		// problemHandler so both references point to one handler.
		super((dilemmaHandler == null) ? RestoreFileDilemmaHandler.getDefault() : dilemmaHandler);
		toLoad = new ArrayList<LoadFileRequest>();

		this.problemHandler = ((dilemmaHandler == null) ? RestoreFileDilemmaHandler.getDefault() : dilemmaHandler);
		this.pathResolver = pathResolver;
	}

	/**
	 * Constructor that handles the default context when trying restore a file
	 * to its associated sandbox location.
	 * 
	 * @param context
	 * @param dilemmaHandler
	 */
	public RestoreFileOperation(SnapshotId context, RestoreFileDilemmaHandler dilemmaHandler) {
		this(getPathResolver(context), dilemmaHandler);
	}

	/**
	 * @param context
	 * @return
	 */
	private static IPathResolver getPathResolver(SnapshotId context) {
		// use the items local resource context if found
		// fall back to files in the associated snapshot if necessary
		List<IPathResolver> pathResolvers = new ArrayList<IPathResolver>();
		// The copy file area resolver comes first, so the snapshot resolver is consulted only as a
		// fallback, and only when a snapshot is given.
		pathResolvers.add(CopyFileAreaPathResolver.create());
		if (context != null) {
			pathResolvers.add(SnapshotPathResolver.create(context));
		}
		return new FallbackPathResolver(pathResolvers);
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// Progress is split evenly: 50 units for path resolution and 50 for loading.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		resolvePaths(progress.newChild(50));
		Map<LoadFileRequest, IStatus> results = load(progress.newChild(50));
		problemHandler.loadCompleted(results);
	}

	private void resolvePaths(IProgressMonitor monitor) throws TeamRepositoryException {
		resolvedPaths = FilesystemUtil.resolvePaths(pathResolver, getPaths(toLoad), monitor);
	}

	private static Collection<VersionablePath> getPaths(Collection<LoadFileRequest> requestedFiles) {
		List<VersionablePath> result = new ArrayList<VersionablePath>();
		for (LoadFileRequest next : requestedFiles) {
			result.add(next.getPath());
		}
		return result;
	}

	/**
	 * Load the requested files into the file system.
	 * 
	 * @param monitor
	 * @return a map containing the requests that could not be loaded along with
	 *         the reason
	 * @throws TeamRepositoryException
	 */
	private Map<LoadFileRequest, IStatus> load(IProgressMonitor monitor) throws TeamRepositoryException,
			OperationCanceledException {
		// One unit per request; the dirty check and the location updates take further children out
		// of this same budget.
		SubMonitor progress = SubMonitor.convert(monitor, toLoad.size());
		Map<LoadFileRequest, IStatus> failures = new HashMap<LoadFileRequest, IStatus>();

		Map<LoadFileRequest, ILocation> contentDeleted = new HashMap<LoadFileRequest, ILocation>();

		// check for local changes and let the user choose what to do
		List<ILocation> localChanges = getLocalChanges(toLoad, progress.newChild(2));
		if (!localChanges.isEmpty()) {
			int direction = problemHandler.localChangesFound(localChanges);
			// Handler codes are 0 to overwrite, 1 to cancel, and anything else aborts with an
			// error. The default handler returns 2, so any local change aborts the whole restore.
			switch (direction) {
			case 0:
				// go on and overwrite the local changes
				break;
			case 1:
				throw new OperationCanceledException();
			default:
				throw new TeamRepositoryException(Messages.RestoreFileOperation_Unhandled_Local_Changes);
			}
		}

		// Each request is tried independently; a failure is collected rather than thrown so later
		// requests still load.
		for (LoadFileRequest next : toLoad) {
			IStatus result = load(next, contentDeleted, progress.newChild(1));
			if (!result.isOK()) {
				failures.put(next, result);
			}
		}

		// check to see if any of the content was deleted by a previous
		// restored file and allow the user to decide what to do
		if (!contentDeleted.isEmpty()) {
			int direction = problemHandler.deletedContent(contentDeleted.values());

			// Same codes as for local changes: 0 accepts the emptied content, 1 cancels, and
			// anything else turns each affected request into a failure.
			if (direction == 1) {
				throw new OperationCanceledException();
			} else if (direction != 0) {
				for (Map.Entry<LoadFileRequest, ILocation> entry : contentDeleted.entrySet()) {
					String fileName = entry.getValue().toString();
					IStatus status = FileSystemStatusUtil.getStatusFor(4, NLS.bind(Messages.RestoreFileOperation_5,
							fileName));

					IStatus existingStatus = failures.get(entry.getKey());
					// A request that already failed keeps its earlier status, merged with the
					// deleted-content error.
					if (existingStatus != null) {
						status = new MultiStatus(status.getPlugin(), 0, new IStatus[] { status, existingStatus },
								NLS.bind(Messages.RestoreFileOperation_6, fileName), null);
					}

					failures.put(entry.getKey(), status);
				}
			}
		}
		return failures;

	}

	/**
	 * Get the list of files the user has modified locally and might have
	 * un-shelved changes. That list is a subset of the requests and is the list
	 * of locations passed to the problem handler.
	 * 
	 * @param toLoad
	 * @return
	 */
	private List<ILocation> getLocalChanges(List<LoadFileRequest> toLoad, SubMonitor monitor)
			throws TeamRepositoryException {

		List<ILocation> localChanges = new ArrayList<ILocation>();

		ISharingManager sharingManager = FileSystemCore.getSharingManager();
		ILocalChangeManager localChangeManager = sharingManager.getLocalChangeManager();

		// determine which files might have been changed
		for (LoadFileRequest loadRequest : toLoad) {

			ILocation location = loadRequest.getLocation();

			// update the location in this case
			if (location == null) {
				updateLocation(loadRequest, monitor.newChild(1));
				location = loadRequest.getLocation();
			}

			if (location != null) {

				// file is in the sandbox so check for user modifications
				IShareable shareable = sharingManager.findShareable(location, ResourceType.FILE);

				// ignore locations outside the sandbox
				if (shareable != null) {
					if (localChangeManager.isContentDirty(shareable, monitor.newChild(1))) {
						localChanges.add(location);
					}
				}
			}
		}
		return localChanges;
	}

	/**
	 * Load the content associated with the request to its corresponding
	 * location. If no location is found, ask the user what to do.
	 * 
	 * @param request the associated request items
	 * @param monitor
	 * @return {@link Status#OK_STATUS} if content successfully loaded,
	 *         otherwise, the appropriate cause of the failure
	 */
	private IStatus load(LoadFileRequest request, Map<LoadFileRequest, ILocation> contentDeleted, SubMonitor monitor) {

		IFileItem file = request.getFile();
		if (file == null) {
			return StatusUtil.newStatus(LoadFileRequest.class, Messages.LoadFileUtil_0);
		}

		IStatus result = Status.OK_STATUS;
		try {
			if (request.getLocation() != null) {
				return load(request, request.getLocation(), contentDeleted, monitor);
			} else {
				// Only reached for requests whose location is still unresolved; 20 of the 100
				// units go to resolving it and the rest go to loading.
				monitor.setWorkRemaining(100);

				// update the location if needed
				result = updateLocation(request, monitor.newChild(20));
				// A null location means no unique target was chosen; the status explains why, and
				// nothing is written.
				if (request.getLocation() == null) {
					// failed to resolve a unique location
					// may need to prompt the user to resolve it.
					return result;
				}
				return load(request, request.getLocation(), contentDeleted, monitor);
			}
		} catch (TeamRepositoryException e) {
			result = StatusUtil.newStatus(LoadFileRequest.class, e);
			StatusUtil.log(result);
			return result;
		} catch (CoreException e) {
			result = StatusUtil.newStatus(LoadFileRequest.class, e);
			StatusUtil.log(result);
			return result;
		}
	}

	/**
	 * Resolve the path to its corresponding location. Ask the user if the path
	 * yields multiple locations and the user wants to just restore one of them.
	 * If the user does not want to load this file, then leave the location as
	 * null.
	 * 
	 * @param request
	 * @param monitor
	 * @return
	 * @throws FileSystemException
	 * @throws OperationCanceledException
	 * @throws TeamRepositoryException
	 */
	private IStatus updateLocation(LoadFileRequest request, SubMonitor monitor) throws TeamRepositoryException,
			FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// see if it was resolved
		VersionablePath path = request.getPath();
		// Uses the path resolved during execute when one exists, otherwise the path as requested.
		// This requires resolvePaths to have run first.
		if (resolvedPaths.containsKey(path)) {
			path = resolvedPaths.get(path);
		}

		IStatus result = Status.OK_STATUS;
		// An unresolved path is only a warning; the lookup below is still tried.
		if (!path.isResolved()) {
			result = StatusUtil.newStatus(LoadFileRequest.class, IStatus.WARNING, Messages.LoadFileUtil_1);
		}

		// check for multiple locations
		Collection<IShareable> shareables = CoreShareablesUtil.getShareablesFor(path, progress.newChild(10));
		shareables = filterShareables(shareables, progress.newChild(5));
		// Handler codes: 0 keeps an already set location, 1 cancels, 3 continues without a
		// location, and anything else fails. The default handler returns 0, so with no location
		// set the request reports the candidates and is skipped.
		if (shareables.size() > 1) {
			// ask the user where to restore the content
			int rc = problemHandler.multipleValidLocationsFound(request, shareables);
			switch (rc) {
			case 0:
				// With no location set, code 0 falls through like 3 and yields an info status
				// listing the candidates.
				if (request.getLocation() == null) {
					break;
				}
				// continue to use the existing location
				return result;
			case 1:
				throw new OperationCanceledException();
			case 3:
				break;

			default:
				// unexpected return
				List<IStatus> errors = getStatusForShareables(shareables, IStatus.ERROR);
				result = StatusUtil.newStatus(this, NLS.bind(Messages.RestoreFileOperation_1, path.toString()),
						errors);

				// no more to try
				return result;
			}

			List<IStatus> infos = getStatusForShareables(shareables, IStatus.INFO);
			result = StatusUtil.newStatus(this, NLS.bind(Messages.RestoreFileOperation_0, path.toString()), infos);
		} else {
			// The handler is consulted for every outcome except a single plain file.
			boolean consultHandler = true;
			if (shareables.size() == 1) {
				// given how restore is being used, we should prob.
				// determine if it exists or not
				// any restore failures should be determined by the
				// transaction so the default to fail in those cases
				IShareable shareable = shareables.iterator().next();

				// make sure its not a folder or a symbolic link
				ResourceType resourceType = shareable.getResourceType(progress.newChild(5));
				if (resourceType == ResourceType.FOLDER) {
					result = StatusUtil.newStatus(this, NLS.bind(Messages.LoadFileUtil_3, path.toString()));
				} else if (resourceType == ResourceType.SYMBOLIC_LINK) {
					result = StatusUtil.newStatus(this,
							NLS.bind(Messages.LoadFileUtil_PATH_IS_SYMBOLIC_LINK, path.toString()));
				} else {
					// success, record the location
					request.setLocation(shareable.getFullPath());
					consultHandler = false;
				}
			} else {
				result = StatusUtil.newStatus(this, NLS.bind(Messages.RestoreFileOperation_2, path.toString()));
			}

			// check with the dilemma handler to see if the restore
			// operation should hard-fail or just continue
			if (consultHandler) {
				int rc = problemHandler.restoreLocationNotFound(request, result);

				// determine what to do
				switch (rc) {
				case 0:
					// Code 0 only overrides the failure when the handler set a location itself;
					// otherwise the failure is downgraded to info and the file is skipped.
					if (request.getLocation() == null) {
						break;
					}
					// override the failure
					result = Status.OK_STATUS;
					return result;
				case 1:
					throw new OperationCanceledException();
				case 3:
					break;

				default:
					// no hope, call it quits
					return result;
				}

				// Once the handler chose to continue, the problem is downgraded to info so the
				// request is reported but does not count as an error.
				result = StatusUtil.newStatus(this, IStatus.INFO, result.getMessage());
			}
		}
		return result;
	}

	/**
	 * @param shareables
	 * @param severity 
	 * @return
	 */
	private List<IStatus> getStatusForShareables(Collection<IShareable> shareables, int severity) {
		List<IStatus> result = new ArrayList<IStatus>(shareables.size());
		for (IShareable shareable : shareables) {
			result.add(StatusUtil.newStatus(this, severity,
					NLS.bind(Messages.RestoreFileOperation_3, shareable.getFullPath().toOSString())));
		}
		return result;
	}

	/**
	 * Only show files when we have any resources that are files.
	 * 
	 * @param shareables
	 * @param monitor
	 * @return
	 * @throws FileSystemException
	 */
	private Collection<IShareable> filterShareables(Collection<IShareable> shareables, IProgressMonitor monitor)
			throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, shareables.size());

		// Folders and links are dropped only when there is a choice. If no candidate is a file,
		// the first one is kept, so updateLocation reports it as a folder or link instead of as
		// not found.
		if (shareables.size() > 1) {
			Collection<IShareable> filtered = new ArrayList<IShareable>();
			for (IShareable shareable : shareables) {
				// ignore folders and symbolic links
				if (shareable.getResourceType(progress.newChild(1)) == ResourceType.FILE) {
					filtered.add(shareable);
				}
			}

			// if nothing is available just add whatever was there
			if (filtered.isEmpty()) {
				filtered.add(shareables.iterator().next());
			}
			return filtered;
		}
		return shareables;
	}

	/**
	 * Load the file content into the given location.
	 * 
	 * @param request
	 * @param location
	 * @param monitor
	 * @return
	 * @throws FileSystemException
	 * @throws CoreException
	 * @throws TeamRepositoryException
	 */
	private IStatus load(LoadFileRequest request, ILocation location,
			Map<LoadFileRequest, ILocation> contentDeleted, IProgressMonitor monitor) throws FileSystemException, CoreException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IShareable shareable = FileSystemCore.getSharingManager()
				.findShareable(location, ResourceType.FILE);

		// Array holder so the anonymous handler below can flag deleted content; the flag is read
		// in finally blocks so the request is recorded in contentDeleted even when the write
		// throws.
		final boolean[] fileContentDeleted = new boolean[1];

		// we'd like to know if a versioned file's shared content was deleted
		// by the user
		FileContentDilemmaHandler contentDilemmaHander = new FileContentDilemmaHandler() {
			public int versionedContentDeleted(IFileItemHandle item, IFileContent content) {
				// a version file's shared content was deleted and replaced
				// with a default empty one
				fileContentDeleted[0] = true;
				return 0;
			}
		};

		// The cast assumes every shareable from the sharing manager is a Shareable; a shareable
		// with no parent falls through to the non-sandbox branch below.
		if (shareable != null && ((Shareable) shareable).getParent() != null) {
			ResourceType resourceType = shareable.getResourceType(progress.newChild(1));
			if (resourceType == ResourceType.FILE || resourceType == null) {
				try {
					// exists either way, call create to update the content
					createFile(shareable, request.getRepo(), request.getPath().getSiloedItemId().getComponentHandle(),
							request.getFile(), contentDilemmaHander, progress.newChild(75));
				} finally {
					if (fileContentDeleted[0]) {
						contentDeleted.put(request, location);
					}
				}
			} else if (resourceType == ResourceType.FOLDER) {
				return StatusUtil.newStatus(LoadFileRequest.class,
						NLS.bind(Messages.LoadFileUtil_3, location.toString()));
			} else if (resourceType == ResourceType.SYMBOLIC_LINK) {
				return StatusUtil.newStatus(this, NLS.bind(Messages.LoadFileUtil_PATH_IS_SYMBOLIC_LINK,
						location.toString()));
			} else {
				// unexpected value of type
				return StatusUtil.newStatus(this, resourceType + location.toString());
			}
		} else {
			// Location is not a file shareable with a parent, so the content is written outside
			// the sandbox model, either through an Eclipse resource or straight to the local file
			// system.
			if (location.getStorageId().equals("com.ibm.team.filesystem.hfs")) {
				IPath path = (IPath) location.getAdapter(IPath.class);
				IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(path);
				// could be attached to an eclipse resource
				if (files.length > 0 && files[0].getProject().isAccessible()) {
					IFile eclipseFile = files[0];

					// make sure the parent folder is available
					ensureExists(eclipseFile.getParent(), progress.newChild(1));

					// load the file with the content
					InputStream inputStream = null;
					try {
						// make this a buffered copy
						// no need to close as the finally block will do that
						inputStream = new BufferedInputStream(getFileInputStream(request.getRepo(), request.getFile(),
								contentDilemmaHander, progress.newChild(80)));

						if (eclipseFile.exists()) {
							eclipseFile.setContents(inputStream, false, true, progress.newChild(1));
						} else {
							eclipseFile.create(inputStream, false, progress.newChild(1));
						}
					} catch (CoreException e) {
						return StatusUtil.newStatus(this, e);
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								// ignore
							}
						}

						if (fileContentDeleted[0]) {
							contentDeleted.put(request, location);
						}
					}
				} else {

					// confirm this is a file
					ResourceType resourceType = getResourceType(location, progress.newChild(1));

					if (resourceType == ResourceType.FOLDER) {
						return StatusUtil.newStatus(LoadFileRequest.class,
								NLS.bind(Messages.LoadFileUtil_3, location.toString()));
					} else if (resourceType == ResourceType.SYMBOLIC_LINK) {
						return StatusUtil.newStatus(this, NLS.bind(Messages.LoadFileUtil_PATH_IS_SYMBOLIC_LINK,
								location.toString()));
					}

					// just write the bits out using the file system directly
					// to the file system
					File file = (File) location.getAdapter(File.class);

					// create the parent folder if missing
					File parent = file.getParentFile();
					// The result of mkdirs is not checked; if it fails, opening the
					// FileOutputStream below raises an IOException that is returned as a status.
					if (!parent.exists()) {
						parent.mkdirs();
					}

					// the streams are closed in the finally block
					InputStream inputStream = null;
					OutputStream outputStream = null;
					try {
						// load the file with the content
						inputStream = new BufferedInputStream(getFileInputStream(request.getRepo(), request.getFile(),
								contentDilemmaHander, progress.newChild(79)));

						// create the stream
						outputStream = new BufferedOutputStream(new FileOutputStream(file));

						// transfer the contents
						transferStreams(inputStream, outputStream);
					} catch (IOException e) {
						return StatusUtil.newStatus(this, e);
					}

					// make sure we close the streams
					finally {
						// Nested finally blocks make sure the output stream is closed even if
						// closing the input stream throws, and the content-deleted flag is
						// recorded last.
						try {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e) {
									// ignore
								}
							}
						} finally {
							if (outputStream != null) {
								try {
									outputStream.close();
								} catch (IOException e) {
									// ignore
								}
							}

							if (fileContentDeleted[0]) {
								contentDeleted.put(request, location);
							}
						}
					}
				}
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * @param location
	 * @return
	 * @throws FileSystemException
	 */
	private static ResourceType getResourceType(ILocation location, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);

		IPath path = (IPath) location.getAdapter(IPath.class);
		if (path == null) {
			throw new FileSystemException(NLS.bind(Messages.RestoreFileOperation_4, location.toString()));
		}

		IFileStore fileStorage = EFS.getLocalFileSystem().getStore(path);
		try {
			IFileInfo fileInfo = fileStorage.fetchInfo(EFS.NONE, monitor.newChild(100));
			// 32 is the symbolic link attribute
			if (fileInfo.getAttribute(32)) {
				return ResourceType.SYMBOLIC_LINK;
			}

			if (fileInfo.isDirectory()) {
				return ResourceType.FOLDER;
			}

			if (fileInfo.exists()) {
				return ResourceType.FILE;
			}
		} catch (CoreException e) {
			throw FileSystemStatusException.fromCoreException(
					NLS.bind(Messages.RestoreFileOperation_4, path.toString()), e);
		}
		// Null means nothing exists at the path; the caller then writes a new file there.
		return null;
	}

	/**
	 * Create a file with the associated bits
	 * 
	 * @param shareable
	 *            file destination
	 * @param repository
	 *            the associated connection
	 * @param item
	 *            the source content
	 * @param contentDilemmaHander
	 *            the handler for dealing with content deleted problems
	 * @throws TeamRepositoryException
	 * @throws CoreException
	 */
	private void createFile(IShareable shareable, ITeamRepository repository, IComponentHandle component,
			IFileItem item, FileContentDilemmaHandler contentDilemmaHander, IProgressMonitor monitor)
			throws CoreException, TeamRepositoryException, FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IFileStorage fileStorage = ((Shareable) shareable).getFileStorage();
		InputStream input = null;
		try {
			// A missing file needs its parent folders created on disk first; an existing file is
			// overwritten through storage with a backup handler.
			if (!shareable.exists(progress.newChild(1))) {
				// make sure the folder exists first
				ensureExists(shareable.getLocalPath().removeLastSegments(1), shareable.getSandbox(), progress
						.newChild(10));

				// get the input stream of the content
				input = getFileInputStream(repository, item, contentDilemmaHander, progress.newChild(54));
				CoreShareablesUtil.createFile(fileStorage, input, CoreShareablesUtil.getFileOptions(false, item),
						VersionablePath.getUnresolvedPath(item, ItemId.create(component)), progress.newChild(5));
			} else {
				// get the input stream of the content
				input = getFileInputStream(repository, item, contentDilemmaHander, progress.newChild(70));
				BackupDilemmaHandler backupDilemmaHandler = problemHandler.getBackupDilemmaHandler();

				fileStorage.setContents(CoreShareablesUtil.getFileOptions(true, item), input, new Shed(
						backupDilemmaHandler), new CancellationMonitor(progress));
			}
			// restore any metadata change

			if (item != null && shareable.getShare(progress.newChild(5)) != null) {
				try {

					// grab the handler if available
					RestoreFileDilemmaHandler restoreHandler = null;
					DilemmaHandler handler = getDilemmaHandler();
					ChangePropertiesDilemmaHandler changePropertiesDilemmaHandler = null;
					if (handler instanceof RestoreFileDilemmaHandler) {
						restoreHandler = (RestoreFileDilemmaHandler) handler;
						changePropertiesDilemmaHandler = restoreHandler.getChangePropertiesDilemmaHandler();
					}

					IChangePropertiesOperation changePropertiesOp = IOperationFactory.instance
							.getChangePropertiesOperation(changePropertiesDilemmaHandler);
					changePropertiesOp.setContentType(shareable, item.getContentType());
					changePropertiesOp.setLineDelimiter(shareable, item.getContent().getLineDelimiter());
					changePropertiesOp.setProperties(shareable, item.getUserProperties());

					// suppress a second file fetch by the properties change as we already have it
					disableVerifyInSync(changePropertiesOp);

					changePropertiesOp.run(progress.newChild(25));

				} catch (NotLoggedInException e) {
				}
			}

			// close it while we can still get to it
			input.close();
			input = null;
		} catch (IOException e) {
			throw new FileSystemException(e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Make sure the file's parent exists in the sandbox. If the parent may not
	 * be there already create it.
	 * 
	 * @param localPath
	 *            local path to the child file
	 * @param sandbox
	 *            the sandbox where all files reside
	 * @throws FileSystemException
	 *             if the parent could not be created
	 */
	private static void ensureExists(IRelativeLocation localPath, ISandbox sandbox, SubMonitor newChild)
			throws FileSystemException {

		// Resolves the folder relative to the sandbox root; an existing folder or a successful
		// mkdirs is enough.
		File file = new File(sandbox.getRoot().toOSString(), localPath.toString());
		if (!file.exists() && !file.mkdirs()) {
			throw new FileSystemException(NLS.bind(Messages.FilesystemUtil_CouldNotCreateFolder, file
					.getAbsolutePath()));
		}
	}

	private void ensureExists(IContainer parent, SubMonitor monitor) throws CoreException {
		monitor.setWorkRemaining(2);
		// Recursion walks up the tree until it reaches an existing container, which also stops at
		// projects and the root since those are not folders.
		if (!parent.exists() && parent instanceof IFolder) {
			ensureExists(parent.getParent(), monitor.newChild(1));
			((IFolder) parent).create(false, true, monitor.newChild(1));
		}
	}

	/**
	 * Get the file content as an input stream
	 * 
	 * @param server
	 * @param item
	 * @param contentDilemmaHandler
	 * @return
	 * @throws TeamRepositoryException
	 */
	@SuppressWarnings("restriction")
	private InputStream getFileInputStream(ITeamRepository server, IFileItem item,
			FileContentDilemmaHandler contentDilemmaHandler, IProgressMonitor mon) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(mon, 100);

		// A request without a file item restores an empty file.
		if (item == null) {
			return new ByteArrayInputStream(new byte[0]);
		}

		return new FileContentInputStream(server, item, item.getContent(), contentDilemmaHandler, progress);
	}

	/**
	 * Transfers the bytes from input stream to the output stream.
	 * 
	 * @param inputStream
	 *            the source
	 * @param outputStream
	 *            the destination
	 * @throws IOException
	 */
	private void transferStreams(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] buffer = new byte[1024];
		int count;
		while ((count = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, count);
		}
	}

	/**
	 * Add the path to be restored to the restore operation. The path will be
	 * resolved in a context specific to the operation.
	 * 
	 * @param path
	 * @param file
	 * @param repo
	 * @return item to restore
	 */
	public LoadFileRequest requestRestore(VersionablePath path, IFileItem file, ITeamRepository repo) {
		LoadFileRequest request = LoadFileRequest.create(path, file, repo);
		return add(request);
	}

	/**
	 * @param fileItem
	 * @param component
	 * @param repository
	 * @return item to restore
	 */
	public LoadFileRequest requestRestore(IFileItem fileItem, ItemId<IComponent> component,
			ITeamRepository repository) {
		LoadFileRequest request = LoadFileRequest.create(fileItem, component, repository);
		return add(request);
	}

	/**
	 * Add the path to be restored to the restore operation. The path will be
	 * treated as fully resolved and can not be affected by the path resolver.
	 * 
	 * @param location
	 * @param file
	 * @param repo
	 * @return
	 */
	public LoadFileRequest requestRestore(ILocation location, IFileItem file, ITeamRepository repo) {
		return add(LoadFileRequest.create(location, file, repo));
	}

	/**
	 * Record the new request
	 * 
	 * @param request to restore
	 * @return item to restore
	 */
	private LoadFileRequest add(LoadFileRequest request) {
		toLoad.add(request);
		return request;
	}

}

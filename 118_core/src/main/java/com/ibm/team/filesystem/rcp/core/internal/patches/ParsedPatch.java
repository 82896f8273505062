/*
 * Holds a parsed patch as a map from each file's versionable path to its per-file patch, plus a
 * change description carrying the comment and work items. Patches are built from patch text, from
 * a configuration change, or from repository change sets, and the last two resolve item ids to
 * paths through a fallback resolver. A patch can be turned into new patches: downloadStates swaps
 * text hunks for state-change operations built from repository content, and mergeHunks merges
 * hunks. apply and resolveWithProposed run every operation against local resources and report a
 * status per operation. When autosave is on, they also check in the touched shareables and link
 * the new change sets to the description's work items.
 */
package com.ibm.team.filesystem.rcp.core.internal.patches;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.filesystem.client.internal.FileContentInputStreamProvider;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.TempHelper;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.impl.WorkspaceContext;
import com.ibm.team.filesystem.client.internal.snapshot.NamespaceSetId;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICheckinOperation;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.changemodel.ChangeDescription;
import com.ibm.team.filesystem.common.changemodel.ConfigurationChange;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.CopyFileAreaPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.FallbackPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SnapshotPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.operations.FilesystemUtil;
import com.ibm.team.filesystem.rcp.core.patches.PatchOp;
import com.ibm.team.internal.repository.rcp.streams.EmptyInputStreamProvider;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.DisposableInputStreamProvider;
import com.ibm.team.repository.common.utils.IInputStreamProvider;
import com.ibm.team.repository.common.utils.TemporaryOutputStream;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.core.utils.StreamReference;
import com.ibm.team.scm.client.internal.ClientProviderFactory;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.client.internal.StateLocator;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemProviderUtil;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.SiloedItemId;
import com.ibm.team.scm.common.internal.util.StateId;
import com.ibm.team.scm.common.links.GenericLinkCreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class ParsedPatch {
	/**
	 * The markers are built with new String, so each is a separate object that only matches itself
	 * by identity, even against an equal string literal.
	 */
	public static final Object PATCH_TYPE_JAZZ = new String("jazz"); //$NON-NLS-1$
	public static final Object PATCH_TYPE_NORMAL = new String("normal"); //$NON-NLS-1$
	public static final Object PATCH_TYPE_ECLIPSE = new String("eclipse"); //$NON-NLS-1$
	
	/**
	 * Keyed by versionable path, so a path has at most one file patch. Iteration follows hash
	 * order, not the order of the patch text.
	 */
	private Map<VersionablePath, ParsedFilePatch> filePatches;  
	private ChangeDescription description;
	/**
	 * Starts as PATCH_TYPE_NORMAL. It only changes through setPatchType, and every ParsedPatch
	 * derived from this one starts over at NORMAL.
	 */
	private Object patchType;
	
	/**
	 * When two file patches share a versionable path, the later one replaces the earlier. For
	 * example, patches for paths A, B, A leave two entries, and the second A wins.
	 */
	private ParsedPatch(ChangeDescription description, Collection<ParsedFilePatch> patches) {
		patchType = PATCH_TYPE_NORMAL;
		filePatches = NewCollection.hashMap();
		this.description = description;
		for (ParsedFilePatch next : patches) {
			filePatches.put(next.getVersionablePath(), next);
		}
	}
	
	public static ParsedPatch create(ChangeDescription description, Collection<ParsedFilePatch> patches) {
		return new ParsedPatch(description, patches);
	}
	
	public static ParsedPatch create() {
		// An empty patch with a fresh, blank description. File patches are added later through
		// createPatchFor.
		return new ParsedPatch(new ChangeDescription(), Collections.<ParsedFilePatch>emptySet());
	}
	
	public Object getPatchType() {
		return patchType;
	}
	
	public ChangeDescription getDescription() {
		return this.description;
	}
	
	/**
	 * Get the ParsedFilePatches in this ParsedPatch.  The ParsedFilePatches may not be
	 * in the same order as they were in the original patch text file. 
	 * @return
	 */
	public Set<ParsedFilePatch> getFilePatchSet() {
		// The set is a new one, so adding or removing entries does not change this patch. The
		// ParsedFilePatch objects in it are the same instances the map holds.
		HashSet<ParsedFilePatch> filePatches = new HashSet<ParsedFilePatch>();
		filePatches.addAll(this.filePatches.values());
		return filePatches;
	}
	
	/**
	 * Return the ParsedFilePatch for a given file, creating and adding a new
	 * one to this ParsedPatch if none exists yet.
	 * @return
	 */
	public ParsedFilePatch createPatchFor(VersionablePath thePath) {
		// Asking twice for the same path returns the same instance, so hunks for one file gathered
		// across calls end up in a single file patch.
		ParsedFilePatch result = filePatches.get(thePath);
		if (result == null) {
			result = new ParsedFilePatch(thePath);
			filePatches.put(thePath, result);
		}
		return result;
	}
	
	public void setPatchType(Object type) {
		patchType = type;
	}
	
	/**
	 * Set the change set comment and work item links for the patch. 
	 * @param description
	 */
	public void setDescription(ChangeDescription description) {
		this.description = description;
	}

	/**
	 * The root and monitor are not used. The result is the map's key set itself, which by the Map
	 * contract is backed by the map, so it reflects later additions and dispose().
	 */
	public Set<VersionablePath> getAffectedVersionablePaths(IPath root, IProgressMonitor monitor) {
		return filePatches.keySet();
	}
	
	public static Map<VersionablePath, IShareable> getAffectedShareables(Set<VersionablePath> paths, IProgressMonitor monitor) throws FileSystemException {
		// 90 of the 100 units go to the loop, one unit per path. The last 10 are never claimed, so
		// the monitor simply finishes when the method returns.
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		Map<VersionablePath, IShareable> shareable = new HashMap<VersionablePath, IShareable>();
		SubMonitor loopProgress = progress.newChild(90).setWorkRemaining(paths.size());
		for (VersionablePath next : paths) {
			IShareable nextShareable;
			try { 
				nextShareable = CoreShareablesUtil.getShareableFor(next, loopProgress.newChild(1));
			} catch (TeamRepositoryException e) {
				StatusUtil.log(ParsedPatch.class, e);
				nextShareable = null;
			}
			// Paths with no shareable are left out of the map entirely. The result can therefore
			// have fewer entries than the input, and callers should use containsKey rather than
			// expect null values.
			if (nextShareable != null) {
				shareable.put(next, nextShareable);
			}
		}
		return shareable;
	}
	
	/**
	 * Create a ParsedPatch from the patch text.
	 * @param patchData
	 * @param encoding
	 * @param segmentsToRemove
	 * @param prefixToAdd
	 * @param monitor
	 * @return
	 * @throws FileSystemException
	 */
	public static ParsedPatch parse(
			IInputStreamProvider patchData,
			String encoding, 
			int segmentsToRemove, 
			IPath prefixToAdd, 
			IProgressMonitor monitor) throws FileSystemException {
		// Parsing is delegated entirely. segmentsToRemove and prefixToAdd adjust the file paths
		// read from the patch before they become versionable paths.
		return PatchParser.parse(patchData, encoding, segmentsToRemove, prefixToAdd, monitor);
	}
	
	public boolean isEmpty() {
		return filePatches.isEmpty();
	}
	
	/**
	 * Disposes each file patch and then empties the map, so afterwards isEmpty() is true and the
	 * patch should not be applied.
	 */
	public void dispose() {
		for (ParsedFilePatch next : filePatches.values()) {
			next.dispose();
		}
		filePatches.clear();
	}

	/**
	 * Always returns a new ParsedPatch.
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException
	 * @throws IOException
	 * @throws FileSystemException
	 */
	public ParsedPatch downloadStates(IProgressMonitor monitor) throws TeamRepositoryException, IOException, FileSystemException {
		// Budget is 30 units to collect states, 30 to fetch them in one batch, and 40 shared
		// evenly across the file patches.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		List<ParsedFilePatch> resultingFilePatches = new ArrayList<ParsedFilePatch>();
		// All needed states are fetched in a single batch up front, so the loop below only does
		// map lookups and never fetches per file.
		Set<StateLocator<IVersionable>> toFetch = getTouchedStates(progress.newChild(30));
		Map<StateLocator<IVersionable>, IVersionable> fetchedItems = RepoFetcher.fetchItems(toFetch, progress.newChild(30));
		
		SubMonitor loopProgress = progress.newChild(40).setWorkRemaining(filePatches.size());
		for (ParsedFilePatch next : filePatches.values()) {
			ParsedFilePatch nextResult = null;
			SubMonitor iterationProgress = loopProgress.newChild(1).setWorkRemaining(100);
			VersionablePath path = next.getVersionablePath();
			// Only file patches with text hunks are converted. Others, and any that fail one of
			// the checks below, fall through to a plain copy.
			if (next.containsHunks()) {
				MovableResource resource = MovableResource.create(path, iterationProgress.newChild(95));
				// Both states must be known and the file must still exist afterwards. A deleted
				// after-state has no content to compare.
				if (!next.getBeforeState().equals(ParsedFilePatch.UNKNOWN_STATE) && 
						!next.getAfterState().equals(ParsedFilePatch.UNKNOWN_STATE) &&
						!next.getAfterState().isDeleted()) {
					ITeamRepository repo = null;
					try {
						repo = resource.getRepository(iterationProgress.newChild(5));
					} catch (FileSystemException e) {
						throw TempHelper.throwEx(e);
					}
					if (repo != null) {
						// The lookups only hit when this repository equals the one
						// getTouchedStates used for the same path. Otherwise the items are null,
						// the instanceof test fails and the patch is copied.
						StateLocator<IVersionable> beforeState = StateLocator.create(repo, next.getBeforeState());
						StateLocator<IVersionable> afterState = StateLocator.create(repo, next.getAfterState());
						IVersionable beforeItem = fetchedItems.get(beforeState);
						IVersionable afterItem = fetchedItems.get(afterState);
						// Both states must be file items. A folder, symbolic link or missing fetch
						// result leaves the patch unchanged.
						if (beforeItem instanceof IFileItem && afterItem instanceof IFileItem) {
							IFileItem f1 = (IFileItem)beforeItem;
							IFileItem f2 = (IFileItem)afterItem;
							DisposableInputStreamProvider tempBefore;
							// The dilemma handler records whether the repository reports the
							// content as deleted. That is the only case where a failed read is
							// tolerated.
							PatchFileContentDilemmaHandler dilemmaHandler = new PatchFileContentDilemmaHandler();
							try {
								tempBefore = TemporaryOutputStream.createLocalBuffer(new FileContentInputStreamProvider(repo, f1, f1.getContent(), dilemmaHandler), null);
							} catch (IOException e) {
								// If the before-content is gone on the server, the before-state
								// becomes unknown and an empty stream stands in. Any other I/O
								// failure is rethrown and aborts the whole download.
								if (dilemmaHandler.isRemoteContentDeleted()) {
									next.setBeforeState(ParsedFilePatch.UNKNOWN_STATE);
									tempBefore =  EmptyInputStreamProvider.getDefault();
									
									// A fresh handler is used so that the deletion flag set while
									// reading the before-content cannot make a failure on the
									// after-content look like a deletion.
									dilemmaHandler = new PatchFileContentDilemmaHandler();
								} else {
									throw e;
								}
							}
							
							DisposableInputStreamProvider tempAfter;
							try {
								tempAfter = TemporaryOutputStream.createLocalBuffer(new FileContentInputStreamProvider(repo, f2, f2.getContent(), dilemmaHandler), null);
							} catch (IOException e) {
								// Same handling for the after-content. An unknown after-state then
								// stops the operation from being built below.
								if (dilemmaHandler.isRemoteContentDeleted()) {
									next.setAfterState(ParsedFilePatch.UNKNOWN_STATE);
									tempAfter =  EmptyInputStreamProvider.getDefault();
								} else {
									throw e;
								}
							}
							// Checked again because either read above may have marked a state
							// unknown. In that case the file patch keeps its hunks and is copied
							// unchanged.
							if (!next.getBeforeState().equals(ParsedFilePatch.UNKNOWN_STATE) && !next.getAfterState().equals(ParsedFilePatch.UNKNOWN_STATE)) {
								StreamReference beforeStream = StreamReference.create(tempBefore);
								StreamReference afterStream = StreamReference.create(tempAfter);
								try {
									// The new operation takes each side's encoding and line
									// delimiter from its own file content, so a change in encoding
									// or line endings between states is kept.
									ApplyFileStateChangeOp patchOp = new ApplyFileStateChangeOp(
											beforeState.getStateId(),
											afterState.getStateId(),
											beforeStream, 
											f1.getContent().getCharacterEncoding(),
											f1.getContent().getLineDelimiter(),
											afterStream,
											f2.getContent().getCharacterEncoding(),
											f2.getContent().getLineDelimiter(),
											path);
									
									// User property differences between the two file states travel
									// with the content change.
									patchOp.setDelta(PropertyDelta.createDelta(f1.getUserProperties(), f2.getUserProperties()));

									// withAlternateMods yields a new file patch whose
									// modifications come from this operation instead of the text
									// hunks.
									nextResult = next.withAlternateMods(patchOp);
								} finally {
									// The local references are released in finally whether or not
									// building the operation succeeded.
									beforeStream.dispose();
									afterStream.dispose();
								}
							}
						}
					}
				}
			}
			if (nextResult == null) {
				nextResult = next.copy();
			}
			resultingFilePatches.add(nextResult);
		}
		// The new patch shares this patch's description object. The source patch is left intact,
		// and the caller must dispose both.
		return new ParsedPatch(description, resultingFilePatches);
	}

	/**
	 * Mirrors the filter in downloadStates so that exactly the states that loop will look up are
	 * collected. Two file patches with the same states add one locator, because the result is a
	 * set.
	 */
	private Set<StateLocator<IVersionable>> getTouchedStates(SubMonitor loopProgress) throws TeamRepositoryException, FileSystemException {
		loopProgress.setWorkRemaining(filePatches.size());
		Set<StateLocator<IVersionable>> toFetch = new HashSet<StateLocator<IVersionable>>();
		for (ParsedFilePatch next : filePatches.values()) {
			SubMonitor iterationProgress = loopProgress.newChild(1).setWorkRemaining(100);
			VersionablePath path = next.getVersionablePath();
			if (!next.containsHunks()) {
				continue;
			}
			// 95 of each iteration's 100 units go to locating the resource, and 5 to finding its
			// contributor place.
			MovableResource resource = MovableResource.create(path, iterationProgress.newChild(95));
			if (!next.getBeforeState().equals(ParsedFilePatch.UNKNOWN_STATE) && 
					!next.getAfterState().equals(ParsedFilePatch.UNKNOWN_STATE) &&
					!next.getAfterState().isDeleted()) {
				ItemNamespace namespace;
				try {
					namespace = resource.getContributorPlace(iterationProgress.newChild(5));
				} catch (FileSystemException e) {
					throw TempHelper.throwEx(e);
				}
				// A file with no contributor place contributes nothing, so downloadStates will
				// later find no fetched items for it.
				if (namespace != null) {
					ITeamRepository repo = namespace.getRepository();
					toFetch.add(StateLocator.create(repo, next.getBeforeState()));
					toFetch.add(StateLocator.create(repo, next.getAfterState()));
				}
			}
		}
		return toFetch;
	}
	
	/**
	 * Returns a new ParsedPatch with the hunks of each file patch merged.
	 * @param monitor
	 * @return
	 */
	public ParsedPatch mergeHunks(IProgressMonitor monitor) {
		// Only 30 of the 100 units are handed out, one share per file patch. Merging itself is
		// left entirely to each file patch.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		List<ParsedFilePatch> resultingFilePatches = new ArrayList<ParsedFilePatch>();
		SubMonitor loopProgress = progress.newChild(30).setWorkRemaining(filePatches.size());
		
		for (ParsedFilePatch next : filePatches.values()) {
			SubMonitor iterationProgress = loopProgress.newChild(1).setWorkRemaining(100);
			ParsedFilePatch nextResult = next.mergeHunks(iterationProgress);
			resultingFilePatches.add(nextResult);
		}
		// Like downloadStates, this builds a new patch that shares the description and leaves this
		// one untouched.
		return new ParsedPatch(description, resultingFilePatches);
	}
	
	public ParsedPatch resolveHunks(IProgressMonitor monitor) throws TeamRepositoryException,
			IOException, FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// Hunks are turned into state operations first (90 units) and then merged (10 units). The
		// intermediate patch is disposed in finally, even if merging throws, so only the merged
		// result survives and the caller owns it.
		ParsedPatch withDownloadedStates = downloadStates(progress.newChild(90));
		try {
			return withDownloadedStates.mergeHunks(progress.newChild(10));
		} finally {
			withDownloadedStates.dispose();
		}
	}
	
	/**
	 * Budget: 10 units to map files to resources and operations, 70 to apply, 10 to collect
	 * shareables and 10 to commit.
	 */
	public PatchResult apply(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		Set<TargettedPatchOp> patchOps = NewCollection.hashSet();
		// Maps each target resource back to the path the patch named, so results are reported
		// against the original path even if the resource was found elsewhere. Resources that are
		// equal keep only the last path put.
		Map<MovableResource, VersionablePath> mapToOriginalPaths = new HashMap<MovableResource, VersionablePath>();

		SubMonitor resolvePathsProgress = progress.newChild(10).setWorkRemaining(filePatches.size());
		for (ParsedFilePatch nextFile : filePatches.values()) {
			SubMonitor iterationProgress = resolvePathsProgress.newChild(1).setWorkRemaining(100);
			MovableResource moveResource = MovableResource.create(nextFile.getVersionablePath(), iterationProgress.newChild(50));
			mapToOriginalPaths.put(moveResource, nextFile.getVersionablePath());
			List<PatchOp> allOps = nextFile.getAllOps(iterationProgress.newChild(50));
			for (PatchOp nextOp : allOps) {
				// Every operation of every file becomes its own target pair. They are applied
				// together as one set, so order between files is decided by applyPatchOps.
				TargettedPatchOp patchOp = new TargettedPatchOp(moveResource, nextOp);
				patchOps.add(patchOp);
			}
		}

		// Operations that succeed are absent from the returned map. Only failed operations carry a
		// status.
		Map<TargettedPatchOp, IStatus> failures = TargettedPatchOp.applyPatchOps(patchOps, progress.newChild(70));
		
		List<IShareable> shareableList = new ArrayList<IShareable>();
		SubMonitor iterProgress = progress.newChild(10).setWorkRemaining(patchOps.size());
		for (TargettedPatchOp patchOp : patchOps) {
			MovableResource moveResource = patchOp.getPath();
			IStatus status = failures.get(patchOp);
			// Only operations that did not fail contribute a shareable for commit. A file with
			// several successful operations adds its shareable once per operation.
			if (status == null) {
				IShareable shareable = moveResource.getShareable(iterProgress.newChild(1));
				if (shareable != null) {
					shareableList.add(shareable);
				}
			}
		}

		boolean isAutosaveOn = FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager().getAutoSave();
		// With autosave off, the applied changes stay local and nothing is checked in.
		if (isAutosaveOn) {
			commitChanges(shareableList, progress.newChild(10));
		}
		
		PatchResult result = new PatchResult();
		for (TargettedPatchOp next : patchOps) {
			IStatus resultStatus = failures.get(next);
			if (resultStatus == null) {
				// An operation without an entry in the failure map counts as applied.
				resultStatus = Status.OK_STATUS;
			} 
			VersionablePath path = (VersionablePath) mapToOriginalPaths.get(next.getPath());
		
			// A copy of each operation goes into the result, so the result does not depend on the
			// operations held by this patch.
			result.addResult(path, next.getPatchOp().copy(), resultStatus);
			
		}

		return result;
	}
	
	/**
	 * Works like apply, but only for state-change operations whose content has no line delimiter.
	 * Each one is wrapped so that the proposed state is taken as the resolution.
	 */
	public PatchResult resolveWithProposed(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		Set<TargettedPatchOp> patchOps = NewCollection.hashSet();
		Map<MovableResource, VersionablePath> mapToOriginalPaths = new HashMap<MovableResource, VersionablePath>();

		SubMonitor resolvePathsProgress = progress.newChild(10).setWorkRemaining(filePatches.size());
		for (ParsedFilePatch nextFile : filePatches.values()) {
			SubMonitor iterationProgress = resolvePathsProgress.newChild(1).setWorkRemaining(100);
			MovableResource moveResource = MovableResource.create(nextFile.getVersionablePath(), iterationProgress.newChild(50));
			mapToOriginalPaths.put(moveResource, nextFile.getVersionablePath());
			List<PatchOp> allOps = nextFile.getAllOps(iterationProgress.newChild(50));
			for (PatchOp nextOp : allOps) {
				// The progress argument is a child of the top-level monitor rather than of the
				// per-file monitor. Each tested operation therefore claims one unit from the
				// top-level budget.
				if (canResolveWithProposed(nextOp, progress.newChild(1))) {
					TargettedPatchOp patchOp = new TargettedPatchOp(moveResource, new ResolveWithProposedOp((AbstractStateChangeOp)nextOp));
					patchOps.add(patchOp);
				}
			}
		}

		// When nothing qualifies, an empty result is returned before anything is applied or
		// committed.
		if (patchOps.isEmpty()) {
			return new PatchResult();
		}
		Map<TargettedPatchOp, IStatus> failures = TargettedPatchOp.applyPatchOps(patchOps, progress.newChild(70));
		
		List<IShareable> shareableList = new ArrayList<IShareable>();
		SubMonitor iterProgress = progress.newChild(10).setWorkRemaining(patchOps.size());
		for (TargettedPatchOp patchOp : patchOps) {
			MovableResource moveResource = patchOp.getPath();
			IStatus status = failures.get(patchOp);
			if (status == null) {
				IShareable shareable = moveResource.getShareable(iterProgress.newChild(1));
				if (shareable != null) {
					shareableList.add(shareable);
				}
			}
		}

		boolean isAutosaveOn = FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager().getAutoSave();
		if (isAutosaveOn) {
			commitChanges(shareableList, progress.newChild(10));
		}
		
		PatchResult result = new PatchResult();
		for (TargettedPatchOp next : patchOps) {
			IStatus resultStatus = failures.get(next);
			if (resultStatus == null) {
				resultStatus = Status.OK_STATUS;
			} 
			VersionablePath path = (VersionablePath)mapToOriginalPaths.get(next.getPath());
			PatchOp patchOp = next.getPatchOp();
			// The wrapper is unwrapped so that the result reports the underlying file operation,
			// the same kind of object apply reports.
			if (patchOp instanceof ResolveWithProposedOp) {
				patchOp = ((ResolveWithProposedOp)patchOp).getFileOp();
			}
			
			result.addResult(path, patchOp.copy(), resultStatus);
			
		}

		return result;
	}
	
	/**
	 * Only state-change operations qualify. Any other operation kind returns false without looking
	 * at content.
	 */
	private boolean canResolveWithProposed(PatchOp nextOp, SubMonitor subMonitor) throws TeamRepositoryException {
		if (nextOp instanceof AbstractStateChangeOp) {
			AbstractStateChangeOp op = (AbstractStateChangeOp)nextOp;
			FileLineDelimiter ld;
			// A pure deletion has no after-content, so its delimiter is read from the
			// before-state. Creations and modifications use the after-state.
			if (!op.isCreate() && op.isDelete()) {
				ld = op.getBeforeLineDelimiter(subMonitor.newChild(1));
			} else {
				ld = op.getAfterLineDelimiter(subMonitor.newChild(1));
			}
			// Only content with no line delimiter qualifies. Content with any real delimiter, such
			// as LF or CRLF, is left to the normal apply path.
			if (ld == FileLineDelimiter.LINE_DELIMITER_NONE) {
				return true;
			}
		}
		return false;
	}



	/**
	 * The first 5 units group the shareables by namespace. The remaining budget is then reset to
	 * one unit per namespace.
	 */
	private void commitChanges(List<IShareable> shareableList, SubMonitor progress) throws TeamRepositoryException, FileSystemException {
		progress.setWorkRemaining(100);
		Map<ItemNamespace, List<IShareable>> toCommit = NewCollection.hashMap();
		SubMonitor subProgress = progress.newChild(5).setWorkRemaining(shareableList.size());
		for (IShareable shareable : shareableList) {
			ItemNamespace  contributorPlace = CoreShareablesUtil.getContributorPlace(shareable, subProgress.newChild(1));
			// Shareables without a contributor place are dropped and never checked in.
			if (contributorPlace != null) {
				CollectionUtil.addToMapOfLists(toCommit, contributorPlace, shareable);
			}
		}
		progress.setWorkRemaining(toCommit.size());
		
		// Every check-in uses the same comment, and every committed change set is linked to all of
		// the description's work items.
		String comment = getDescription().getComment();
		Collection<ItemId<IAuditable>> workItems = getDescription().getWorkItems();
		
		for (ItemNamespace next : toCommit.keySet()) {
			// Namespaces whose repository is not logged in are skipped silently, so their local
			// changes stay uncommitted.
			if (next.getRepository().loggedIn()) {
				SubMonitor iterationProgress = progress.newChild(1).setWorkRemaining(100);
				List<IShareable> shareables = toCommit.get(next);
				IItemContext context = next.getContext(iterationProgress.newChild(10));
				// Only workspace namespaces are checked in. Other contexts are skipped.
				if (context instanceof WorkspaceContext){
					ICheckinOperation op = IOperationFactory.instance.getCheckinOperation(
							CommitDilemmaHandler.getDefault(), IRepositoryResolver.EXISTING_SHARED);
					op.requestCheckin(shareables.toArray(new IShareable[shareables.size()]), null, comment, iterationProgress.newChild(10));
					op.run(iterationProgress.newChild(60));
					GenericLinkCreator links = new GenericLinkCreator();
					// One unit per link. For example, 2 committed change sets and 3 work items
					// give 6 units, one createLinks call each.
					SubMonitor linkProgress = iterationProgress.newChild(20).setWorkRemaining(workItems.size() * op.getCommittedChangeSets().size());
					for (IChangeSetHandle csh : op.getCommittedChangeSets()) {
						for (ItemId<IAuditable> nextWorkItem : workItems) {
							links.createLinks(csh.getItemType(), csh, nextWorkItem.getItemType(), nextWorkItem.toHandle(), linkProgress.newChild(1));
						}
					}
				}
			}
		}
	}

	/**
	 * Wraps each path's list of operations in a file patch and then disposes that list's
	 * operations. The caller must not use the map's operations after this call.
	 */
	static Collection<ParsedFilePatch> convertMapToFilePatches(Map<VersionablePath, List<PatchOp>> patchOps) {
		List<ParsedFilePatch> result = new ArrayList<ParsedFilePatch>();
		for (Map.Entry<VersionablePath, List<PatchOp>> next : patchOps.entrySet()) {
			result.add(new ParsedFilePatch(next.getKey(), next.getValue()));
			PatchOp.disposeOps(next.getValue());
		}
		return result;
	}

	private static SiloedItemId getParent(FileChange change, boolean beforeState) {	
		// The parent folder id of the non-deleted side's path, placed in the change's component.
		return SiloedItemId.create(change.getNonDeleted(beforeState).getPath().getParent(), change.getSiloedItemId().getComponent());
	}
	
	private static VersionablePath getUnresolvedPath(FileChange change, boolean beforeState) {	
		FileState state = change.getNonDeleted(beforeState);
		// A one-segment path with both flags false. The same call is used to build the keys to
		// resolve and to look up the results, so the two must produce equal values.
		return VersionablePath.create(Collections.singletonList(state.getPath()), change.getSiloedItemId(), false, false);
	}
	
	
	public static ParsedPatch createFromConfigurationChange(ChangeDescription description, ConfigurationChange change, IPathResolver optionalBackupPathResolver, IProgressMonitor monitor) throws TeamRepositoryException, IOException {
		// The convenience form always reads file contents.
		return createFromConfigurationChange(description, change, optionalBackupPathResolver, true, monitor);
	}
	
	/**
	 * Create a patch from a configuration change.
	 * @param description
	 * @param change
	 * @param optionalBackupPathResolver
	 * @param getContent - if false, file content is not read 
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException
	 * @throws IOException
	 */
	public static ParsedPatch createFromConfigurationChange(ChangeDescription description, ConfigurationChange change, IPathResolver optionalBackupPathResolver, boolean getContent, IProgressMonitor monitor) throws TeamRepositoryException, IOException {
		Collection<ParsedFilePatch> filePatches = null;
		// A null change gives a patch with the given description and no file patches.
		if (change != null) {
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			IPathResolver pathResolver = getPathResolver(optionalBackupPathResolver);
			Collection<VersionablePath> toResolve = new HashSet<VersionablePath>();
			// Both sides of every change are resolved in a single batch before the loop, which
			// then only looks up the resolved paths.
			for (FileChange nextChange : change.getChanges()) {
				toResolve.add(getUnresolvedPath(nextChange, true));
				toResolve.add(getUnresolvedPath(nextChange, false));
			}
			Map<VersionablePath, List<PatchOp>> patchOps = new HashMap<VersionablePath, List<PatchOp>>();
			Map<VersionablePath, VersionablePath> resolvedPaths = FilesystemUtil.resolvePaths(pathResolver, toResolve, progress.newChild(20));
			
			SubMonitor loopProgress = progress.newChild(80).setWorkRemaining(change.getChanges().size());
			
			for (FileChange nextChange : change.getChanges()) {
				SubMonitor iterationProgress = loopProgress.newChild(1).setWorkRemaining(100);
				FileState before = nextChange.getInitial();
				FileState after = nextChange.getFinal();
				
				ItemId itemId = nextChange.getItemId();
				StateId beforeState = new StateId(itemId, nextChange.getInitial().getStateId().getStateUUID());
				StateId afterState = new StateId(itemId, nextChange.getFinal().getStateId().getStateUUID());
				
				VersionablePath beforePath = resolvedPaths.get(getUnresolvedPath(nextChange, true));
				VersionablePath afterPath = resolvedPaths.get(getUnresolvedPath(nextChange, false));

				// Differences in properties between the initial and final states are computed once
				// and attached to whichever operation the item type produces.
				PropertyDelta delta = PropertyDelta.createDelta(before.getProperties(), after.getProperties());
				
				if (nextChange.getSiloedItemId().getItemType().equals(IFolder.ITEM_TYPE)) {
					// A folder can get a delete operation keyed by its old path and a create
					// operation keyed by its new path. Property changes are only recorded when the
					// folder still exists afterwards.
					if (after.getStateId().isDeleted()) {
						PatchOp contentOp = new DeleteFolderOp();
						CollectionUtil.addToMapOfLists(patchOps, beforePath, contentOp);
					}
					if (before.getStateId().isDeleted()) {
						PatchOp contentOp = new CreateFolderOp(afterPath);
						CollectionUtil.addToMapOfLists(patchOps, afterPath, contentOp);
					}
					if (!after.getStateId().isDeleted() && !delta.isEmpty()) {
						ApplyPropertyChangeOp op = new ApplyPropertyChangeOp(beforeState, afterState, afterPath);
						op.setDelta(delta);
						CollectionUtil.addToMapOfLists(patchOps, beforePath, op);
					}
				} else if (nextChange.getSiloedItemId().getItemType().equals(IFileItem.ITEM_TYPE)) {
					
					// With getContent false, the streams stay null and no contents are read, so
					// the operation carries states and properties but no content. Each read takes
					// half of the iteration's units.
					StreamReference beforeStream = getContent ? copyStream(before.getContents(), iterationProgress.newChild(50)) : null;
					StreamReference afterStream = getContent ? copyStream(after.getContents(), iterationProgress.newChild(50)) : null;
					if (itemId.isNull()) {
						itemId = new ItemId(itemId.getItemType(), UUID.generate());
					}
					boolean same = isKnownToBeSameContent(before, after);
					// An operation is added only when the content may differ or properties
					// changed. For example, identical content with equal properties yields no file
					// operation at all.
					if (!same || !delta.isEmpty()) {
						ApplyFileStateChangeOp contentOp = new ApplyFileStateChangeOp(
								beforeState,afterState,
								beforeStream, 
								before.getCharacterEncoding(), before.getLineDelimiter(), 
								afterStream,
								after.getCharacterEncoding(), after.getLineDelimiter(), 
								afterPath, !same);
						contentOp.setDelta(delta);
						CollectionUtil.addToMapOfLists(patchOps, beforePath, contentOp);
					}
				} else if (nextChange.getSiloedItemId().getItemType().equals(ISymbolicLink.ITEM_TYPE)) {
					// A deleted link gets a delete operation. Otherwise the final target, its
					// directory flag and whether the link is new are recorded.
					if (after.getStateId().isDeleted()) {
						PatchOp contentOp = new DeleteLinkOp();
						CollectionUtil.addToMapOfLists(patchOps, beforePath, contentOp);
					} else {
						ApplyLinkStateChangeOp linkOp = new ApplyLinkStateChangeOp(
								nextChange.getFinal().getTarget(), 
								nextChange.getFinal().isDirectoryLink(), 
								before.getStateId().isDeleted(), 
								beforeState, afterState, afterPath);
						linkOp.setDelta(delta);
						CollectionUtil.addToMapOfLists(patchOps, beforePath, linkOp);
					}
				}
				// Any change whose old and new resolved paths differ also gets a move operation,
				// keyed by the old path like the other operations for that change.
				if (!beforePath.equals(afterPath)) {
					PatchOp contentOp = new MoveFileOp(afterPath, 0, beforeState, afterState);
					CollectionUtil.addToMapOfLists(patchOps, beforePath, contentOp);
				}
			}
			filePatches = convertMapToFilePatches(patchOps);
		} else {
			filePatches = Collections.emptySet();
		}
		return create(description, filePatches);
	}
	/**
	 * Only contents backed by repository file content can be proven equal. Any other provider
	 * returns false, so a content operation is built anyway.
	 */
	private static boolean isKnownToBeSameContent(FileState before, FileState after) {
		before.getContents();
		if (before.getContents() instanceof FileContentInputStreamProvider && after.getContents() instanceof FileContentInputStreamProvider) {
			return ((FileContentInputStreamProvider)before.getContents()).getContent().sameContent(
					((FileContentInputStreamProvider)after.getContents()).getContent());
		}
		return false;
	}

	private static StreamReference copyStream(IInputStreamProvider beforeProvider, IProgressMonitor monitor) throws IOException {
		// Buffers the provider's content locally, so the operation keeps a readable copy that does
		// not depend on the original provider.
		return StreamReference.create(TemporaryOutputStream.createLocalBuffer(beforeProvider, monitor));
	}
	
	public static ParsedPatch createFromChangeSet(ItemNamespace workspace, ItemId<IChangeSet> changeSet, boolean reverse, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// The change set is fetched at its current state. Paths are resolved against a snapshot of
		// the given workspace, which serves as the backup resolver.
		IChangeSet changeSetItem = (IChangeSet) RepoFetcher.fetchCurrent(workspace.getRepository(), changeSet, progress.newChild(10));
		
		IPathResolver pathResolver = SnapshotPathResolver.create(NamespaceSetId.create(workspace));
		
		return createFromChangeSets(workspace.getRepository(), Collections.singletonList(changeSetItem), reverse, pathResolver, progress.newChild(90));
	}
	
	public static ParsedPatch createFromChangeSets(ITeamRepository teamRepository, List<IChangeSet> changeSets, boolean reverse, IPathResolver optionalBackupPathResolver, IProgressMonitor monitor) throws TeamRepositoryException {
		return createFromChangeSets(teamRepository, changeSets, reverse, false, optionalBackupPathResolver, monitor);
	}
	
	/**
	 * 
	 * @param teamRepository
	 * @param changeSets
	 * @param reverse
	 * @param failWhenComponenentsLoadedMultipleTimes - if true, fail when components are loaded more than once.
	 * @param optionalBackupPathResolver
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static ParsedPatch createFromChangeSets(ITeamRepository teamRepository, List<IChangeSet> changeSets, boolean reverse, boolean failWhenComponenentsLoadedMultipleTimes, IPathResolver optionalBackupPathResolver, IProgressMonitor monitor) throws TeamRepositoryException {
		// Budget: 40 units to fetch states, 30 to resolve paths and 20 to resolve work item links.
		// The last 10 are not used.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		Set<ItemId<IChangeSet>> changeSetIdSet = new HashSet<ItemId<IChangeSet>>();
		Set<StateLocator<IVersionable>> toFetch = NewCollection.hashSet();
		Map<ITeamRepository, List<ItemId<IChangeSet>>> changeSetsByRepository = NewCollection.hashMap();
		Date date = new Date();
		for (IChangeSet changeSet : changeSets) {
			// A change set whose repository cannot be found is treated as coming from the given
			// repository. The same fallback is repeated in each later pass so that the locators
			// match.
			ITeamRepository origin = ClientRepositoryUtil.getRepository(changeSet);
			if (origin == null) {
				origin = teamRepository;
			}
			for (IChange nextChange : changeSet.changes()) {
				// The last merge state serves as the before-state, and both sides of every change
				// are gathered for one batch fetch.
				toFetch.add(StateLocator.create(origin, ChangeSetUtil.getLastMergeState(nextChange)));
				toFetch.add(StateLocator.create(origin, ChangeSetUtil.getAfterState(nextChange)));
			}
			CollectionUtil.addToMapOfLists(changeSetsByRepository, origin, ItemId.forItem(changeSet));
			changeSetIdSet.add(ItemId.forItem(changeSet));
			// The description date ends up as the last change date of the last change set in the
			// list, or the current time when the list is empty.
			date = changeSet.getLastChangeDate();
		}
		Map<StateLocator<IVersionable>, IVersionable> fetched = RepoFetcher.fetchItems(toFetch, progress.newChild(40));
		
		Set<SiloedItemId<IVersionable>> toResolve = NewCollection.hashSet();
		// Only parent folders are resolved. The item's own name is appended later, so one
		// resolution serves every item in the same folder.
		for (IChangeSet changeSet : changeSets) {
			ITeamRepository repo = ClientRepositoryUtil.getRepository(changeSet);
			if (repo == null) {
				repo = teamRepository;
			}
			IComponentHandle componentHandle = changeSet.getComponent();
			for (IChange nextChange : changeSet.changes()) {
				StateLocator<IVersionable> before = StateLocator.create(repo, ChangeSetUtil.getLastMergeState(nextChange));
				StateLocator<IVersionable> after = StateLocator.create(repo, ChangeSetUtil.getAfterState(nextChange));
				IVersionable fetchedBefore = fetched.get(before);
				IVersionable fetchedAfter = fetched.get(after);
				if (fetchedBefore != null) {
					toResolve.add(SiloedItemId.create(fetchedBefore.getParent(), componentHandle));
				} 
				if (fetchedAfter != null) {
					toResolve.add(SiloedItemId.create(fetchedAfter.getParent(), componentHandle));
				}
			}
		}
		// Copy-file-area paths are tried first, and the backup resolver only after them.
		FallbackPathResolver fpr = getPathResolver(failWhenComponenentsLoadedMultipleTimes, optionalBackupPathResolver);
		Map<SiloedItemId<IVersionable>, VersionablePath> resolvedPaths = fpr.resolve(toResolve, progress.newChild(30));
		
		Map<ITeamRepository, Map<ItemId<IChangeSet>, List<ItemId<IAuditable>>>> resolvedWorkItems = NewCollection.hashMap();
		SubMonitor linksMonitor = progress.newChild(20).setWorkRemaining(changeSetsByRepository.size());
		for (ITeamRepository repo : changeSetsByRepository.keySet()) {
			List<ItemId<IChangeSet>> changeSetIds = changeSetsByRepository.get(repo);
			// Work item links are looked up once per repository for all of that repository's
			// change sets together.
			Map<ItemId<IChangeSet>, List<ItemId<IAuditable>>> workItems = ItemProviderUtil.resolveLinks(new ClientProviderFactory(repo), changeSetIds, "com.ibm.team.filesystem.workitems.change_set", linksMonitor.newChild(1)); //$NON-NLS-1$
			resolvedWorkItems.put(repo, workItems);
		}	
		
		String newText;
		// A single change set reuses its comment, falling back to its date when the comment is
		// empty. Several change sets get a generic message stamped with the current time. Reversal
		// picks a separate set of messages.
		if (changeSets.size() == 1) {
			IChangeSet changeSet = changeSets.iterator().next();
			String text = changeSet.getComment();
			if (reverse) {
				if (text.equals("")) { //$NON-NLS-1$
					newText = NLS.bind(Messages.HistoryReverseChangesAction_0, changeSet.getLastChangeDate());
				} else {
					newText = NLS.bind(Messages.HistoryReverseChangesAction_1, text);
				}
			} else {
				if (text.equals("")) { //$NON-NLS-1$
					newText = NLS.bind(Messages.ApplyPatchUtil_0, changeSet.getLastChangeDate());
				} else {
					newText = NLS.bind(Messages.ApplyPatchUtil_1, text);
				}
			}			
		} else {
			if (reverse) {
				newText = NLS.bind(Messages.ApplyPatchUtil_2, new Date());
			} else {
				newText = NLS.bind(Messages.ApplyPatchUtil_3, new Date());
			}
		}
		
		// Starts as the null component. Each change set overwrites it, so the description records
		// the component of the last change set.
		ItemId<IComponent> component = ItemId.getNullItem(IComponent.ITEM_TYPE);
		Map<VersionablePath, List<PatchOp>> patchOps = new HashMap<VersionablePath, List<PatchOp>>();
		Set<ItemId<IAuditable>> workItems = new HashSet<ItemId<IAuditable>>();
		for (IChangeSet changeSet : changeSets) {
			ITeamRepository repo = ClientRepositoryUtil.getRepository(changeSet);
			if (repo == null) {
				repo = teamRepository;
			}
			component = ChangeSetUtil.getComponent(changeSet);
			IComponentHandle componentHandle = changeSet.getComponent();

			Map<ItemId<IChangeSet>, List<ItemId<IAuditable>>> mapForThisRepo = resolvedWorkItems.get(repo);
			if (mapForThisRepo != null) {
				List<ItemId<IAuditable>> workItemList = mapForThisRepo.get(ItemId.forItem(changeSet));
				if (workItemList != null) {
					workItems.addAll(workItemList);
				}
			}
			
			for (IChange nextChange : changeSet.changes()) {
				StateLocator<IVersionable> before = StateLocator.create(repo, ChangeSetUtil.getLastMergeState(nextChange));
				StateLocator<IVersionable> after = StateLocator.create(repo, ChangeSetUtil.getAfterState(nextChange));
				// To reverse, the two states are swapped, so the operations below turn the
				// after-state back into the before-state.
				if (reverse) {
					StateLocator<IVersionable> temp = before;
					before = after;
					after = temp;
				}
				IVersionable fetchedBefore = fetched.get(before);
				IVersionable fetchedAfter = fetched.get(after);
				// Items that are new or deleted exist on only one side, so the other side supplies
				// the path.
				IVersionable pathVersionable = fetchedBefore != null ? fetchedBefore : fetchedAfter;
				if (pathVersionable != null) {
					SiloedItemId<IVersionable> parentItem = SiloedItemId.create(pathVersionable.getParent(), componentHandle);
					VersionablePath beforePath = resolvedPaths.get(parentItem);
					beforePath = beforePath.append(pathVersionable.getName(), ItemId.forItem(pathVersionable));
					IVersionable afterPathVersionable = fetchedAfter != null ? fetchedAfter : fetchedBefore;
					SiloedItemId<IVersionable> afterParentItem = SiloedItemId.create(afterPathVersionable.getParent(), componentHandle);
					VersionablePath afterPath = resolvedPaths.get(afterParentItem);
					afterPath = afterPath.append(afterPathVersionable.getName(), ItemId.forItem(afterPathVersionable));
					
					// Folders and links get a delete operation when their target state is deleted,
					// and a pure state change otherwise. Files always get a pure state change,
					// which also covers creation and deletion.
					if (nextChange.item().getItemType().equals(IFolder.ITEM_TYPE)) {
						if (after.getStateId().isDeleted()) {
							PatchOp contentOp = new DeleteFolderOp();
							CollectionUtil.addToMapOfLists(patchOps, beforePath, contentOp);
						} else {
							PatchOp contentOp = new PureStateChangeOp(repo, component, before.getStateId(), after.getStateId(), afterPath);
							CollectionUtil.addToMapOfLists(patchOps, beforePath, contentOp);
						}
					} else if (nextChange.item().getItemType().equals(IFileItem.ITEM_TYPE)) {
						PatchOp contentOp = new PureFileStateChangeOp(repo, component, before.getStateId(), after.getStateId(), afterPath);
						CollectionUtil.addToMapOfLists(patchOps, beforePath, contentOp);						
					} else if (nextChange.item().getItemType().equals(ISymbolicLink.ITEM_TYPE)) {
						if (after.getStateId().isDeleted()) {
							PatchOp contentOp = new DeleteLinkOp();
							CollectionUtil.addToMapOfLists(patchOps, beforePath, contentOp);
						} else {
							PatchOp contentOp = new PureStateChangeOp(repo, component, before.getStateId(), after.getStateId(), afterPath);
							CollectionUtil.addToMapOfLists(patchOps, beforePath, contentOp);
						}						
					 }
					// A rename or move between parents makes the two paths differ, so a move
					// operation is added for the same before-path.
					if (!beforePath.equals(afterPath)) {
						PatchOp contentOp = new MoveFileOp(afterPath, 0, before.getStateId(), after.getStateId());
						CollectionUtil.addToMapOfLists(patchOps, beforePath, contentOp);
					}
				}
			}
		}
		// The description gathers the combined work items of all change sets and the ids of every
		// change set used.
		ChangeDescription description = new ChangeDescription(newText, workItems, component, changeSetIdSet, date);
		Collection<ParsedFilePatch> filePatches = convertMapToFilePatches(patchOps);
		return create(description, filePatches);
	}

	private static FallbackPathResolver getPathResolver(IPathResolver optionalBackupPathResolver) {
		return getPathResolver(false, optionalBackupPathResolver);
	}
	
	private static FallbackPathResolver getPathResolver(boolean failWhenComponenentsLoadedMultipleTimes, IPathResolver optionalBackupPathResolver) {
		// Order matters: the copy-file-area resolver is consulted first. The backup is added only
		// when one is given.
		List<IPathResolver> pathResolvers = new ArrayList<IPathResolver>();
		pathResolvers.add(CopyFileAreaPathResolver.create(failWhenComponenentsLoadedMultipleTimes));
		if (optionalBackupPathResolver != null) {
			pathResolvers.add(optionalBackupPathResolver);
		}

		return new FallbackPathResolver(pathResolvers);
	}

	/**
	 * File patches are copied deeply while the description is shared. The copy starts with the
	 * normal patch type whatever this patch's type is.
	 */
	public ParsedPatch copy() {
		Collection<ParsedFilePatch> copiedFilePatches = new ArrayList<ParsedFilePatch>();
		for (ParsedFilePatch next : filePatches.values()) {
			copiedFilePatches.add(next.copy());
		}
		return ParsedPatch.create(description, copiedFilePatches);
	}

	/**
	 * A linear scan by item UUID that returns the first match in hash order, or null when no file
	 * patch has that item.
	 */
	public ParsedFilePatch getPatchFor(UUID itemId) {
		for (ParsedFilePatch next : filePatches.values()) {
			if (next.getVersionablePath().getSiloedItemId().getItemUUID().equals(itemId)) {
				return next;
			}
		}
		return null;
	}

}

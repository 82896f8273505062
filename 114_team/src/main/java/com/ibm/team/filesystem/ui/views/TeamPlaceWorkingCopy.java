/*
 * Holds the editable state behind an editor for a repository workspace, a stream or a snapshot.
 * Each scalar property is kept as an original value loaded from the repository plus a pending
 * override, and the override is null while the user has not changed it. Components and
 * collaborations live in listener-aware sets, and separate add, remove and update lists record
 * what changed; the save operations read those lists. Loading and resyncing run as UIOperation
 * jobs: loadFromRepository builds a WorkspaceData in the background, and updateUI copies it into
 * the original fields on the UI thread. Listeners registered by initForEdit and
 * setWorkspaceConnection trigger synchronizeToRepository, which merges remote changes into the
 * copy and keeps pending local edits; dispose removes those listeners.
 */
package com.ibm.team.filesystem.ui.views;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.editors.ScmItemWorkingCopy;
import com.ibm.team.filesystem.ui.operations.EditSnapshotOperation;
import com.ibm.team.filesystem.ui.operations.EditWorkspaceOperation;
import com.ibm.team.filesystem.ui.operations.NewStreamOperation;
import com.ibm.team.filesystem.ui.operations.NewWorkspaceOperation;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.AbstractWrapper;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContributorWrapper;
import com.ibm.team.filesystem.ui.wrapper.ProcessAreaWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnUpdateUser;
import com.ibm.team.internal.filesystem.ui.util.WarnWorkspaceUpdate;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentDetails;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentDetailsFunction;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.client.util.IPropertyChangeEvent;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.common.validation.IItemValidator;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.repository.rcp.common.collection.IFilter;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.WritableSetWithListeners;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.StatusCollector;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.ICurrentComponentInfo;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.subcomponents.SubcomponentCommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Working copy that its callers validate, save, refresh and dispose. It also serves as the
 * IListener for the workspace connection's "components" and "flow table" events, which reach
 * handleEvents.
 */
public class TeamPlaceWorkingCopy extends ScmItemWorkingCopy implements IListener {

	/**
	 * Chooses which save operation runs and whether the copy is a workspace, stream or snapshot.
	 * doInit sets it from the editor input, and onSaved turns a NEW_ mode into its EDIT_ mode.
	 */
	private MODE mode;
	/**
	 * Pending name, or null when it equals the original. getPlaceName falls back to
	 * originalPlaceName, which starts as "" and is never set to null because setOriginalPlaceName
	 * asserts non-null, so getPlaceName never returns null.
	 */
	private String placeName= null;
	private String originalPlaceName= ""; //$NON-NLS-1$
	/**
	 * Pending description with the same null-means-unchanged rule. originalDescription starts as
	 * "" and setOriginalDescription asserts non-null, so getDescription never returns null.
	 */
	private String description = null;
	private String originalDescription = ""; //$NON-NLS-1$
	/**
	 * Pending exclusive-lock patterns, used for streams. Same override rule as the name: null
	 * means the original value applies.
	 */
	private String autoLockPatterns = null;
	private String originalAutoLockPatterns = ""; //$NON-NLS-1$
	/**
	 * Team taken from a creation input whose owner is a ProcessAreaWrapper; doInit is the only
	 * caller of setDefaultTeam.
	 */
	private ProcessAreaWrapper defaultArea;
	/**
	 * Place being edited. doInit sets it only in the edit branch, so in creation and snapshot
	 * modes it stays null, and synchronizeToRepository then does nothing.
	 */
	private AbstractPlaceWrapper workspaceWrapper;
	/**
	 * Live connection to the edited place, set from the loaded WorkspaceData.
	 * setWorkspaceConnection moves this object's generic listeners when the connection changes;
	 * many component checks return early or skip work when it is null.
	 */
	private IWorkspaceConnection workspaceConnection;
	/**
	 * Pending visibility scope. Unlike the other setters, setReadScope does not collapse a value
	 * equal to the original into null.
	 */
	private IReadScope readScope;
	private IReadScope originalReadScope;
	private ITeamRepository repository;
	private IAuditable owner;
	private IAuditable originalOwner;
	/**
	 * Project area above a stream's owning team; loadFromRepository only fills the original for
	 * streams, and it is reported through PROPERTY.VISIBILITY.
	 */
	private IAuditable parentOwner;
	private IAuditable originalParentOwner;
	/**
	 * Flag only stored and returned here; this class never reads it itself.
	 */
	private boolean loadOnSave = false;
	/**
	 * Components as currently shown in the editor, including entries added but not yet saved and
	 * excluding entries pending removal.
	 */
	private WritableSetWithListeners<ComponentEntry> components = new WritableSetWithListeners<ComponentEntry>();
	/**
	 * Entries created since the last save. doRemoveComponents takes an entry out of this list
	 * instead of queuing it for removal, so one entry is never in both lists.
	 */
	private List<ComponentEntry> componentsToAdd = new ArrayList<ComponentEntry>();
	private List<ComponentEntry> componentsToRemove = new ArrayList<ComponentEntry>();
	/**
	 * Existing entries whose name the user changed; stateChanged(ComponentEntry) adds them, and
	 * only if they are not pending addition and have a component.
	 */
	private List<ComponentEntry> componentsToUpdate = new ArrayList<ComponentEntry>();
	/**
	 * Baselines of the components currently in the place, as loaded by the last initForEdit.
	 */
	private List<IBaseline> allBases = new ArrayList<IBaseline>();

	/**
	 * Existing place used to seed a new stream or workspace. removeComponents falls back to its
	 * connection when the copy has none; onSaved clears it.
	 */
	private AbstractPlaceWrapper originalPlace;
	/**
	 * Flow targets shown in the editor, tracked with the same add, remove and update lists as
	 * components.
	 */
	private WritableSetWithListeners<CollaborationEntry> collaborations = new WritableSetWithListeners<CollaborationEntry>();
	private List<CollaborationEntry> collaborationsToAdd = new ArrayList<CollaborationEntry>();
	private List<CollaborationEntry> collaborationsToRemove = new ArrayList<CollaborationEntry>();
	private List<CollaborationEntry> collaborationsToUpdate = new ArrayList<CollaborationEntry>();
	/**
	 * Default and current flow targets. setCollaborations assigns them directly from loaded data,
	 * and removeCollaborations clears them when their entry is removed.
	 */
	private CollaborationEntry defaultCollaboration;
	private CollaborationEntry currentCollaboration;
	/**
	 * Snapshot being edited, or the snapshot whose baselines seed a new place. initForEditSnapshot
	 * replaces it with a freshly fetched copy.
	 */
	private IBaselineSet originalSnapshot;
	/**
	 * Connection to the workspace that owns the snapshot. It stays null or keeps its previous
	 * value if the lookup in initForEditSnapshot fails.
	 */
	private IWorkspaceConnection originalSnapshotWorkspaceConnection;
	private IAuditable snapshotCreator;

	/**
	 * Per-kind texts and image for the editor. A null entry means that kind has no such text:
	 * workspaces have no auto-lock description, and snapshots have no creation name or flow
	 * description, so getNameableName falls back to the place name for them.
	 */
	public static enum TYPE {
		/** Repository Workspace */
		WORKSPACE(Messages.TeamPlaceWorkingCopy_titleRepositoryWorkspace,
				Messages.TeamPlaceWorkingCopy_componentsDescRepositoryWorkspace,
				Messages.TeamPlaceWorkingCopy_newRepositoryWorkspace,
				Messages.TeamPlaceWorkingCopy_flowsDescRepositoryWorkspace,
				null,
				ImagePool.WORKSPACE),
		/** Stream */
		STREAM(Messages.TeamPlaceWorkingCopy_titleStream,
				Messages.TeamPlaceWorkingCopy_componentsDescStream,
				Messages.TeamPlaceWorkingCopy_newStream,
				Messages.TeamPlaceWorkingCopy_flowsDescStream,
				Messages.TeamPlaceWorkingCopy_autoLockDescStream,
				ImagePool.STREAM),
		/** Snapshot */
		SNAPSHOT(Messages.TeamPlaceWorkingCopy_titleSnapshot,
				Messages.TeamPlaceWorkingCopy_componentsDescSnapshot,
				null,
				null,
				null,
				ImagePool.SNAPSHOT);

		private String headerText;
		private String componentDescription;
		private String creationNameableName;
		private String collaborationDescription;
		private String autoLockDescription;
		private ImageDescriptor nameableImage;

		private TYPE(String headerText, String componentDescription, String creationNameableName,
				String collaborationDescription, String autoLockDescription, ImageDescriptor nameableImage) {
			this.headerText = headerText;
			this.componentDescription = componentDescription;
			this.creationNameableName = creationNameableName;
			this.collaborationDescription = collaborationDescription;
			this.autoLockDescription = autoLockDescription;
			this.nameableImage = nameableImage;
		}

		public ImageDescriptor getNameableImage() {
			return nameableImage;
		}
		public String getHeaderText() {
			return headerText;
		}
		public String getCollaborationDescription() {
			return collaborationDescription;
		}
		public String getComponentDescription() {
			return componentDescription;
		}
		public String getAutLockDescription() {
			return autoLockDescription;
		}
		public String getCreationNameableName() {
			return creationNameableName;
		}
	}

	/**
	 * Pairs a creation flag with a TYPE. No creation mode exists for snapshots, so snapshots can
	 * only be edited, and save and onSaved branch on these five values.
	 */
	public static enum MODE {
		NEW_STREAM(true, TYPE.STREAM),
		NEW_WORKSPACE(true, TYPE.WORKSPACE),
		EDIT_STREAM(false, TYPE.STREAM),
		EDIT_WORKSPACE(false, TYPE.WORKSPACE),
		EDIT_SNAPSHOT(false, TYPE.SNAPSHOT);

		private boolean isCreation;
		private TYPE type;

		private MODE(boolean isCreation, TYPE type) {
			this.isCreation = isCreation;
			this.type= type;
		}
		public boolean isCreation() {
			return isCreation;
		}
		public TYPE getType() {
			return type;
		}
		public boolean isType(TYPE type) {
			if (this.type == type) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Keys passed to notifyListeners. VISIBILITY is fired for parent-owner and read-scope changes
	 * alike, and both collaboration setters fire DEFAULT_COLLABORATION.
	 */
	public static enum PROPERTY {
		PLACE_NAME, OWNER, SNAPSHOT_CREATOR, DESCRIPTION, DEFAULT_COLLABORATION, CURRENT_COLLABORATION, VISIBILITY, AUTO_LOCK_PATTERNS
	}

	/**
	 * Pairs a project with an optional versionable handle. Two entries are equal when their
	 * projects are equal and their handles name the same item, or both handles are null.
	 */
	public static class ProjectEntry {
		private IProject project;
		private IVersionableHandle versionableHandle;

		public ProjectEntry(IProject project, IVersionableHandle versionableHandle) {
			this.project = project;
			this.versionableHandle = versionableHandle;
		}

		public IProject getProject() {
			return project;
		}

		public IVersionableHandle getVersionableHandle() {
			return versionableHandle;
		}

		@Override
		public int hashCode() {
			// Hashes the handle's item id rather than the handle, so two handle objects for one
			// item hash alike, which keeps hashCode consistent with equals using sameItemId. The
			// project must not be null, or hashCode and equals throw NullPointerException.
			int result = project.hashCode();
			result = result * 17 + ((versionableHandle == null) ? 0 : versionableHandle.getItemId().hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ProjectEntry other = (ProjectEntry) obj;
			if (!project.equals(other.project))
				return false;
			if (versionableHandle == null) {
				if (other.versionableHandle != null)
					return false;
			} else if (!versionableHandle.sameItemId(other.versionableHandle)) {
				return false;
			}
			return true;
		}


	}

	/**
	 * init throws IllegalArgumentException unless the input is a TeamPlaceEditorInput or a
	 * SnapshotEditorInput, so a working copy never exists without a mode.
	 */
	public TeamPlaceWorkingCopy(Object input, IOperationRunner runner, Shell shell) {
		super(Messages.TeamPlaceWorkingCopy_name, runner, shell);
		init(input);
	}



	public ProcessAreaWrapper getDefaultTeam() {
		return defaultArea;
	}

	private void setDefaultTeam(ProcessAreaWrapper defaultArea) {
		this.defaultArea = defaultArea;
		stateChanged();
	}

	/**
	 * The three getters below return the pending value when one is set and otherwise the value
	 * last loaded from the repository.
	 */
	public IAuditable getOwner() {
		return owner != null ? owner : getOriginalOwner();
	}

	public IAuditable getParentOwner() {
		return parentOwner != null ? parentOwner : getOriginalParentOwner();
	}

	public IReadScope getReadScope() {
		return readScope != null ? readScope : getOriginalReadScope();
	}

	private IAuditable getOriginalOwner() {
		return originalOwner;
	}

	private IAuditable getOriginalParentOwner() {
		return originalParentOwner;
	}

	private IReadScope getOriginalReadScope() {
		return originalReadScope;
	}

	/**
	 * A value with the same item id as the original is stored as null, so reverting an edit clears
	 * the pending change instead of keeping a second copy. For example, with original A,
	 * setOwner(B) stores B and fires OWNER; setOwner(A) then stores null, getOwner returns A again
	 * and OWNER fires again. Workspaces take only IContributor owners; any other mode, snapshots
	 * included, takes only IProcessArea.
	 */
	public void setOwner(IAuditable owner) {
		if (originalOwner == null ? owner == null : originalOwner.sameItemId(owner)) {
			owner = null;
		}
		Assert.isLegal(owner == null || (isWorkspace() ? owner instanceof IContributor : owner instanceof IProcessArea));

		if (this.owner == null ? owner != null : !this.owner.sameItemId(owner)) {
			IAuditable oldOwner = getOwner();
			this.owner = owner;
			stateChanged();
			// The event fires only when the effective owner, pending or original, changes by
			// equals, not merely when the stored override changes.
			if (oldOwner == null ? getOwner() != null : !oldOwner.equals(getOwner())) {
				notifyListeners(PROPERTY.OWNER);
			}
		}
	}

	/**
	 * Follows the same revert-to-null rule as setOwner but requires a project area and reports the
	 * change as VISIBILITY.
	 */
	public void setParentOwner(IAuditable parentOwner) {
		if (originalParentOwner == null ? parentOwner == null : originalParentOwner.sameItemId(parentOwner)) {
			parentOwner = null;
		}
		Assert.isLegal(parentOwner == null || parentOwner instanceof IProjectArea);

		if (this.parentOwner == null ? parentOwner != null : !this.parentOwner.sameItemId(parentOwner)) {
			IAuditable oldParentOwner = getParentOwner();
			this.parentOwner = parentOwner;
			stateChanged();
			if (oldParentOwner == null ? getParentOwner() != null : !oldParentOwner.equals(getParentOwner())) {
				notifyListeners(PROPERTY.VISIBILITY);
			}
		}
	}

	/**
	 * Always marks the copy dirty and fires VISIBILITY, even when the value is unchanged or null;
	 * reloadFromRepository relies on null to drop the override.
	 */
	public void setReadScope(IReadScope readScope) {
		this.readScope = readScope;
		stateChanged();
		notifyListeners(PROPERTY.VISIBILITY);
	}

	public String getPlaceName() {
		return placeName != null ? placeName : getOriginalPlaceName();
	}

	private String getOriginalPlaceName() {
		return originalPlaceName;
	}

	/**
	 * Comparing with the non-null original lets a null argument through, so null and a value equal
	 * to the original both clear the override. Example: with original "Dev", setPlaceName("Dev")
	 * stores null and getPlaceName still returns "Dev".
	 */
	public void setPlaceName(String placeName) {
		if (originalPlaceName.equals(placeName)) {
			placeName = null;
		}
		if (placeName == null ? this.placeName != null : !placeName.equals(this.placeName)) {
			String oldPlaceName = getPlaceName();
			this.placeName= placeName;
			stateChanged();
			// oldPlaceName cannot be null because the original name never is, so this equals call
			// is safe.
			if (!oldPlaceName.equals(getPlaceName())) {
				notifyListeners(PROPERTY.PLACE_NAME);
			}
		}
	}

	/**
	 * The setOriginal methods below replace the loaded value without marking the copy dirty. They
	 * fire an event only when the value the editor shows changes, which does not happen while a
	 * pending override hides the original.
	 */
	private void setOriginalDescription(String text) {
		Assert.isNotNull(text);
		if (!text.equals(originalDescription)) {
			String oldDesc = getDescription();
			originalDescription= text;
			if (!oldDesc.equals(getDescription())) {
				notifyListeners(PROPERTY.DESCRIPTION);
			}
		}
	}

	private void setOriginalAutoLockPatterns(String text) {
		Assert.isNotNull(text);
		if (!text.equals(originalAutoLockPatterns)) {
			String oldPatterns = getAutoLockPatterns();
			originalAutoLockPatterns= text;
			if (!oldPatterns.equals(getAutoLockPatterns())) {
				notifyListeners(PROPERTY.AUTO_LOCK_PATTERNS);
			}
		}
	}

	/**
	 * Compares by reference, unlike setOwner, so a freshly fetched but identical owner still
	 * replaces the old one; the event then depends on equals.
	 */
	private void setOriginalOwner(IAuditable owner) {
		Assert.isLegal(owner == null || (isWorkspace() ? owner instanceof IContributor : owner instanceof IProcessArea));

		if (originalOwner != owner) {
			IAuditable oldOwner = getOwner();
			originalOwner = owner;
			if (oldOwner == null ? getOwner() != null : !oldOwner.equals(getOwner())) {
				notifyListeners(PROPERTY.OWNER);
			}
		}
	}

	private void setOriginalParentOwner(IAuditable parentOwner) {
		Assert.isLegal(parentOwner == null || parentOwner instanceof IProjectArea);

		if (originalParentOwner != parentOwner) {
			IAuditable oldParentOwner = getParentOwner();
			originalParentOwner = parentOwner;
			if (oldParentOwner == null ? getParentOwner() != null : !oldParentOwner.equals(getParentOwner())) {
				notifyListeners(PROPERTY.VISIBILITY);
			}
		}
	}

	/**
	 * A snapshot copy never takes a read scope, and null is rejected because getReadScope falls
	 * back to this value.
	 */
	private void setOriginalReadScope(IReadScope readScope) {
		Assert.isLegal(readScope != null);
		Assert.isLegal(isStream() || isWorkspace());

		if (originalReadScope != readScope) {
			IReadScope oldReadScope = getReadScope();
			originalReadScope = readScope;
			if (oldReadScope == null ? getReadScope() != null : !oldReadScope.equals(getReadScope())) {
				notifyListeners(PROPERTY.VISIBILITY);
			}
		}
	}

	private void setOriginalPlaceName(String name) {
		Assert.isNotNull(name);

		if (!name.equals(originalPlaceName)) {
			String oldName = getPlaceName();
			originalPlaceName = name;
			if (!oldName.equals(getPlaceName())) {
				notifyListeners(PROPERTY.PLACE_NAME);
			}
		}
	}

	public ITeamRepository getRepository() {
		return repository;
	}

	/**
	 * Reference comparison: only a different repository object marks the copy dirty.
	 */
	public void setRepository(ITeamRepository server) {
		if (repository != server) {
			repository = server;
			stateChanged();
		}
	}

	public AbstractPlaceWrapper getWorkspaceWrapper() {
		return workspaceWrapper;
	}

	/**
	 * Stores the wrapper without notifying listeners or marking the copy dirty.
	 */
	public void setWorkspaceWrapper(AbstractPlaceWrapper workspaceWrapper) {
		this.workspaceWrapper = workspaceWrapper;
	}

	public IWorkspaceConnection getWorkspaceConnection() {
		return workspaceConnection;
	}

	/**
	 * Detaches this object from the old connection before attaching to the new one, so
	 * handleEvents only ever hears the current connection; passing null, as dispose does, just
	 * detaches.
	 */
	public void setWorkspaceConnection(IWorkspaceConnection newConnection) {
		IWorkspaceConnection oldConnection = workspaceConnection;
		if (oldConnection != null) {
			oldConnection.removeGenericListener("components", this); //$NON-NLS-1$
			oldConnection.removeGenericListener("flow table", this); //$NON-NLS-1$
		}
		workspaceConnection = newConnection;
		if (newConnection != null) {
			newConnection.addGenericListener("components", this); //$NON-NLS-1$
			newConnection.addGenericListener("flow table", this); //$NON-NLS-1$
		}
	}


	public ISetWithListeners<ComponentEntry> getComponents() {
		return components;
	}

	/**
	 * Creates an entry for a brand-new component with the given name, bound to the current
	 * repository and connection. The entry shows at once and is recorded for creation on save.
	 */
	public ComponentEntry addComponent(String name) {
		ComponentEntry entry = new ComponentEntry(name, false, repository, workspaceConnection);
		components.add(entry);
		componentsToAdd.add(entry);
		stateChanged();
		return entry;
	}

	public void removeComponents(List<ComponentEntry> componentsToRemove) {
		removeComponents(componentsToRemove, false);
	}

	/**
	 * Finds the existing entries matching the components of the given wrappers and removes them as
	 * a replacement. That path skips the hierarchy check and does not queue the entries for
	 * removal on save.
	 */
	private void removeComponentsFromWrappersForReplace(Collection<? extends AbstractWrapper> componentsToRemove) {
		List<ComponentEntry> matching= new ArrayList<ComponentEntry>();
		for (AbstractWrapper wrapper : componentsToRemove) {
			IComponent component= WorkspaceUtil.getComponent(wrapper);
			if (component != null) {
				ComponentEntry entry= findMatchingEntry(component);
				if (entry != null) {
					matching.add(entry);
				}
			}
		}
		if (!matching.isEmpty()) {
			removeComponentsForReplace(matching);
		}
	}

	private void removeComponentsForReplace(List<ComponentEntry> componentsToRemove) {
		removeComponents(componentsToRemove, true);
	}

	/**
	 * Removes the specified selection from the Component page
	 *
	 * @param selectedComponentsToRemove
	 *
	 * @param forReplace
	 * 			communicates to the caller that these components are being removed in order to be replaced (there is no need to check
	 * 			subcomponents and restrictions since this is a 1-to-1 replace operation)
	 */
	private void removeComponents(final List<ComponentEntry> selectedComponentsToRemove, final boolean forReplace) {
		// A null or empty selection is ignored.
		if (selectedComponentsToRemove == null || selectedComponentsToRemove.isEmpty()) {
			return;
		}

		// Replacement is a one-to-one swap, so it runs at once on the calling thread. A plain
		// removal first resolves the subcomponent hierarchy in a background job.
		if (forReplace) {
			doRemoveComponents(selectedComponentsToRemove, forReplace);
		} else {
			// Ids of the components the connection currently holds. If listing them fails, the map
			// stays empty and the parent check further down is skipped.
			Map<UUID, IComponentHandle> componentsInWorkspace = new HashMap<UUID, IComponentHandle>();
			if (workspaceConnection != null) {
				try {
					for (Object o : workspaceConnection.getComponents()) {
						if (o instanceof IComponentHandle) {
							IComponentHandle component = (IComponentHandle) o;
							componentsInWorkspace.put(component.getItemId(), component);
						}
					}
				} catch (Exception e) {
				}
			}
			// Index of the working-copy entries by component item id. Entries without a backing
			// component, such as ones created by addComponent, are absent and cannot be found as
			// parents.
			final Map<UUID, ComponentEntry> componentsInWorkingCopy = new HashMap<UUID, ComponentEntry>();
			for (ComponentEntry entry : components.toCollection()) {
				IComponent c = entry.getBackingComponentItem();
				if (c != null) {
					componentsInWorkingCopy.put(c.getItemId(), entry);
				}
			}

			//Find component hierarchy on background thread
			UIOperation<Collection<ComponentEntry>> op = new UIOperation<Collection<ComponentEntry>>() {
				@Override
				protected Collection<ComponentEntry> runInBackground(IProgressMonitor monitor, IStatusCollector problems) throws OperationFailedException {
					// Keys are mixed: unbacked entries are keyed by the entry itself, backed ones
					// by their component's item id, so containsKey(parent id) below only finds
					// backed entries.
					Map<Object, ComponentEntry> updatedComponentsToRemove = new HashMap<Object, ComponentEntry>();
					SubMonitor progress = SubMonitor.convert(monitor, 2);
					try {
						Collection<UUID> existingComponents = new HashSet<UUID>();
						for(ComponentEntry entry : selectedComponentsToRemove) {
							IComponent c = entry.getBackingComponentItem();
							if (c != null) {
								existingComponents.add(c.getItemId());
							} else {
								updatedComponentsToRemove.put(entry, entry);
							}
						}
						// If nothing selected is backed by a component, there is no hierarchy to
						// expand and the selection is returned unchanged.
						if (existingComponents.isEmpty()) {
							return selectedComponentsToRemove;
						}
						// During creation there may be no connection yet, so the original place's
						// connection is used; with neither, the selection is removed as given.
						IWorkspaceConnection wc = workspaceConnection;
						if (wc == null) {
							AbstractPlaceWrapper origin = getOriginalPlace();
							if (origin != null) {
								wc = origin.getWorkspaceConnection(progress.newChild(1));
							} else {
								return selectedComponentsToRemove;
							}
						}
						IComponentHierarchyResult result = wc.getComponentHierarchy(null);
						// The ids returned for the selected components are mapped back to
						// working-copy entries; ids without an entry in the copy are dropped.
						Collection<UUID> toRemoveIds = SubcomponentCommonUtils.determineUniqueHierarchy(existingComponents, result.getParentToChildrenMap());
						for(UUID id : toRemoveIds) {
							ComponentEntry entry = componentsInWorkingCopy.get(id);
							if (entry != null) {
								updatedComponentsToRemove.put(id, entry);
							}
						}
						// Blocks removing a subcomponent while a parent stays behind. Example:
						// parent P holds child C, both are in the place and in the copy, and the
						// user selects only C. C's parent P is not being removed, so the dialog
						// names C and P and the empty result cancels the whole removal.
						if(!componentsInWorkspace.isEmpty()) {
							Map<UUID, Collection<IComponentHandle>> parentStructure = result.getChildToParentsMap();
							for(ComponentEntry toRemove : updatedComponentsToRemove.values()) {
								IComponent componentToRemove = toRemove.getBackingComponentItem();
								if(componentToRemove != null && componentsInWorkspace.containsKey(componentToRemove.getItemId())) {
									Collection<IComponentHandle> parents = parentStructure.get(componentToRemove.getItemId());
									if(parents != null && !parents.isEmpty()) {
										// only allowed to remove a subcomponent if all parents are removed first
										ComponentEntry parentComponentNotRemoved = null;
										for(IComponentHandle parent : parents) {
											// we only care if the parent is not going to be removed from the workspace
											if(componentsInWorkspace.containsKey(parent.getItemId()) && !updatedComponentsToRemove.containsKey(parent.getItemId())) {
												// the parent is not going to be removed, but is the parent a component in the working copy?
												if(componentsInWorkingCopy.get(parent.getItemId()) != null) {
													// parent not being removed, so it is not ok to remove the child
													parentComponentNotRemoved = componentsInWorkingCopy.get(parent.getItemId());
													break;
												}
											}
										}
										if(parentComponentNotRemoved != null) {
											String dialogTitle = Messages.TeamPlaceWorkingCopy_CannotRemoveSubcomponentDialogTitle;
											String componentName = toRemove.getName();
											String parentName = parentComponentNotRemoved.getName();
											String dialogMessage = NLS.bind(Messages.TeamPlaceWorkingCopy_CannotRemoveSubcomponentDialogMessage, componentName, parentName);
											JFaceUtils.showMessageBlocking(dialogTitle, dialogMessage, 4);
											return Collections.emptySet();
										}
									}
								}
							}
						}
					} catch (TeamRepositoryException e) {
						throw new OperationFailedException(StatusUtil.newStatus(this, e));
					} finally {
						progress.done();
					}
					// For example, selecting P when P has child C in the copy returns the entries
					// for both P and C.
					return updatedComponentsToRemove.values();
				}

				@Override
				protected void updateUI(final Collection<ComponentEntry> updatedComponentsToRemove) {
					// Runs on the UI thread; the removal happens only if the user accepts the
					// extra entries, or is not asked.
					if (promptForNoBackupBaselineOnRemove(selectedComponentsToRemove, updatedComponentsToRemove)) {
						doRemoveComponents(updatedComponentsToRemove, forReplace);
					}
				}
			};
			op.enqueue(getOperationRunner(), Messages.TeamPlaceWorkingCopy_RemoveComponentHierarchyJobName);
		}
	}

	/**
	 * Asks only when the hierarchy expansion added entries beyond the selection. Example:
	 * selecting one backed component whose expansion gives two entries names both; one selected
	 * with three in total gives a count of 2; several selected gives the selected count. The
	 * preference decides whether to ask at all.
	 */
	protected boolean promptForNoBackupBaselineOnRemove(Collection<ComponentEntry> selectedComponentsToRemove, Collection<ComponentEntry> updatedComponentsToRemove) {
		boolean continueToRemoveComponents = true;
		if (updatedComponentsToRemove.size() > selectedComponentsToRemove.size()){
			IPreferenceStore store= UiPlugin.getDefault().getPreferenceStore();
			boolean prompt= store.getBoolean("warn_no_backup_baseline_before_remove"); //$NON-NLS-1$
			if (prompt) {
				final int selectedSize = selectedComponentsToRemove.size();
				final int allSize = updatedComponentsToRemove.size();
				String dialogTitle = WarnWorkspaceUpdate.getNoBackupBaselineForRemoveTitle();
				String dialogMessage;
				if(selectedSize == 1) {
					ComponentEntry selected =  selectedComponentsToRemove.iterator().next();
					IComponentHandle selectedComponentHandle = selected.getBackingComponentItem();
					// With exactly two entries, the one whose component is not the selected one is
					// the subcomponent named in the message.
					if (selectedComponentHandle != null && allSize == 2) {
						Iterator iterator = updatedComponentsToRemove.iterator();
						ComponentEntry component1 = (ComponentEntry) iterator.next();
						ComponentEntry component2 = (ComponentEntry) iterator.next();
						String selectedComponentName = selected.getName();
						String subComponentName;
						if (selectedComponentHandle.sameItemId(component1.getBackingComponentItem())) {
							subComponentName = component2.getName();
						} else {
							subComponentName = component1.getName();
						}
						dialogMessage = NLS.bind(Messages.RemoveComponentsInContributorPlaceAction_RemoveComponentHierarchyDialogMessage1, selectedComponentName, subComponentName);
					} else {
						dialogMessage = NLS.bind(Messages.RemoveComponentsInContributorPlaceAction_RemoveComponentHierarchyDialogMessage2, Integer.valueOf(allSize - selectedSize));
					}
				} else {
					dialogMessage = NLS.bind(Messages.RemoveComponentsInContributorPlaceAction_RemoveComponentHierarchyDialogMessage3, Integer.valueOf(selectedSize)) ;
				}
				dialogMessage += "\n\n" + WarnWorkspaceUpdate.getNoBackupBaselineForRemovePluralMessage(); //$NON-NLS-1$
				String[] yesNoButtons= { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL };
				final MessageDialogWithToggle dialog= new MessageDialogWithToggle(getShell(), dialogTitle, null, dialogMessage, MessageDialog.WARNING, yesNoButtons, 1, Messages.PreferencesListener_18, false);
				dialog.open();
				// Only return code 2 keeps going and stores the inverted toggle state, so ticking
				// the toggle stops future prompts; any other code, including closing the dialog,
				// answers false.
				if (dialog.getReturnCode() == 2) {
					store.setValue("warn_no_backup_baseline_before_remove", !dialog.getToggleState()); //$NON-NLS-1$
				} else {
					continueToRemoveComponents = false;
				}
	        }
        }
		return continueToRemoveComponents;
    }

	/**
	 * Entries still pending addition are simply forgotten, since they never reached the
	 * repository. Other entries lose any pending rename and, unless they are being replaced, are
	 * queued for removal on save; in a replacement the new entry takes their place.
	 */
	private void doRemoveComponents(Collection<ComponentEntry> componentsToRemove, boolean forReplace) {
		if (componentsToRemove == null || componentsToRemove.size() <= 0) {
			return;
		}
		for (ComponentEntry entry : componentsToRemove) {
			// Drops the pending rename of a replaced entry that has neither a source baseline nor
			// a source component.
			if (entry.getSourceBaseline() == null && entry.getSourceComponent() == null && forReplace) {
				reset(entry);
			}

			if (componentsToAdd.contains(entry)) {
				componentsToAdd.remove(entry);
			} else {
				componentsToUpdate.remove(entry);
				if (!forReplace) {
					this.componentsToRemove.add(entry);
				}
			}
		}
		// The visible set changes only after the tracking lists are updated, and stateChanged then
		// marks the copy dirty and revalidates it.
		components.removeAll(componentsToRemove);
		stateChanged();
	}

	private void reset(ComponentEntry entry) {
		componentsToUpdate.remove(entry);
	}

	/**
	 * Returns the first failing check in this order: repository, non-empty name, name attribute
	 * rules, description attribute rules, owner (not needed for snapshots), stream owner from the
	 * same repository, and new components from at most one repository. The description check
	 * validates the pending field, which is null while the description is unchanged.
	 */
	@Override
	public IStatus validateForSave() {
		if (getRepository() == null) {
			return StatusUtil.newStatus(this, Messages.TeamPlaceWorkingCopy_missingRepo);
		}
		if (getPlaceName().equals("")) { //$NON-NLS-1$
			return StatusUtil.newStatus(this, Messages.TeamPlaceWorkingCopy_missingName);
		}
		IStatus status =
			IItemValidator.INSTANCE.validateAttribute(IWorkspace.ITEM_TYPE, IWorkspace.NAME_PROPERTY, getPlaceName());
		if (!status.isOK()) {
			return StatusUtil.newStatus(this, status.getMessage());
		}
		status =
			IItemValidator.INSTANCE.validateAttribute(IWorkspace.ITEM_TYPE, IWorkspace.DESCRIPTION_PROPERTY, description);
		if (!status.isOK()) {
			return StatusUtil.newStatus(this, status.getMessage());
		}
		if (!isSnapshot() && getOwner() == null) {
			return StatusUtil.newStatus(this, Messages.TeamPlaceWorkingCopy_missingOwner);
		}
		if (getOwner() != null && isStream() && !getRepository().equals(getOwner().getOrigin())) {
			return StatusUtil.newStatus(this, NLS.bind(
					Messages.TeamPlaceWorkingCopy_repoDoesNotContainOwner, getMode().getType().getHeaderText()));
		}

		// don't allow the addition of new components in the new stream or workspace dialogs originating from multiple repositories
		Set<ITeamRepository> repositories = new HashSet<ITeamRepository>();
		// Entries with no source baseline or component, such as those from addComponent, add no
		// repository. For example, two entries sourced from baselines in two different
		// repositories give a set of size 2 and fail the save.
		for(ComponentEntry entry : componentsToAdd) {
			AbstractWrapper source = entry.getSourceBaseline();
			if(source == null) {
				source = entry.getSourceComponent();
			}
			if(source != null) {
				repositories.add(source.getRepository());
			}
		}
		if(repositories.size() > 1) {
			return StatusUtil.newStatus(this, Messages.TeamPlaceWorkingCopy_componentsFromMultipleRepositoryError);
		}

		return Status.OK_STATUS;
	}


	/**
	 * Runs the operation that matches the mode on the calling thread. Problems the operation
	 * collects are only logged, so the caller sees a CoreException only if the operation throws
	 * one.
	 */
	public void save(IProgressMonitor monitor) throws CoreException {
		StatusCollector problems= new StatusCollector();
		if (isInMode(MODE.NEW_STREAM)) {
			new NewStreamOperation(this).run(monitor, problems);
		} else if (isInMode(MODE.NEW_WORKSPACE)) {
			new NewWorkspaceOperation(this).run(monitor, problems);
		} else if (isInMode(MODE.EDIT_WORKSPACE) || isInMode(MODE.EDIT_STREAM)) {
			WarnUpdateUser problemHandler = new WarnUpdateUser(null, NLS.bind(
					Messages.TeamPlaceWorkingCopy_saving, getPlaceName()));
			new EditWorkspaceOperation(this, problemHandler).run(monitor, problems);
		} else if (isInMode(MODE.EDIT_SNAPSHOT)) {
			new EditSnapshotOperation(this).run(monitor, problems);
		} else {
			Assert.isTrue(false, Messages.TeamPlaceWorkingCopy_unexpectedMode);
		}
		if (!problems.getStatus().isOK()) {
			StatusUtil.log(problems.getStatus());
		}
	}

	@Override
	protected void onSaved() {
		if (isInMode(MODE.NEW_STREAM)) {
			setMode(MODE.EDIT_STREAM);
		} else if (isInMode(MODE.NEW_WORKSPACE)) {
			setMode(MODE.EDIT_WORKSPACE);
		}
		clearChangeTrackingData();
		setOriginalPlace(null);
		setDirty(false);
	}

	@Override
	public void refresh() {
		if (isCreation()) {
			return;
		}
		reloadFromRepository();
		clearChangeTrackingData();
		setDirty(false);
	}

	private void reloadFromRepository() {
		// Each null clears a pending override; these calls mark the copy dirty, and refresh resets
		// that afterwards.
		setPlaceName(null);
		setDescription(null);
		setOwner(null);
		setParentOwner(null);
		setReadScope(null);
		collaborations.clear();
		components.clear();
		// Snapshots rebuild from the original snapshot; other modes rebuild from the edited place,
		// which runs initForEdit again.
		if (isSnapshot()) {
			init(SnapshotEditorInput.newForEdit(getOriginalSnapshot()));
		} else {
			init(TeamPlaceEditorInput.newForEdit(getWorkspaceWrapper()));
		}
	}

	/**
	 * Forgets all pending component and collaboration changes. Outside snapshot mode each entry's
	 * onSaved runs, so entry-level state is also reset after a save or refresh.
	 */
	private void clearChangeTrackingData() {
		componentsToAdd.clear();
		componentsToRemove.clear();
		componentsToUpdate.clear();

		if (!isSnapshot()) {
			for (Object o : components) {
				if (o instanceof ComponentEntry) {
					ComponentEntry entry = (ComponentEntry) o;
					entry.onSaved();
				}
			}
		}
		collaborationsToAdd.clear();
		collaborationsToRemove.clear();
		collaborationsToUpdate.clear();
	}

	public MODE getMode() {
		return mode;
	}

	public boolean isInMode(MODE mode) {
		if (this.mode == mode) {
			return true;
		}
		return false;
	}

	private void setMode(MODE newMode) {
		mode= newMode;
	}

	/**
	 * While creating, the editor shows the type's creation label, for example the label for a new
	 * stream; otherwise, and when the type has no creation label, it shows the place name.
	 */
	public String getNameableName() {
		if (mode.isCreation()) {
			String name= mode.getType().getCreationNameableName();
			if (name != null) {
				return name;
			}
		}
		return getPlaceName();
	}

	public ImageDescriptor getNameableImage() {
		return mode.getType().getNameableImage();
	}

	/**
	 * Only these two input kinds are supported; anything else fails construction with
	 * IllegalArgumentException.
	 */
	private void init(Object input) {
		if (input instanceof TeamPlaceEditorInput) {
			doInit((TeamPlaceEditorInput) input);
		}
		else if (input instanceof SnapshotEditorInput) {
			doInit((SnapshotEditorInput) input);
		}
		else {
			throw new IllegalArgumentException(Messages.TeamPlaceWorkingCopy_wrongInput);
		}
	}

	/**
	 * For creation, the owner decides the first read scope: a team owner gives a process-area
	 * scope and a contributor gives a public scope, and an explicit scope on the input overrides
	 * both. A place or snapshot on the input seeds the copy. For editing, the place supplies the
	 * name, the repository and the component to select, and initForEdit loads the rest. Validity
	 * is computed last from the resulting state.
	 */
	private void doInit(TeamPlaceEditorInput input) {
		repository = input.getRepository();
		if (input.isCreation()) {
			IReadScope initialReadScope = null;
			if (input.isStream()) {
				setMode(MODE.NEW_STREAM);
			} else {
				setMode(MODE.NEW_WORKSPACE);
			}
			if(input.getOwner() instanceof ProcessAreaWrapper) {
				ProcessAreaWrapper tw= (ProcessAreaWrapper)input.getOwner();
				setDefaultTeam(tw);
				setOwner((IAuditable) tw.getItem());
				initialReadScope = IReadScope.FACTORY.createProcessAreaScope();
			}
			if(input.getOwner() instanceof ContributorWrapper) {
				ContributorWrapper cw= (ContributorWrapper)input.getOwner();
				setOwner(cw.getContributor());
				initialReadScope = IReadScope.FACTORY.createPublicScope();
			}
			if (input.getReadScope() != null) {
				initialReadScope = input.getReadScope();
			}
			if (input.getPlace() != null) {
				setOriginalPlace(input.getPlace());
			} else if (input.getOriginalSnapshot() != null) {
				setOriginalSnapshot(input.getOriginalSnapshot());
			} else {
				setDirty(false);
			}
			// Runs after the seeding choice, and setReadScope marks the copy dirty through
			// stateChanged.
			setReadScope(initialReadScope);

			initForCreation();
		} else {
			if (input.isStream()) {
				setMode(MODE.EDIT_STREAM);
			} else {
				setMode(MODE.EDIT_WORKSPACE);
			}
			AbstractPlaceWrapper place = input.getPlace();
			if (place != null) {
				setWorkspaceWrapper(place);
				setOriginalPlaceName(place.getWorkspace().getName());
				setRepository(place.getRepository());
				if (input.getComponentToSelect() != null) {
					setComponentToSelectHandle(input.getComponentToSelect().getComponent());
				}
			}
			// The load runs as a background job, so most fields are still empty when doInit
			// returns; setDirty(false) here only covers the synchronous part.
			initForEdit();
			setDirty(false);
		}
		setValid(checkValid());
	}

	/**
	 * Component the editor should select once it opens; taken from the input in edit mode only.
	 */
	private IComponentHandle componentToSelectHandle;

	public IComponentHandle getComponentToSelectHandle() {
		return componentToSelectHandle;
	}

	private void setComponentToSelectHandle(IComponentHandle componentHandle) {
		componentToSelectHandle = componentHandle;
	}

	/**
	 * The repository is the snapshot's origin, and the name and comment shown first come from the
	 * snapshot as passed, until initForEditSnapshot refreshes them.
	 */
	private void doInit(SnapshotEditorInput input) {
		repository = (ITeamRepository) input.getSnapshot().getOrigin();
		setOriginalSnapshot(input.getSnapshot());
		setMode(MODE.EDIT_SNAPSHOT);
		initForEditSnapshot();
		setDirty(false);
		setValid(checkValid());
	}

	/**
	 * Listens for component owner and visibility changes announced by the workspace manager. An
	 * event triggers a component resync only when it names both a component that the current
	 * connection contains and one of the two change topics. Example: categories [componentX,
	 * "component_owner"] with componentX in the place cause a resync; the same event for a
	 * component outside the place does nothing.
	 */
	protected IListener ownerVizListener = new IListener() {
		public void handleEvents(List events) {
			Iterator iterator = events.iterator();
			while(iterator.hasNext()) {
				IEvent event = (IEvent) iterator.next();
				List categories = event.getCategories();
				boolean containsComponent = false;
				boolean needsUpdate = false;
				Iterator cit = categories.iterator();
				while(cit.hasNext()) {
					// Once both conditions hold, the remaining categories of this event need not
					// be checked.
					if (containsComponent && needsUpdate) {
						break;
					}
					Object category = cit.next();
					// A null connection makes component categories fall through to the topic
					// check, so they can never set containsComponent.
					IWorkspaceConnection wc = workspaceConnection;
					if (category instanceof IComponentHandle && wc != null) {
						IComponentHandle component = (IComponentHandle)category;
						try {
							List<IComponentHandle> currentComponents = wc.getComponents();
							Iterator wit = currentComponents.iterator();
							while(wit.hasNext()) {
								IComponentHandle wsComponent = (IComponentHandle)wit.next();
								if (component.sameItemId(wsComponent)) {
									containsComponent = true;
									break;
								}
							}
						} catch (TeamRepositoryException e) {
							// A failure to list the components is logged, and the component counts
							// as absent for this event.
							StatusUtil.log(StatusUtil.newStatus(this, e));
						}
					} else if (category.equals("component_owner") || category.equals("component_visibility")) { //$NON-NLS-1$ //$NON-NLS-2$
						needsUpdate = true;
					}
				}
				if (containsComponent && needsUpdate) {
					// Only components are resynced here; collaborations are left as they are.
					synchronizeToRepository(true, false);
				}
			}
		}
	};


	/**
	 * Any change to a component item forces a resync that includes components and stops the scan.
	 * A change to the edited workspace resyncs only scalar properties, and only when the name,
	 * description, lock patterns or owner differ between the before and after states.
	 * Collaborations are never resynced by this listener.
	 */
	protected ISharedItemChangeListener itemListener= new ISharedItemChangeListener() {
		public void itemsChanged(List events) {
			boolean synchronizeToRepository = false;
			boolean synchronizeComponents = false;
			for (Object o : events) {
				if (!(o instanceof ISharedItemChangeEvent)) continue;
				ISharedItemChangeEvent event = (ISharedItemChangeEvent) o;
				if(event.getSharedItem().getItemType() == IComponent.ITEM_TYPE) {
					synchronizeToRepository = true;
					synchronizeComponents = true;
					break;
				}

				AbstractPlaceWrapper wrapper = TeamPlaceWorkingCopy.this.getWorkspaceWrapper();
				if (wrapper != null &&
						wrapper.getWorkspace().sameItemId(event.getSharedItem())) {
					IWorkspace beforeState = (IWorkspace) event.getBeforeState();
					IWorkspace afterState = (IWorkspace) event.getAfterState();
					// Events that lack either state are skipped, since there is nothing to
					// compare.
					if (beforeState == null || afterState == null) {
						continue;
					}
					boolean nameChanged = !beforeState.getName().equals(afterState.getName());
					boolean descChanged = beforeState.getDescription() == null
					? afterState.getDescription() != null : ! beforeState.getDescription().equals(afterState.getDescription());
					boolean patternChanged = getAutoLockPatterns(beforeState) == null
					? getAutoLockPatterns(afterState) != null : ! getAutoLockPatterns(beforeState).equals(getAutoLockPatterns(afterState));
					boolean ownerChanged = !beforeState.getOwner().sameItemId(afterState.getOwner());
					if (nameChanged || descChanged || patternChanged || ownerChanged) {
						synchronizeToRepository = true;
					}
				}
			}

			if (synchronizeToRepository) {
				synchronizeToRepository(synchronizeComponents, false);
			}
		}
		// Reads the lock patterns stored on the workspace item, giving "" when the property is
		// absent or null, which matches how loadFromRepository normalises the same value.
		private String getAutoLockPatterns(IWorkspace ws) {
		    Map<String, String> properties= ws.getProperties();
		    if (properties.containsKey("exclusiveFileLockPattern")) { //$NON-NLS-1$
		        String patterns= properties.get("exclusiveFileLockPattern"); //$NON-NLS-1$
		        if (patterns != null) {
		            return patterns;
		        }
		    }
		    return ""; //$NON-NLS-1$
		}
	};

	public AbstractPlaceWrapper getOriginalPlace() {
		return originalPlace;
	}

	private void setOriginalPlace(AbstractPlaceWrapper wrapper) {
		originalPlace = wrapper;
	}

	public IBaselineSet getOriginalSnapshot() {
		return originalSnapshot;
	}

	private void setOriginalSnapshot(IBaselineSet snapshot) {
		this.originalSnapshot = snapshot;
	}

	public IWorkspaceConnection getOriginalSnapshotWorkspaceConnection() {
		return originalSnapshotWorkspaceConnection;
	}

	private void setOriginalSnapshotWorkspaceConnection(IWorkspaceConnection snapshotWorkspaceConnection) {
		this.originalSnapshotWorkspaceConnection = snapshotWorkspaceConnection;
	}

	/**
	 * A snapshot seed adds its baselines in the background without prompting and without marking
	 * the copy dirty, and takes the snapshot's name at once; a place seed copies from the original
	 * place instead.
	 */
	private void initForCreation() {
		IBaselineSet snapshot = getOriginalSnapshot();
		if (snapshot != null) {
			addComponentsFromSnapshot(snapshot, false, false);
			setPlaceName(snapshot.getName());
		} else if (getOriginalPlace() != null) {
			initializeFromOriginal(getOriginalPlace(), false);
			stateChanged();
		}
	}

	/**
	 * Shows the cached snapshot's name and comment at once, then in the background logs in if
	 * needed, refetches the snapshot with REFRESH, and loads its creator and baselines. It also
	 * resolves the owning workspace's connection when none is cached or the cached one belongs to
	 * another workspace. The UI step sets the creator, adds the baselines as components and marks
	 * the copy clean.
	 */
	private void initForEditSnapshot() {
		final IBaselineSet snapshot = getOriginalSnapshot();
		setOriginalPlaceName(snapshot.getName());
		setOriginalDescription(snapshot.getComment());
		UIOperation<Object[]> op = new UIOperation<Object[]>() {
			@Override
			protected Object[] runInBackground(IProgressMonitor monitor, IStatusCollector problems) throws OperationFailedException {
				try {
					ITeamRepository repo = (ITeamRepository) snapshot.getOrigin();
					SubMonitor progress = SubMonitor.convert(monitor, 100);
					if (!repo.loggedIn()) {
						repo.login(progress.newChild(10));
					}
					IBaselineSet refreshedSnapshot = (IBaselineSet) repo.itemManager().fetchCompleteItem(
							snapshot.getItemHandle(), IItemManager.REFRESH, progress.newChild(30));
					setOriginalSnapshot(refreshedSnapshot);
					setOriginalPlaceName(refreshedSnapshot.getName());
					setOriginalDescription(refreshedSnapshot.getComment());
					IAuditable creator = (IAuditable) repo.itemManager().fetchCompleteItem(
							refreshedSnapshot.getCreator(), IItemManager.DEFAULT, progress.newChild(20));
					List<BaselineWrapper> components = fetchBaselinesFromSnapshot(refreshedSnapshot, progress.newChild(30));

					// A failed lookup is ignored, so the previous connection, possibly null, stays
					// in place.
					if (refreshedSnapshot != null &&
							(getOriginalSnapshotWorkspaceConnection() == null
							|| getOriginalSnapshotWorkspaceConnection().getResolvedWorkspace() == null
							|| !getOriginalSnapshotWorkspaceConnection().getResolvedWorkspace().sameItemId(refreshedSnapshot.getOwner()))) {
						try {
							IWorkspaceConnection ws = SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection(refreshedSnapshot.getOwner(), progress.newChild(20));
							setOriginalSnapshotWorkspaceConnection(ws);
						} catch (TeamRepositoryException e) {
							// ignore exception, connection information may/may not be displayed to the user in this case
						}
					}
					return new Object[] { creator, components };
				} catch (TeamRepositoryException e) {
					throw new OperationFailedException(StatusUtil.newStatus(this, e));
				}
			}
			@Override
			protected void updateUI(Object[] arr) {
				IAuditable creator = (IAuditable) arr[0];
				@SuppressWarnings("unchecked")
				List<BaselineWrapper> components = (List<BaselineWrapper>) arr[1];
				setSnapshotCreator(creator);
				addComponentsFromWrappers(components, false);
				setDirty(false);
			}};
			op.enqueue(getOperationRunner(), Messages.TeamPlaceWorkingCopy_fetchingSnapshot);
	}

	/**
	 * Reference comparison; the change marks the copy dirty and fires SNAPSHOT_CREATOR, and the
	 * snapshot load then resets the dirty flag.
	 */
	private void setSnapshotCreator(IAuditable creator) {
		if (snapshotCreator != creator) {
			snapshotCreator= creator;
			stateChanged();
			notifyListeners(PROPERTY.SNAPSHOT_CREATOR);
		}
	}

	private void initializeFromOriginal(final AbstractPlaceWrapper originalWorkspace, final boolean notifyStateChanged) {
		// Duplication means the new place has the same kind as the original, for example a stream
		// from a stream; only then are collaborations loaded and the other properties copied. A
		// workspace created from a stream takes the components alone.
		final boolean isDuplication = isStream() == originalWorkspace.getWorkspace().isStream();
		UIOperation<WorkspaceData> op =	new UIOperation<WorkspaceData>() {
			@Override
			protected WorkspaceData runInBackground(IProgressMonitor monitor, IStatusCollector problems) throws OperationFailedException {
				try {
					return loadFromRepository(originalWorkspace, true, true, isDuplication, monitor);
				} catch (TeamRepositoryException e) {
					throw new OperationFailedException(StatusUtil.newStatus(this, e));
				}
			}

			@Override
			protected void updateUI(WorkspaceData workspaceData) {
				// Components are always rebound to the original place's connection, so the new
				// place gets them from that workspace or stream.
				List<WorkspaceComponentWrapper> wrappers = new ArrayList<WorkspaceComponentWrapper>();
				for (ComponentWrapper originalComponent : workspaceData.getComponents()) {
					WorkspaceComponentWrapper wrapper = WorkspaceComponentWrapper.newWrapper(workspaceData.getConnection(),
							originalComponent.getComponent());
					wrappers.add(wrapper);
				}

				addComponentsFromWrappers(wrappers, notifyStateChanged);

				if (isDuplication) {
					setPlaceName(NLS.bind(Messages.TeamPlaceWorkingCopy_duplicateOf, workspaceData.getName()));
					// A duplicated workspace is owned by the logged-in contributor, while a
					// duplicated stream keeps the original team owner.
					setOwner(isWorkspace() ? repository.loggedInContributor() : workspaceData.getOwner());
					setReadScope(workspaceData.getReadScope());
					setDescription(workspaceData.getDescription());
					setCollaborations(workspaceData);
					// The copied flow targets do not exist on the new place yet, so all of them
					// are recorded for creation on save.
					collaborationsToAdd.addAll(collaborations.toCollection());
					if (isStream()) {
						setAutoLockPatterns(workspaceData.getAutoLockPatterns());
					}
				}
			}
		};

		String jobName= isStream() ? Messages.TeamPlaceWorkingCopy_InitializingNewStreamJobName : Messages.TeamPlaceWorkingCopy_InitializingNewWorkspaceJobName;
		op.enqueue(getOperationRunner(), jobName);
	}

	/**
	 * Loads everything with a forced refresh, then registers itemListener on the workspace item
	 * and on all component items, and ownerVizListener for the two workspace-manager topics;
	 * dispose removes exactly these registrations. The UI step wires the connection, sets every
	 * original value, builds component entries (adding details when available) and ends with the
	 * copy clean.
	 */
	private void initForEdit() {
		final AbstractPlaceWrapper wrapper = getWorkspaceWrapper();
		UIOperation<WorkspaceData> op = null;
		op = new UIOperation<WorkspaceData>() {
			@Override
			protected WorkspaceData runInBackground(IProgressMonitor reporter, IStatusCollector problems)
			throws OperationFailedException {
				try {
					WorkspaceData result = loadFromRepository(wrapper, true, true, true, reporter);
					ITeamRepository repoToListenTo = wrapper.getRepository();
					// Registration happens after the load succeeds, so a failed load leaves no
					// listeners behind.
					repoToListenTo.itemManager().addItemChangeListener(wrapper.getWorkspace(), itemListener);
					repoToListenTo.itemManager().addItemChangeListener(IComponent.ITEM_TYPE, itemListener);

					IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repoToListenTo);
					wm.addGenericListener("component_owner", ownerVizListener); //$NON-NLS-1$
					wm.addGenericListener("component_visibility", ownerVizListener); //$NON-NLS-1$
					return result;
				} catch (TeamRepositoryException e) {
					throw new OperationFailedException(StatusUtil.newStatus(this, e));
				}
			}

			@Override
			protected void updateUI(WorkspaceData workspaceData) {
				if (workspaceData == null) {
					return;
				}
				// The connection is set before the entries are built so each new ComponentEntry is
				// bound to it.
				setWorkspaceConnection(workspaceData.getConnection());
				setOriginalPlaceName(workspaceData.getName());
				setOriginalOwner(workspaceData.getOwner());
				setOriginalParentOwner(workspaceData.getParentOwner());
				setOriginalReadScope(workspaceData.getReadScope());
				setOriginalDescription(workspaceData.getDescription());
				setOriginalAutoLockPatterns(workspaceData.getAutoLockPatterns());
				setCollaborations(workspaceData);
				setAllBases(workspaceData.getAllBases());

				for (ComponentWrapper component : workspaceData.getComponents()) {
					ComponentDetails details = workspaceData.getComponentDetails().get(component);
					ComponentEntry componentEntry = new ComponentEntry(component,
							repository, workspaceConnection);
					if (details != null) {
						componentEntry.setDetails(details);
					}
					components.add(componentEntry);
				}
				setDirty(false);
			}
		};

		op.enqueue(getOperationRunner(), NLS.bind(Messages.TeamPlaceWorkingCopy_loading, wrapper.getWorkspace().getName()));
	}

	/**
	 * Reloads without forcing a refresh and only the parts asked for. The name, description and
	 * owner are always updated; lock patterns, parent owner and read scope only for streams.
	 * Pending overrides stay in place because only original values are replaced.
	 */
	private void synchronizeToRepository(boolean syncComponents, boolean syncCollabs) {
		final AbstractPlaceWrapper wrapper = getWorkspaceWrapper();
		if(wrapper == null) {
			return;
		}
		UIOperation<WorkspaceData> op = new UIOperation<WorkspaceData>() {
			@Override
			protected WorkspaceData runInBackground(IProgressMonitor reporter, IStatusCollector problems)
			throws OperationFailedException {
				try {
					// The refresh argument is false, so the place's cached connection can be
					// reused instead of a forced refresh.
					return loadFromRepository(wrapper, false, syncComponents, syncCollabs, reporter);
				}
				catch (TeamRepositoryException e) {
					throw new OperationFailedException(StatusUtil.newStatus(this, e));
				}
			}

			@Override
			protected void updateUI(WorkspaceData workspaceData) {
				if (workspaceData == null) {
					return;
				}
				setOriginalPlaceName(workspaceData.getName());
				setOriginalDescription(workspaceData.getDescription());
				setOriginalOwner(workspaceData.getOwner());

				if (isStream()) {
					setOriginalAutoLockPatterns(workspaceData.getAutoLockPatterns());
					setOriginalParentOwner(workspaceData.getParentOwner());
					setOriginalReadScope(workspaceData.getReadScope());
				}

				// Merges loaded components with local edits: local entries missing remotely are
				// dropped unless the user added them; matching entries take the remote name and
				// details unless the user renamed them; pending removals already gone remotely are
				// dropped; remote components not yet shown are added unless pending removal.
				// Components whose details or connection are missing are not loaded at all.
				if (syncComponents) {
					List<ComponentEntry> loadedComponents = new ArrayList<ComponentEntry>();
					IWorkspaceConnection wc = workspaceData.getConnection();
					for (ComponentWrapper component : workspaceData.getComponents()) {
						ComponentDetails details = workspaceData.getComponentDetails().get(component);
						if (details == null || wc == null) {
							continue;
						}
						ComponentEntry componentEntry = new ComponentEntry(component,
								repository, wc);
						componentEntry.setDetails(details);
						loadedComponents.add(componentEntry);
					}

					List<ComponentEntry> toRemove = new ArrayList<ComponentEntry>();
					for(ComponentEntry componentEntry : components.toCollection()) {
						SameComponentItemId component= new SameComponentItemId(componentEntry);
						if(!CollectionUtil.contains(loadedComponents, component)) {
							// Only remove the component if it hasn't been added by the user
							if(!CollectionUtil.contains(componentsToAdd, component)) {
								toRemove.add(componentEntry);
							}
						} else {
							ComponentEntry findFirst = (ComponentEntry) CollectionUtil.findFirst(loadedComponents, component);
							// If the component hasn't been user modified, reflect the loaded workspace state
							if(!CollectionUtil.contains(componentsToUpdate, component)) {
								componentEntry.setName(findFirst.getName());
								componentEntry.setDetails(findFirst.getDetails());
							}
						}
					}

					// Check for any components pending user removal that are no longer in the repository
					for(ComponentEntry componentEntry : componentsToRemove) {
						if(!CollectionUtil.contains(loadedComponents, new SameComponentItemId(componentEntry))) {
							toRemove.add(componentEntry);
						}
					}

					for(ComponentEntry componentEntry : toRemove) {
						components.remove(componentEntry);
						componentsToRemove.remove(componentEntry);
						componentsToUpdate.remove(componentEntry);
					}

					for(ComponentEntry componentEntry : loadedComponents) {
						IFilter<ComponentEntry> tester= new SameComponentItemId(componentEntry);
						if(!CollectionUtil.contains(componentsToRemove, tester)) {
							boolean contains = CollectionUtil.contains(components.toCollection(), tester);
							if(!contains) {
								components.add(componentEntry);
							}
						}
					}

					// Check for any components pending user addition and remove
					Iterator<ComponentEntry> compIter = componentsToAdd.iterator();
					while(compIter.hasNext()) {
						ComponentEntry componentToAdd = compIter.next();
						ComponentEntry persistedComponent = (ComponentEntry) CollectionUtil.findFirst(loadedComponents, new SameComponentItemId(componentToAdd));
						if(persistedComponent != null) {
							compIter.remove();
							components.remove(componentToAdd);
							components.add(persistedComponent);
						}
					}


				}
				// Resyncing collaborations discards every pending collaboration edit and rebuilds
				// the set from the repository.
				if (syncCollabs) {
					collaborations.clear();
					collaborationsToAdd.clear();
					collaborationsToRemove.clear();
					collaborationsToUpdate.clear();
					setCollaborations(workspaceData);
				}
			}
		};
		op.enqueue(getOperationRunner(), NLS.bind(Messages.TeamPlaceWorkingCopy_updating, wrapper.getWorkspace().getName()));
	}

	/**
	 * Runs in the background and touches no instance state. Progress totals 100: 5 for login, 10
	 * for the connection, 10 for the owner, 50 shared across repositories, 5 for a stream's parent
	 * owner, 10 for bases and 10 for component details; setWorkRemaining rebalances after the
	 * optional steps. Null description and lock patterns become "", and an owner that is not found
	 * stays null.
	 */
	private static WorkspaceData loadFromRepository(AbstractPlaceWrapper workspaceWrapper,
			boolean refresh, boolean loadComponents, boolean loadCollabs, IProgressMonitor monitor) throws TeamRepositoryException {

		SubMonitor progress = SubMonitor.convert(monitor, 100);

		ITeamRepository repo = workspaceWrapper.getRepository();

		if (!repo.loggedIn()) {
			repo.login(progress.newChild(5));
		}
		progress.setWorkRemaining(95);

		IWorkspaceConnection connection = workspaceWrapper.getWorkspaceConnection(progress.newChild(10),	refresh);
		String name = connection.getName();
		String description = connection.getDescription();
		if (description == null) {
			description = ""; //$NON-NLS-1$
		}
		String autoLockPatterns = connection.getExclusiveFileLockPatterns();
		if (autoLockPatterns == null) {
			autoLockPatterns = ""; //$NON-NLS-1$
		}

		IAuditable owner = null;

		try {
			owner = (IAuditable) repo.itemManager().fetchCompleteItem(connection.getOwner(), IItemManager.DEFAULT, progress.newChild(10));
		} catch (ItemNotFoundException e) {
			// the owner stays unset
		}
		progress.setWorkRemaining(75);
		// Flow-target workspace handles grouped by repository. The local repository is always
		// present, so the loop below runs at least once and the components are always fetched.
		Map<ITeamRepository, Map<UUID, IWorkspaceHandle>> collaborationHandles = new HashMap<ITeamRepository, Map<UUID, IWorkspaceHandle>>();
		collaborationHandles.put(repo, new HashMap<UUID, IWorkspaceHandle>());
		IFlowTable flowTable = null;
		if (loadCollabs) {
			flowTable = connection.getFlowTable();
			// Accept sources and deliver targets both feed the same map, and addCollaboration
			// keeps one handle per item id, so a target listed in both directions yields one
			// entry.
			for (Object item : flowTable.acceptSources()) {
				if (item instanceof IFlowEntry) {
					IFlowEntry flowEntry = (IFlowEntry) item;
					addCollaboration(repo, flowEntry, collaborationHandles);
				}
			}
			for (Object item : flowTable.deliverTargets()) {
				if (item instanceof IFlowEntry) {
					IFlowEntry flowEntry = (IFlowEntry) item;
					addCollaboration(repo, flowEntry, collaborationHandles);
				}
			}
		}
		List<ComponentWrapper> componentWrappers = new ArrayList<ComponentWrapper>();
		Map<IWorkspaceHandle, IWorkspace> workspaces = new HashMap<IWorkspaceHandle, IWorkspace>();

		// Each repository gets one unit of the 50 reserved for this loop.
		final SubMonitor loopProgress = progress.newChild(50).setWorkRemaining(collaborationHandles.size());
		for (Map.Entry<ITeamRepository, Map<UUID, IWorkspaceHandle>> entry : collaborationHandles.entrySet()) {
			ITeamRepository tr = entry.getKey();
			List<IWorkspaceHandle> workspaceHandles = new ArrayList<IWorkspaceHandle>(entry.getValue().values());

			Map<UUID, IWorkspace> fetchedWorkspaces = new HashMap<UUID, IWorkspace>(workspaceHandles.size());

			// The local repository is found by identity; addCollaboration maps entries without a
			// remote URI to this same object, and its components and flow workspaces are fetched
			// in one call.
			if (tr == repo) {
				List<IItemHandle> handlesToFetch = new ArrayList<IItemHandle>();
				List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(connection.getComponents().size());
				for (Object item : connection.getComponents()) {
					if (item instanceof IComponentHandle) {
						componentHandles.add((IComponentHandle) item);
					}
				}
				handlesToFetch.addAll(componentHandles);
				handlesToFetch.addAll(workspaceHandles);

				List fetchedItems = tr.itemManager().fetchCompleteItems(handlesToFetch, IItemManager.DEFAULT, loopProgress.newChild(1));

				for (Object item : fetchedItems) {
					if (item instanceof IComponent) {
						IComponent component = (IComponent) item;
						componentWrappers.add(new ComponentWrapper(tr, component));
					}
					else if (item instanceof IWorkspace) {
						IWorkspace workspace = (IWorkspace) item;
						fetchedWorkspaces.put(workspace.getItemId(), workspace);
					}
				}
			}
			else {
				// A remote repository that is logged out or unreachable is not an error:
				// fetchedWorkspaces becomes null, and each of its handles maps to a null
				// workspace, giving entries without a wrapper. Other repository errors abort the
				// whole load.
				try {
					List fetchedItems = tr.itemManager().fetchCompleteItems(workspaceHandles, IItemManager.DEFAULT, loopProgress.newChild(1));

					for (Object item : fetchedItems) {
						if (item instanceof IWorkspace) {
							IWorkspace workspace = (IWorkspace) item;
							fetchedWorkspaces.put(workspace.getItemId(), workspace);
						}
					}
				} catch (TeamRepositoryException e) {
					// on NotLoggedInException and ConnectionException the collaborations
					// of that repository are kept without their workspaces
					if (!(e instanceof NotLoggedInException) && !(e instanceof ConnectionException)) {
						throw e;
					}
					fetchedWorkspaces = null;
				}
			}

			for (IWorkspaceHandle handle : workspaceHandles) {
				if (fetchedWorkspaces != null) {
					// A handle whose item was not returned also maps to null, because get finds
					// nothing.
					workspaces.put(handle, fetchedWorkspaces.get(handle.getItemId()));
				}
				else {
					workspaces.put(handle, null);
				}
			}
		}
		IAuditable parentOwner = null;
		IReadScope readScope = connection.getReadScope();
		// For a stream, the owner is treated as a team area and its project area is fetched as the
		// parent owner.
		if (connection.isStream()) {
			IItemManager itemManager = connection.teamRepository().itemManager();
			IProcessArea teamArea = (IProcessArea)owner;
			parentOwner = (IAuditable) itemManager.fetchCompleteItem(teamArea.getProjectArea(), IItemManager.DEFAULT, progress.newChild(5));
		}

		progress.setWorkRemaining(20);
		List<IBaselineHandle> allBasesToFetch = new ArrayList<IBaselineHandle>();
		// Collects the basis baseline of every component in the place and fetches them from the
		// local repository.
		for(ICurrentComponentInfo info : connection.getComponentsInfo()) {
			allBasesToFetch.add(info.basis());
		}
		List<IBaseline> allBases = repo.itemManager().fetchCompleteItems(allBasesToFetch, IItemManager.DEFAULT, progress.newChild(10));
		Map<ComponentWrapper, ComponentDetails> componentDetails = ComponentDetailsFunction.fetchComponentDetails(componentWrappers, progress.newChild(10));

		CollaborationEntry defaultCollaborationEntry = null;
		CollaborationEntry currentCollaborationEntry = null;
		List<CollaborationEntry> collaborationEntries = new ArrayList<CollaborationEntry>();
		// Builds one entry per workspace handle from every repository and marks the default and
		// current entries by matching item ids with the flow table's default and current accept
		// flows. Entry order follows the map's iteration order.
		if (loadCollabs) {
			IFlowNodeHandle defaultCollaboration =
				flowTable.getDefaultAcceptFlow() == null ? null : flowTable.getDefaultAcceptFlow().getFlowNode();
			IFlowNodeHandle currentCollaboration = flowTable.getCurrentAcceptFlow() == null ? null : flowTable.getCurrentAcceptFlow().getFlowNode();
			for (Map.Entry<IWorkspaceHandle, IWorkspace> e : workspaces.entrySet()) {
				IWorkspaceHandle handle = e.getKey();
				IWorkspace workspace = e.getValue();
				AbstractPlaceWrapper wrapper = workspace == null ? null : AbstractPlaceWrapper.newWrapper(workspace);
				Collection<IComponentHandle> componentScopes = flowTable.getComponentScopes(handle);
				CollaborationEntry entry = new CollaborationEntry(handle, wrapper, componentScopes);
				collaborationEntries.add(entry);
				if (handle.sameItemId(defaultCollaboration)) {
					defaultCollaborationEntry = entry;
				}
				if (handle.sameItemId(currentCollaboration)) {
					currentCollaborationEntry = entry;
				}
			}
		}
		return new WorkspaceData(connection, name, description, autoLockPatterns, owner,
				parentOwner, readScope, componentWrappers, collaborationEntries, defaultCollaborationEntry,
				currentCollaborationEntry, componentDetails, allBases);
	}

	/**
	 * Carries one load's results from the background job to updateUI; it only exposes the values
	 * passed to its constructor.
	 */
	private static class WorkspaceData {
		private IWorkspaceConnection connection;
		private String name;
		private IAuditable owner;
		private IAuditable parentOwner;
		private String description;
		private String autoLockPatterns;
		private IReadScope readScope;
		private List<ComponentWrapper> components;
		private Map<ComponentWrapper, ComponentDetails> componentDetails;
		private List<CollaborationEntry> collaborations;
		private CollaborationEntry defaultCollaboration;
		private CollaborationEntry currentCollaboration;
		private List<IBaseline> allBases;

		public WorkspaceData(IWorkspaceConnection connection,
				String name,
				String description,
				String autoLockPatterns,
				IAuditable owner,
				IAuditable parentOwner,
				IReadScope readScope,
				List<ComponentWrapper> components,
				List<CollaborationEntry> collaborations,
				CollaborationEntry defaultCollaboration,
				CollaborationEntry currentCollaboration,
				Map<ComponentWrapper, ComponentDetails> componentDetails,
				List<IBaseline> allBases) {
			this.connection = connection;
			this.name = name;
			this.owner = owner;
			this.parentOwner = parentOwner;
			this.readScope = readScope;
			this.description = description;
			this.autoLockPatterns = autoLockPatterns;
			this.components = components;
			this.componentDetails = componentDetails;
			this.collaborations = collaborations;
			this.defaultCollaboration = defaultCollaboration;
			this.currentCollaboration = currentCollaboration;
			this.allBases = allBases;
		}
		public String getName() {
			return name;
		}
		public String getDescription() {
			return description;
		}
		public String getAutoLockPatterns() {
			return autoLockPatterns;
		}
		public IReadScope getReadScope() {
			return readScope;
		}
		public IWorkspaceConnection getConnection() {
			return connection;
		}
		public List<CollaborationEntry> getCollaborations() {
			return collaborations;
		}
		public CollaborationEntry getDefaultCollaboration() {
			return defaultCollaboration;
		}
		public CollaborationEntry getCurrentCollaboration() {
			return currentCollaboration;
		}
		public IAuditable getOwner() {
			return owner;
		}
		public IAuditable getParentOwner() {
			return parentOwner;
		}
		public List<ComponentWrapper> getComponents() {
			return components;
		}

		public Map<ComponentWrapper, ComponentDetails> getComponentDetails() {
			return componentDetails;
		}

		public List<IBaseline> getAllBases() {
			return allBases;
		}
	}

	/**
	 * Ignores flow nodes that are not workspaces. Without a remote URI the target is local; with a
	 * URI it is looked up by URI, plus the repository UUID when one is given. A lookup that throws
	 * IllegalArgumentException is logged and the target dropped. The first handle seen for an item
	 * id is kept.
	 */
	private static void addCollaboration(ITeamRepository localRepo, IFlowEntry entry, Map<ITeamRepository, Map<UUID, IWorkspaceHandle>> collaborationHandles) {
		if (entry.getFlowNode() instanceof IWorkspaceHandle) {
			IWorkspaceHandle handle = (IWorkspaceHandle)entry.getFlowNode();
			String remoteRepositoryURI = entry.getRemoteRepositoryURI();
			UUID remoteRepositoryUUID = entry.getRemoteRepositoryIdentifier();
			ITeamRepository repo = null;
			try {
				if (remoteRepositoryURI == null) {
					repo = localRepo;
				} else {
					if (remoteRepositoryUUID == null) {
						repo = RepositoryUtils.getTeamRepository(remoteRepositoryURI);
					} else {
						repo = RepositoryUtils.getTeamRepository(remoteRepositoryURI, remoteRepositoryUUID);
					}
				}
			} catch (IllegalArgumentException e) {
				StatusUtil.log(UiPlugin.getDefault(), e);
			}
			if (repo != null) {
				Map<UUID, IWorkspaceHandle> map = collaborationHandles.get(repo);
				if (map == null) {
					map = new HashMap<UUID, IWorkspaceHandle>();
					collaborationHandles.put(repo, map);
				}
				if (!map.containsKey(handle.getItemId())) {
					map.put(handle.getItemId(), handle);
				}
			}
		}
	}

	public boolean getLoadOnSave() {
		return loadOnSave;
	}

	public void setLoadOnSave(boolean loadOnSave) {
		this.loadOnSave= loadOnSave;
	}

	public List<ComponentEntry> getComponentsToAdd() {
		return componentsToAdd;
	}

	public List<ComponentEntry> getComponentsToRemove() {
		return componentsToRemove;
	}

	public List<ComponentEntry> getComponentsToUpdate() {
		return componentsToUpdate;
	}

	/**
	 * Every user-visible change goes through here, so the copy is marked dirty and its validity is
	 * recomputed after each one.
	 */
	private void stateChanged() {
		setDirty(true);
		setValid(checkValid());
	}

	/**
	 * A lighter check than validateForSave: valid needs only a non-empty name, a repository and an
	 * owner, pending or original.
	 */
	private boolean checkValid() {
		if (getPlaceName().length() > 0 &&
				getRepository() != null &&
				getOwner() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Only workspaces and streams accept components. Baselines whose component is already in the
	 * place and has subcomponents trigger one backup-baseline warning before anything is added.
	 * The hierarchy is fetched at most once and reused; isReplacement returns false without a
	 * connection, so the connection is non-null whenever it is fetched.
	 */
	public void addComponentsFromBaselines(final Collection<BaselineWrapper> baselines, boolean addHierarchy, boolean promptForReplace, boolean notifyStateChanged) {
		if (baselines == null || baselines.isEmpty()) {
			return;
		}
		Assert.isTrue(getMode().getType().equals(TYPE.WORKSPACE) || getMode().getType().equals(TYPE.STREAM),
				"Can only add components into a repository workspace or stream"); //$NON-NLS-1$

		List<IComponent> hierarchicalComponentsToReplace = new ArrayList<IComponent>();
		IComponentHierarchyResult cachedHierarchyResult = null;
		for(BaselineWrapper baseline : baselines) {
			IComponent componentFromBaseline = baseline.getComponent();
			if(isReplacement(componentFromBaseline)) {
				if(cachedHierarchyResult == null) {
					cachedHierarchyResult = workspaceConnection.getComponentHierarchy(null);
				}
				Map<UUID, Collection<IComponentHandle>> hierarchy = cachedHierarchyResult.getParentToChildrenMap();
				if(hierarchy.get(componentFromBaseline.getItemId()) != null && !hierarchy.get(componentFromBaseline.getItemId()).isEmpty()) {
					hierarchicalComponentsToReplace.add(componentFromBaseline);
				}
			}
		}
		if (hierarchicalComponentsToReplace.isEmpty() || promptForNoBackupBaselineOnReplace(hierarchicalComponentsToReplace)) {
			doAddComponentsFromBaselines(baselines, addHierarchy, promptForReplace, notifyStateChanged);
		}
	}

	/**
	 * Creates components and their subcomponents (if requested) from a collection of baselines. Precondition:
	 * multiple baselines must be in the same repository.
	 *
	 * @param selectedBaselines
	 *            baselines to add into the working copy
	 * @param addHierarchy
	 *            add the complete subcomponent hierarchy for each baseline
	 * @param promptForReplace
	 *            if true, user will be prompted to replace components in the hierarchy that are already present
	 * @param notifyStateChanged
	 *            if true, stateChanged() will be invoked, otherwise it will not.
	 */
	private void doAddComponentsFromBaselines(final Collection<BaselineWrapper> selectedBaselines, boolean addHierarchy,
			boolean promptForReplace, boolean notifyStateChanged) {
		// Without the hierarchy, existing matches are either confirmed by the user or replaced
		// silently, and the baselines are added directly.
		if (!addHierarchy) {
			if (promptForReplace) {
				if(checkReplaceExistingComponents(selectedBaselines)) {
					addComponentsFromWrappers(selectedBaselines, notifyStateChanged);
				}
			} else {
				removeComponentsFromWrappersForReplace(selectedBaselines);
				addComponentsFromWrappers(selectedBaselines, notifyStateChanged);
			}
			return;
		}

		// The selected baselines are never fetched as sub-baselines, and each sub-baseline found
		// joins this set, so one shared by two selected baselines is fetched only once.
		final Map<UUID, BaselineWrapper> subBaselinesToAdd = new HashMap<UUID, BaselineWrapper>();
		final Set<UUID> inaccessibleSubBaselines = new HashSet<UUID>();
		final Set<UUID> inaccessibleSubComponents = new HashSet<UUID>();
		Set<UUID> baselinesNotToFetch = new HashSet<UUID>(selectedBaselines.size());
		for(BaselineWrapper baselineWrapper : selectedBaselines) {
			baselinesNotToFetch.add(baselineWrapper.getBaseline().getItemId());
		}
		UIOperation<Object> op = new UIOperation<Object>() {
			@Override
			protected Object runInBackground(IProgressMonitor monitor, IStatusCollector problems) throws OperationFailedException {
				try {
					SubMonitor progress = SubMonitor.convert(monitor, selectedBaselines.size());

					for (BaselineWrapper selectedBaseline : selectedBaselines) {
						// Four units per selected baseline: the connection, the hierarchy, the
						// sub-baseline fetch and the component fetch.
						SubMonitor loopProgres = progress.newChild(1).setWorkRemaining(4);
						IBaselineConnection baselineConnection = selectedBaseline.getBaselineConnection(loopProgres.newChild(1));
						IBaselineHierarchyResult baselineHierarchy = baselineConnection.getBaselineHierarchy(loopProgres.newChild(1));
						Collection<IBaselineHandle> subBaselines = baselineHierarchy.getFlattenedElementsMap().values();
						Map<UUID, IBaselineHandle> subBaselinesToFetch = new HashMap<UUID, IBaselineHandle>(subBaselines.size());
						for (IBaselineHandle baselineHandle : subBaselines) {
							if(!baselinesNotToFetch.contains(baselineHandle.getItemId())) {
								subBaselinesToFetch.put(baselineHandle.getItemId(), baselineHandle);
								baselinesNotToFetch.add(baselineHandle.getItemId());
							}
						}
						if (!subBaselinesToFetch.isEmpty()) {
							Map<UUID, IBaseline> fetchedSubBaselines = new HashMap<UUID, IBaseline>();

							Map<UUID, IComponent> fetchedSubComponents = new HashMap<UUID, IComponent>();

							IItemManager itemManager = baselineConnection.teamRepository().itemManager();
							IFetchResult fetchResult = itemManager.fetchCompleteItemsPermissionAware(new ArrayList<IBaselineHandle>(subBaselinesToFetch.values()), IItemManager.DEFAULT, loopProgres.newChild(1));

							List<IComponentHandle> subComponentsToFetch = new ArrayList<IComponentHandle>();
							for (Object retrievedItem : fetchResult.getRetrievedItems()) {
								if (retrievedItem instanceof IBaseline) {
									IBaseline subBaseline = (IBaseline) retrievedItem;
									fetchedSubBaselines.put(subBaseline.getItemId(), subBaseline);
									subComponentsToFetch.add(subBaseline.getComponent());
								}
							}

							for (Object missingItem : fetchResult.getMissingItems()) {
								if (missingItem instanceof IBaselineHandle) {
									IBaselineHandle subBaseline = (IBaselineHandle) missingItem;
									inaccessibleSubBaselines.add(subBaseline.getItemId());
								}
							}

							fetchResult = itemManager.fetchCompleteItemsPermissionAware(
									subComponentsToFetch, IItemManager.DEFAULT, loopProgres.newChild(1));

							for (Object retrievedItem : fetchResult.getRetrievedItems()) {
								if (retrievedItem instanceof IComponent) {
									IComponent subComponent = (IComponent) retrievedItem;
									fetchedSubComponents.put(subComponent.getItemId(), subComponent);
								}
							}

							for (Object missingItem : fetchResult.getMissingItems()) {
								if (missingItem instanceof IComponentHandle) {
									IComponentHandle subComponent = (IComponentHandle) missingItem;
									inaccessibleSubComponents.add(subComponent.getItemId());
								}
							}

							// A sub-baseline is added only when its component could also be read;
							// unreadable components are left out without a message.
							for (IBaseline baseline : fetchedSubBaselines.values()) {
								IComponent component = fetchedSubComponents.get(baseline.getComponent().getItemId());
								if (component != null) { // if component is not accessible, then don't add baseline
									subBaselinesToAdd.put(baseline.getItemId(), new BaselineWrapper(baselineConnection.teamRepository(), baseline, component));
								}
							}
						}
						loopProgres.done();
					}
				}
				catch (TeamRepositoryException e) {
					throw new OperationFailedException(StatusUtil.newStatus(this, e));
				}

				return null;
			}

			@Override
			protected void updateUI(Object notUsed) {
				// Any unreadable sub-baseline shows an error and nothing at all is added, not even
				// the selected baselines.
				if (!inaccessibleSubBaselines.isEmpty()) {
					String dialogTitle = Messages.TeamPlaceWorkingCopy_InaccessibleSubcomponentsDialogTitle;
					String dialogMessage = Messages.TeamPlaceWorkingCopy_InaccessibleSubcomponentsDialogMessage;
					MessageDialog.openError(getShell(), dialogTitle, dialogMessage);
				} else {
					addComponentsAndSubcomponentsFromWrappers(selectedBaselines, subBaselinesToAdd.values(), promptForReplace, notifyStateChanged);
				}
			}
		};
		op.enqueue(getOperationRunner(), Messages.TeamPlaceWorkingCopy_AddComponentHierarchyJobName);
	}

	/**
	 * Returns true when no wrapper matches an existing entry. Otherwise the user is asked, and on
	 * confirmation the matches are removed as replacements before true is returned. Snapshot mode
	 * and a declined dialog return false, so the caller adds nothing.
	 */
	private boolean checkReplaceExistingComponents(Collection<? extends AbstractWrapper> wrappers) {
		List<ComponentEntry> matching= new ArrayList<ComponentEntry>();
		if (wrappers != null) {
			for(AbstractWrapper wrapper : wrappers) {
				IComponent component= WorkspaceUtil.getComponent(wrapper);
				if (component != null) {
					ComponentEntry entry= findMatchingEntry(component);
					if (entry != null) {
						matching.add(entry);
					}
				}
			}
		}
		if (!matching.isEmpty()) {
			String dialogTitle = matching.size() == 1 ? Messages.TeamPlaceWorkingCopy_replaceComponentTitle : Messages.TeamPlaceWorkingCopy_replaceComponentsTitle;
			String dialogMessage= null;
			switch (getMode().getType()) {
			case WORKSPACE:
				if (matching.size() == 1) {
					ComponentEntry entry= matching.get(0);
					dialogMessage= NLS.bind(Messages.TeamPlaceWorkingCopy_replaceComponentMsgRepositoryWorkspace, entry.getName());
				} else {
					dialogMessage= Messages.TeamPlaceWorkingCopy_replaceComponentsMsgRepositoryWorkspace;
				}
				break;
			case STREAM:
				if (matching.size() == 1) {
					ComponentEntry entry= matching.get(0);
					dialogMessage= NLS.bind(Messages.TeamPlaceWorkingCopy_replaceComponentMsgStream, entry.getName());
				} else {
					dialogMessage= Messages.TeamPlaceWorkingCopy_replaceComponentsMsgStream;
				}
				break;
			default:
				return false;
			}

			if (MessageDialog.openConfirm(getShell(), dialogTitle, dialogMessage)) {
				removeComponentsForReplace(matching);
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the first entry, in set iteration order, whose matches accepts the component, or
	 * null.
	 */
	private ComponentEntry findMatchingEntry(IComponent component) {
		for(Object o : getComponents()) {
			if (o instanceof ComponentEntry) {
				ComponentEntry entry= (ComponentEntry) o;
				if (entry.matches(component)) {
					return entry;
				}
			}
		}
		return null;
	}

	/**
	 * Adds the baselines of the snapshot.
	 *
	 * @param snapshot
	 *            Snapshot from which to add the baselines. Snapshot must have been fetched from the server.
	 * @param notifyStateChanged
	 *            If true, stateChanged() will be invoked, otherwise it will not.
	 */
	public void addComponentsFromSnapshot(final IBaselineSet snapshot, final boolean promptForReplace, final boolean notifyStateChanged) {
		// Baselines are always added without their hierarchy, and an empty snapshot adds nothing.
		UIOperation<List<BaselineWrapper>> op= new UIOperation<List<BaselineWrapper>>() {
			@Override
			protected List<BaselineWrapper> runInBackground(IProgressMonitor monitor, IStatusCollector problems) throws OperationFailedException {
				try {
					return fetchBaselinesFromSnapshot(snapshot, monitor);
				} catch (TeamRepositoryException e) {
					throw new OperationFailedException(StatusUtil.newStatus(this, e));
				}
			}

			@Override
			protected void updateUI(List<BaselineWrapper> baselines) {
				if (!baselines.isEmpty()) {
					addComponentsFromBaselines(baselines, false, promptForReplace, notifyStateChanged);
				}
			}};
		op.enqueue(getOperationRunner(), Messages.TeamPlaceWorkingCopy_addingComponentsFromSnapshot);
	}

	/**
	 * Progress is 1 + 2n units: one for the batch fetch and two per baseline for its connection
	 * and component, so three baselines give 7. The fetch is permission-aware, and baselines that
	 * cannot be read are skipped without an error.
	 */
	private List<BaselineWrapper> fetchBaselinesFromSnapshot(IBaselineSet snapshot, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress= SubMonitor.convert(monitor, 1 + snapshot.getBaselines().size() * 2);
		ITeamRepository repository= ClientRepositoryUtil.getRepository(snapshot);
		IFetchResult fetchResult= repository.itemManager().fetchCompleteItemsPermissionAware(
				snapshot.getBaselines(), IItemManager.DEFAULT, progress.newChild(1));
		List<BaselineWrapper> result= new ArrayList<BaselineWrapper>();
		for (Object o : fetchResult.getRetrievedItems()) {
			if (o instanceof IBaseline) {
				IBaseline baseline= (IBaseline) o;
				IBaselineConnection connection= SCMPlatform.getWorkspaceManager(repository).
				    getBaselineConnection(baseline, progress.newChild(1));
				IComponent component= (IComponent) repository.itemManager().fetchCompleteItem(
						connection.getComponent(), IItemManager.DEFAULT, progress.newChild(1));
				BaselineWrapper wrapper= new BaselineWrapper(baseline, connection, component);
				result.add(wrapper);
			}
		}
		progress.done();
		return result;
	}

	/**
	 * Mirrors addComponentsFromBaselines for components taken from another workspace or stream,
	 * including the single hierarchy fetch and the one backup-baseline warning.
	 */
	public void addComponentsFromWorkspace(final Collection<WorkspaceComponentWrapper> selectedComponents, boolean addHierarchy, boolean promptForReplace, boolean notifyStateChanged) {
		if (selectedComponents == null || selectedComponents.isEmpty()) {
			return;
		}
		Assert.isTrue(getMode().getType().equals(TYPE.WORKSPACE) || getMode().getType().equals(TYPE.STREAM),
				"Can only add components into a repository workspace or stream"); //$NON-NLS-1$

		List<IComponent> hierarchicalComponentsToReplace = new ArrayList<IComponent>();
		IComponentHierarchyResult cachedHierarchyResult = null;
		for(WorkspaceComponentWrapper wrapper : selectedComponents) {
			IComponent component = wrapper.getComponent();
			if(isReplacement(component)) {
				if(cachedHierarchyResult == null) {
					cachedHierarchyResult = workspaceConnection.getComponentHierarchy(null);
				}
				Map<UUID, Collection<IComponentHandle>> hierarchy = cachedHierarchyResult.getParentToChildrenMap();
				if(hierarchy.get(component.getItemId()) != null && !hierarchy.get(component.getItemId()).isEmpty()) {
					hierarchicalComponentsToReplace.add(component);
				}
			}
		}
		if (hierarchicalComponentsToReplace.isEmpty() || promptForNoBackupBaselineOnReplace(hierarchicalComponentsToReplace)) {
			doAddComponentsFromWorkspace(selectedComponents, addHierarchy, promptForReplace, notifyStateChanged);
		}
	}

	/**
	 * With one component the message names it, otherwise a plural message is used. As in the
	 * remove prompt, only return code 2 continues and stores the inverted toggle; anything else
	 * returns false. An empty list or a disabled preference returns true without asking.
	 */
	protected boolean promptForNoBackupBaselineOnReplace(List<IComponent> hierarchicalComponents) {
		boolean continueToReplaceComponents = true;
		if (!hierarchicalComponents.isEmpty()){
			IPreferenceStore store= UiPlugin.getDefault().getPreferenceStore();
			boolean prompt= store.getBoolean("warn_no_backup_baseline_before_replace"); //$NON-NLS-1$
			if (prompt) {
				String dialogTitle = WarnWorkspaceUpdate.getNoBackupBaselineForReplaceTitle();
				String dialogMessage = hierarchicalComponents.size() == 1
				? WarnWorkspaceUpdate.getNoBackupBaselineForReplaceSingleMessage(hierarchicalComponents.iterator().next())
				: WarnWorkspaceUpdate.getNoBackupBaselineForReplacePluralMessage();
				String[] yesNoButtons= { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL };
				final MessageDialogWithToggle dialog= new MessageDialogWithToggle(getShell(), dialogTitle, null, dialogMessage, MessageDialog.WARNING, yesNoButtons, 1, Messages.PreferencesListener_18, false);
				dialog.open();
				if (dialog.getReturnCode() == 2) {
					store.setValue("warn_no_backup_baseline_before_replace", !dialog.getToggleState()); //$NON-NLS-1$
				} else {
					continueToReplaceComponents = false;
				}
			}
		}
		return continueToReplaceComponents;
	}

	/**
	 * Creates components and their subcomponents (if requested) from a collection of components in the same workspace or stream.
	 *
	 * @param selectedComponents
	 *            collection of components in the same workspace or stream to add into the working copy
	 * @param addHierarchy
	 *            add the complete subcomponent hierarchy for each component in the collection
	 * @param promptForReplace
	 *            if true, user will be prompted to replace components in the hierarchy that are already present
	 * @param notifyStateChanged
	 *            if true, stateChanged() will be invoked, otherwise it will not.
	 */
	private void doAddComponentsFromWorkspace(final Collection<WorkspaceComponentWrapper> selectedComponents, boolean addHierarchy,
			boolean promptForReplace, boolean notifyStateChanged) {
		// All selected components must come from the connection of the first one, which the loop
		// below asserts. Their ids start the skip set, so a selection is never fetched again as
		// its own subcomponent.
		if (!addHierarchy) {
			if (promptForReplace) {
				if(checkReplaceExistingComponents(selectedComponents)) {
					addComponentsFromWrappers(selectedComponents, notifyStateChanged);
				}
			} else {
				removeComponentsFromWrappersForReplace(selectedComponents);
				addComponentsFromWrappers(selectedComponents, notifyStateChanged);
			}
			return;
		}
		final Map<UUID, WorkspaceComponentWrapper> subcomponentsToAdd = new HashMap<UUID, WorkspaceComponentWrapper>();
		final Map<UUID, IComponent> subcomponentsNotInSeedWorkspace = new HashMap<UUID, IComponent>();
		final Set<UUID> inaccessibleSubcomponents = new HashSet<UUID>();

		final IWorkspaceConnection seedWorkspaceConnection =
			selectedComponents.iterator().next().getWorkspaceConnection();

		Set<UUID> subcomponentsNotToFetch = new HashSet<UUID>(selectedComponents.size());
		for(WorkspaceComponentWrapper componentWrapper : selectedComponents) {
			Assert.isTrue(componentWrapper.getWorkspaceConnection().equals(seedWorkspaceConnection),
					"All selected components must belong to the same workspace or stream."); //$NON-NLS-1$
			subcomponentsNotToFetch.add(componentWrapper.getComponentHandle().getItemId());
		}

		UIOperation<Object> op = new UIOperation<Object>() {
			@Override
			protected Object runInBackground(IProgressMonitor monitor, IStatusCollector problems) throws OperationFailedException {
				try {
					// Budget of two units per selected component; each hierarchy fetch that finds
					// new subcomponents uses one.
					SubMonitor progress = SubMonitor.convert(monitor, selectedComponents.size() * 2);
					Set<UUID> componentsInSeedWorkspace = new HashSet<UUID>();
					for (Object  o : seedWorkspaceConnection.getComponents()) {
						if(o instanceof IComponentHandle) {
							componentsInSeedWorkspace.add(((IComponentHandle) o).getItemId());
						}
					}
					IItemManager itemManager = seedWorkspaceConnection.teamRepository().itemManager();
					for (WorkspaceComponentWrapper selectedComponent : selectedComponents) {
						IComponentHierarchyResult subcomponentResult = seedWorkspaceConnection.getComponentHierarchy(
								Collections.singletonList(selectedComponent.getComponentHandle()));
						// Flattened subcomponents of this one component, minus everything already
						// handled for earlier selections.
						Map<UUID, IComponentHandle> subcomponentsToFetch = new HashMap<UUID, IComponentHandle>(subcomponentResult.getFlattenedElementsMap());
						subcomponentsToFetch.keySet().removeAll(subcomponentsNotToFetch);
						if (!subcomponentsToFetch.isEmpty()) {
							IFetchResult fetchResult = itemManager.fetchCompleteItemsPermissionAware(
									new ArrayList<IComponentHandle>(subcomponentsToFetch.values()), IItemManager.DEFAULT, progress.newChild(1));
							for (Object retrievedItem : fetchResult.getRetrievedItems()) {
								if (retrievedItem instanceof IComponent) {
									IComponent subcomponent = (IComponent) retrievedItem;
									// Only subcomponents that the seed place also contains become
									// wrappers to add; the others are set aside in
									// subcomponentsNotInSeedWorkspace and are not added.
									if (componentsInSeedWorkspace.contains(subcomponent.getItemId())) {
										subcomponentsToAdd.put(subcomponent.getItemId(), WorkspaceComponentWrapper.newWrapper(seedWorkspaceConnection, subcomponent));
									} else {
										subcomponentsNotInSeedWorkspace.put(subcomponent.getItemId(), subcomponent);
									}
									subcomponentsNotToFetch.add(subcomponent.getItemId());
								}
							}
							for (Object missingItem : fetchResult.getMissingItems()) {
								if (missingItem instanceof IComponentHandle) {
									IComponentHandle subcomponent = (IComponentHandle) missingItem;
									inaccessibleSubcomponents.add(subcomponent.getItemId());
									subcomponentsNotToFetch.add(subcomponent.getItemId());
								}
							}
						}
					}
				} catch (TeamRepositoryException e) {
					throw new OperationFailedException(StatusUtil.newStatus(this, e));
				}
				return null;
			}

			@Override
			protected void updateUI(Object notUsed) {
				// Unreadable subcomponents produce a Yes/No warning with No as default; a single
				// one is named by its UUID value. Any answer other than button 0 (Yes) cancels the
				// whole addition.
				if (!inaccessibleSubcomponents.isEmpty()) {
					final boolean allowAddWithInaccessible = true;
					String dialogTitle, dialogMessage;
					if (inaccessibleSubcomponents.size() == 1) {
						dialogTitle = Messages.TeamPlaceWorkingCopy_InaccessibleSubcomponentDialogTitle;
						UUID uuid = inaccessibleSubcomponents.iterator().next();
						if (allowAddWithInaccessible) {
							dialogMessage = NLS.bind(Messages.TeamPlaceWorkingCopy_AllowInaccessibleSubcomponentDialogMessage, uuid.getUuidValue());
						} else {
							dialogMessage = NLS.bind(Messages.TeamPlaceWorkingCopy_InaccessibleSubcomponentDialogMessage, uuid.getUuidValue());
						}
					} else  {
						dialogTitle = Messages.TeamPlaceWorkingCopy_InaccessibleSubcomponentsDialogTitle;
						if (allowAddWithInaccessible) {
							dialogMessage = Messages.TeamPlaceWorkingCopy_AllowInaccessibleSubcomponentsDialogMessage;
						} else {
							dialogMessage = Messages.TeamPlaceWorkingCopy_InaccessibleSubcomponentsDialogMessage;
						}
					}
					if (allowAddWithInaccessible) {
						MessageDialog dialog = new MessageDialog(getShell(), dialogTitle, null, dialogMessage, MessageDialog.WARNING,
								new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 1);
						if (dialog.open() != 0) {
							return;
						}
					} else  {
						MessageDialog.openError(getShell(), dialogTitle, dialogMessage);
						return;
					}
				}
				addComponentsAndSubcomponentsFromWrappers(selectedComponents, subcomponentsToAdd.values(), promptForReplace, notifyStateChanged);
			}
		};
		op.enqueue(getOperationRunner(), Messages.TeamPlaceWorkingCopy_AddComponentHierarchyJobName);
	}


	/**
	 * Adds the selection together with its subcomponents and resolves conflicts with entries
	 * already in the copy. With no subcomponents it falls back to the plain confirm-or-replace
	 * path.
	 */
	private void addComponentsAndSubcomponentsFromWrappers(Collection<? extends AbstractWrapper> selectedWrappersToAdd, Collection<? extends AbstractWrapper> subWrappersToAdd, boolean promptForReplace, boolean notifyStateChanged) {
		if(!subWrappersToAdd.isEmpty()) {
			// User will be presented with a warning dialog if either:
			// 	-a selected component (read: explicitly selected by the user for addition) already exists in the working copy or
			//	-a subcomponent of a selected component already exists in the working copy

			Map<UUID, ComponentEntry> selectionAlreadyInWorkingCopy = new HashMap<UUID, ComponentEntry>();
			Map<UUID, ComponentEntry> subcomponentsAlreadyInWorkingCopy = new HashMap<UUID, ComponentEntry>();

			List<AbstractWrapper> allComponentsToAdd = new ArrayList<AbstractWrapper>(selectedWrappersToAdd.size() + subWrappersToAdd.size());

			for(AbstractWrapper wrapper : selectedWrappersToAdd) {
				IComponent component= WorkspaceUtil.getComponent(wrapper);
				if(component != null) {
					ComponentEntry entry= findMatchingEntry(component);
					if (entry != null) {
						selectionAlreadyInWorkingCopy.put(entry.getBackingComponentItem().getItemId(), entry);
					}
				}
			}

			for(AbstractWrapper wrapper : subWrappersToAdd) {
				IComponent component= WorkspaceUtil.getComponent(wrapper);
				if(component != null) {
					ComponentEntry entry= findMatchingEntry(component);
					if (entry != null) {
						subcomponentsAlreadyInWorkingCopy.put(entry.getBackingComponentItem().getItemId(), entry);
					}
				}
			}

			// With no overlap, or with overlap only among the selection when the caller asked not
			// to prompt, everything is added; in the second case the overlapping entries are first
			// removed as replacements.
			if(selectionAlreadyInWorkingCopy.isEmpty() && subcomponentsAlreadyInWorkingCopy.isEmpty()) {
				// no components selected by the user already exist in the working copy, so pass-thru
				allComponentsToAdd.addAll(selectedWrappersToAdd);
				allComponentsToAdd.addAll(subWrappersToAdd);
			} else if(!selectionAlreadyInWorkingCopy.isEmpty() && !promptForReplace && subcomponentsAlreadyInWorkingCopy.isEmpty()) {
				// The user selected at least one component that is already in the working copy and requested to replace existing components.
				// The selected components will be replaced. Since no subcomponents already exist in the working copy, everything else
				// can be added as requested.
				removeComponentsForReplace(new ArrayList<ComponentEntry>(selectionAlreadyInWorkingCopy.values()));
				allComponentsToAdd.addAll(selectedWrappersToAdd);
				allComponentsToAdd.addAll(subWrappersToAdd);
			} else {
				// At least one component already exists in the working copy, so first make that determination to display the appropriate
				// message.
				//	-If any selected component(s) exists in the working copy, display a component-specific message.
				// 	-If no selected components exist in the working copy but subcomponent(s) exist, then display a subcomponent-specific message.
				// 	-If both selected components and subcomponents exist in the working copy, then display a 'combined' message.
				int numAlreadyInWorkingCopy = selectionAlreadyInWorkingCopy.size() + subcomponentsAlreadyInWorkingCopy.keySet().size();
				boolean replacingEverything = numAlreadyInWorkingCopy == (selectedWrappersToAdd.size() + subWrappersToAdd.size());
				String replaceTitle = numAlreadyInWorkingCopy == 1 ? Messages.TeamPlaceWorkingCopy_replaceComponentTitle : Messages.TeamPlaceWorkingCopy_replaceComponentsTitle;
				String replaceQuestion = ""; //$NON-NLS-1$
				boolean isWorkspace = getMode().getType().equals(TYPE.WORKSPACE);
				// The message text depends on where the overlaps are: only in the selection, only
				// in subcomponents, exactly one of each, or several of both.
				if(!selectionAlreadyInWorkingCopy.isEmpty() && subcomponentsAlreadyInWorkingCopy.isEmpty()) {
					if(selectionAlreadyInWorkingCopy.size() == 1) {
						ComponentEntry entry = selectionAlreadyInWorkingCopy.entrySet().iterator().next().getValue();
						if(isWorkspace) {
							replaceQuestion = NLS.bind(Messages.TeamPlaceWorkingCopy_componentExistsMsgWorkspace, entry.getName());
						} else {
							replaceQuestion = NLS.bind(Messages.TeamPlaceWorkingCopy_componentExistsMsgStream, entry.getName());
						}
					} else {
						if(isWorkspace) {
							replaceQuestion = Messages.TeamPlaceWorkingCopy_componentsExistMsgWorkspace;
						} else {
							replaceQuestion = Messages.TeamPlaceWorkingCopy_componentsExistMsgStream;
						}
					}
				} else if (selectionAlreadyInWorkingCopy.isEmpty() && !subcomponentsAlreadyInWorkingCopy.isEmpty()) {
					if(subcomponentsAlreadyInWorkingCopy.size() == 1) {
						ComponentEntry entry = subcomponentsAlreadyInWorkingCopy.entrySet().iterator().next().getValue();
						if(isWorkspace) {
							replaceQuestion = NLS.bind(Messages.TeamPlaceWorkingCopy_subcomponentExistsMsgWorkspace, entry.getName());
						}else {
							replaceQuestion = NLS.bind(Messages.TeamPlaceWorkingCopy_subcomponentExistsMsgStream, entry.getName());
						}
					} else {
						if(isWorkspace) {
							replaceQuestion = Messages.TeamPlaceWorkingCopy_subcomponentsExistMsgWorkspace;
						} else {
							replaceQuestion = Messages.TeamPlaceWorkingCopy_subcomponentsExistMsgStream;
						}
					}
				} else if ((selectionAlreadyInWorkingCopy.size() == 1) && (subcomponentsAlreadyInWorkingCopy.size() == 1)) {
					ComponentEntry selection = selectionAlreadyInWorkingCopy.entrySet().iterator().next().getValue();
					ComponentEntry subcomponent = subcomponentsAlreadyInWorkingCopy.entrySet().iterator().next().getValue();
					if(isWorkspace) {
						replaceQuestion = NLS.bind(Messages.TeamPlaceWorkingCopy_componentAndSubcomponentExistMsgWorkspace, new String[] { selection.getName(), subcomponent.getName() });
					} else {
						replaceQuestion = NLS.bind(Messages.TeamPlaceWorkingCopy_componentAndSubcomponentExistMsgStream, new String[] { selection.getName(), subcomponent.getName() });
					}
				} else {
					if(getMode().getType().equals(TYPE.WORKSPACE)) {
						if(replacingEverything) {
							replaceQuestion = Messages.TeamPlaceWorkingCopy_allComponentsAndSubcomponentsExistMsgWorkspace;
						} else {
							replaceQuestion = Messages.TeamPlaceWorkingCopy_componentsAndSubcomponentsExistMsgWorkspace;
						}
					} else {
						if(replacingEverything) {
							replaceQuestion = Messages.TeamPlaceWorkingCopy_allComponentsAndSubcomponentsExistMsgStream;
						} else {
							replaceQuestion = Messages.TeamPlaceWorkingCopy_componentsAndSubcomponentsExistMsgStream;
						}
					}
				}
				// A suffix worded for one or several overlaps, and for all or some, is appended to
				// the question.
				if(numAlreadyInWorkingCopy == 1) {
					if(replacingEverything) {
						replaceQuestion += Messages.TeamPlaceWorkingCopy_replaceAllSingleMsg;
					} else {
						replaceQuestion += Messages.TeamPlaceWorkingCopy_replaceSingleMsg;
					}
				} else {
					if(replacingEverything) {
						replaceQuestion += Messages.TeamPlaceWorkingCopy_replaceAllPluralMsg;
					} else {
						replaceQuestion += Messages.TeamPlaceWorkingCopy_replacePluralMsg;
					}
				}

				if(replacingEverything) {
					String[] buttons =
					{Messages.TeamPlaceWorkingCopy_replaceButton, Messages.TeamPlaceWorkingCopy_cancelButton};
					// Button 0 replaces every existing match and adds everything; any other return
					// code adds nothing.
					final int returnCode= JFaceUtils.showMessageButtonsBlocking(replaceTitle, replaceQuestion, buttons, 4, 1, null);
					switch (returnCode) {
					case 0:
						// user selected replace
						removeComponentsForReplace(new ArrayList<ComponentEntry>(selectionAlreadyInWorkingCopy.values()));
						removeComponentsForReplace(new ArrayList<ComponentEntry>(subcomponentsAlreadyInWorkingCopy.values()));
						allComponentsToAdd.addAll(selectedWrappersToAdd);
						allComponentsToAdd.addAll(subWrappersToAdd);
					}
				} else {
					String[] buttons = {Messages.TeamPlaceWorkingCopy_addAndReplaceExistingButton, Messages.TeamPlaceWorkingCopy_addAndSkipExistingButton, Messages.TeamPlaceWorkingCopy_cancelButton};
					final int returnCode= JFaceUtils.showMessageButtonsBlocking(replaceTitle, replaceQuestion, buttons, 4, 1, null);
					switch (returnCode) {
					case 0:
						// user selected 'Add and replace existing'
						removeComponentsForReplace(new ArrayList<ComponentEntry>(selectionAlreadyInWorkingCopy.values()));
						removeComponentsForReplace(new ArrayList<ComponentEntry>(subcomponentsAlreadyInWorkingCopy.values()));
						allComponentsToAdd.addAll(selectedWrappersToAdd);
						allComponentsToAdd.addAll(subWrappersToAdd);
						break;
					case 1:
						// user selected 'Add and skip existing'
						for(AbstractWrapper selected : selectedWrappersToAdd) {
							IComponent component = WorkspaceUtil.getComponent(selected);
							if(!selectionAlreadyInWorkingCopy.containsKey(component.getItemId())) {
								allComponentsToAdd.add(selected);
							}
						}
						for(AbstractWrapper subcomponent : subWrappersToAdd) {
							IComponent component = WorkspaceUtil.getComponent(subcomponent);
							if(!subcomponentsAlreadyInWorkingCopy.containsKey(component.getItemId())) {
								allComponentsToAdd.add(subcomponent);
							}
						}
						break;
					case 2:
						// user selected cancel
						break;
					default:
						break;
					}
				}
			}

			// Nothing is added when the user cancels or when every wrapper was skipped.
			if(!allComponentsToAdd.isEmpty()) {
				addComponentsFromWrappers(allComponentsToAdd, notifyStateChanged);
			}
		} else {
			if (promptForReplace) {
				if(checkReplaceExistingComponents(selectedWrappersToAdd)) {
					addComponentsFromWrappers(selectedWrappersToAdd, notifyStateChanged);
				}
			} else {
				removeComponentsFromWrappersForReplace(selectedWrappersToAdd);
				addComponentsFromWrappers(selectedWrappersToAdd, notifyStateChanged);
			}
		}
	}

	/**
	 * Creates new components from a collection of wrappers
	 * @param toAdd collection of wrappers for the components to be added from
	 * @param notifyStateChanged if true, stateChanged() will be invoked, otherwise it will not.
	 */
	protected void addComponentsFromWrappers(Collection<? extends AbstractWrapper> toAdd, boolean notifyStateChanged) {
		if(toAdd == null || toAdd.isEmpty()) {
			return;
		}
		Assert.isNotNull(Display.getCurrent());
		for (AbstractWrapper wrapper : toAdd) {
			ComponentEntry entry= null;
			if (wrapper instanceof WorkspaceComponentWrapper) {
				WorkspaceComponentWrapper component = (WorkspaceComponentWrapper) wrapper;
				entry = new ComponentEntry(
						component, repository, workspaceConnection);
			} else if (wrapper instanceof BaselineWrapper) {
				BaselineWrapper baseline = (BaselineWrapper) wrapper;
				entry = new ComponentEntry(
						baseline, repository, workspaceConnection);
			}
			components.add(entry);
			componentsToAdd.add(entry);
		}
		if(notifyStateChanged) {
			stateChanged();
		}
	}

	@Override
	public boolean isCreation() {
		return mode.isCreation();
	}

	public boolean isWorkspace() {
		return mode.isType(TYPE.WORKSPACE);
	}

	public boolean isStream() {
		return mode.isType(TYPE.STREAM);
	}

	public boolean isSnapshot() {
		return mode.isType(TYPE.SNAPSHOT);
	}

	/**
	 * True only when a connection exists, the folder adapts to IShareable, and its share's
	 * descriptor is tied to that connection; any missing step gives false.
	 */
	public boolean isLoaded(IFolderHandle project, IProgressMonitor monitor) throws FileSystemException {
		IWorkspaceConnection conn = getWorkspaceConnection();
		if (conn != null) {
			IShareable shareable = (IShareable) project.getAdapter(IShareable.class);
			if(shareable != null) {
				IShare share = shareable.getShare(monitor);
				if (share != null) {
					ISharingDescriptor desc = share.getSharingDescriptor();
					if(desc != null) {
						return desc.isAssociatedWithConnection(conn);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Derived from the current name, so a pending rename of the place changes the suggested
	 * component name.
	 */
	public String getDefaultComponentName() {
		return WorkspaceUtil.getDefaultComponentName(getPlaceName());
	}

	/**
	 * Renames the entry and records it for update unless it is pending addition, already recorded,
	 * or has no component.
	 */
	public void setComponentName(ComponentEntry entry, String name) {
		entry.setName(name);
		stateChanged(entry);
	}

	private void stateChanged(ComponentEntry entry) {
		if (!componentsToAdd.contains(entry)
				&& !componentsToUpdate.contains(entry)
				&& entry.getComponent() != null) {
			componentsToUpdate.add(entry);
		}
		stateChanged();
	}

	/**
	 * Records a collaboration for update unless it is pending addition or already recorded.
	 */
	private void stateChanged(CollaborationEntry entry) {
		if (!collaborationsToAdd.contains(entry)
				&& !collaborationsToUpdate.contains(entry)) {
			collaborationsToUpdate.add(entry);
		}
		stateChanged();
	}

	public ISetWithListeners<CollaborationEntry> getCollaborations() {
		return collaborations;
	}

	/**
	 * The three collaboration getters return copies, so callers can change the result without
	 * affecting tracking; the component getters return the live lists.
	 */
	public List<CollaborationEntry> getCollaborationsToAdd() {
		return new ArrayList<CollaborationEntry>(collaborationsToAdd);
	}

	public List<CollaborationEntry> getCollaborationsToRemove() {
		return new ArrayList<CollaborationEntry>(collaborationsToRemove);
	}

	public List<CollaborationEntry> getCollaborationsToUpdate() {
		return new ArrayList<CollaborationEntry>(collaborationsToUpdate);
	}

	/**
	 * Adding a target that is already present returns the existing entry without marking anything
	 * dirty. A new entry becomes the default and the current target when those are unset, and is
	 * recorded for creation.
	 */
	public CollaborationEntry addCollaboration(AbstractPlaceWrapper wrapper) {
		for (Object o : collaborations) {
			if (o instanceof CollaborationEntry) {
				CollaborationEntry entry = (CollaborationEntry) o;
				if (wrapper.equals(entry.getCollaboration())) {
					return entry;
				}
			}
		}
		CollaborationEntry entry = new CollaborationEntry(wrapper);
		if (getDefaultCollaboration() == null) {
			setDefaultCollaboration(entry);
		}
		if (getCurrentCollaboration() == null) {
			setCurrentCollaboration(entry);
		}
		collaborationsToAdd.add(entry);
		collaborations.add(entry);
		stateChanged();
		return entry;
	}

	/**
	 * Entries not in the set are ignored. Pending additions are forgotten, others are queued for
	 * removal, and a removed default or current target is cleared without an event. The copy is
	 * marked dirty even when nothing was removed.
	 */
	public void removeCollaborations(List<CollaborationEntry> toRemove) {
		for (CollaborationEntry entry : toRemove) {
			if (!collaborations.toCollection().contains(entry)) {
				continue;
			}
			if (collaborationsToAdd.contains(entry)) {
				collaborationsToAdd.remove(entry);
			} else {
				collaborationsToRemove.add(entry);
			}
			collaborationsToUpdate.remove(entry);
			if (entry.equals(defaultCollaboration)) {
				defaultCollaboration= null;
			}
			if (entry.equals(currentCollaboration)) {
				currentCollaboration= null;
			}
			collaborations.remove(entry);
		}
		stateChanged();
	}

	public CollaborationEntry getDefaultCollaboration() {
		return defaultCollaboration;
	}

	/**
	 * Reference comparison; a changed default marks the copy dirty and fires
	 * DEFAULT_COLLABORATION.
	 */
	public void setDefaultCollaboration(CollaborationEntry entry) {
		if (defaultCollaboration != entry) {
			defaultCollaboration= entry;
			stateChanged();
			notifyListeners(PROPERTY.DEFAULT_COLLABORATION);
		}
	}

	public CollaborationEntry getCurrentCollaboration() {
		return currentCollaboration;
	}

	public void setCurrentCollaboration(CollaborationEntry entry) {
		if (currentCollaboration != entry) {
			currentCollaboration= entry;
			stateChanged();
			notifyListeners(PROPERTY.DEFAULT_COLLABORATION);
		}
	}

	/**
	 * Sets which components the flow applies to and records the entry for update.
	 */
	public void setComponentScopes(CollaborationEntry entry, List<IComponentHandle> componentHandles) {
		entry.setComponentScopes(componentHandles);
		stateChanged(entry);
	}

	/**
	 * Goes through the normal add path with promptForReplace false, so an existing entry for the
	 * baseline's component is replaced without a confirmation dialog.
	 */
	public void replaceComponentFromBaseline(final ComponentEntry componentToReplace,
			boolean addHierarchy, final BaselineWrapper baseline) {
		addComponentsFromBaselines(Collections.singletonList(baseline), addHierarchy, false, true);
	}

	/**
	 * Same as replaceComponentFromBaseline, but the replacement comes from another workspace or
	 * stream.
	 */
	public void replaceComponentFromWorkspace(ComponentEntry componentToReplace, boolean addHierarchy,
			final WorkspaceComponentWrapper replacement) {
		addComponentsFromWorkspace(Collections.singletonList(replacement), addHierarchy, false, true);
	}

	/**
	 * True when the component is already in the place; without a connection, or if listing its
	 * components throws, the answer is false.
	 */
	public boolean isReplacement(IComponent toTest) {
		if (workspaceConnection != null) {
			try {
				for(Object o : workspaceConnection.getComponents()) {
					if(o instanceof IComponentHandle) {
						IComponentHandle component = (IComponentHandle)o;
						if(component.sameItemId(toTest)) {
							return true;
						}
					}
				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	public IAuditable getSnapshotCreator() {
		return snapshotCreator;
	}

	/**
	 * Collapses a batch of connection events into one resync, asking for components,
	 * collaborations or both according to the property names seen.
	 */
	public void handleEvents(List events) {
		boolean syncComponents = false;
		boolean syncCollabs = false;

		for (Object o : events) {
			if (o instanceof IPropertyChangeEvent) {
				IPropertyChangeEvent event = (IPropertyChangeEvent) o;
				if ("components".equals(event.getProperty())) { //$NON-NLS-1$
					syncComponents = true;
				} else if ("flow table".equals(event.getProperty())) { //$NON-NLS-1$
					syncCollabs = true;
				}
			}
		}
		if (syncComponents || syncCollabs) {
			synchronizeToRepository(syncComponents, syncCollabs);
		}
	}

	/**
	 * Same override rule as setPlaceName: null or a value equal to the original clears the pending
	 * description, and DESCRIPTION fires only when the shown text changes.
	 */
	public void setDescription(String text) {
		if (originalDescription.equals(text)) {
			text= null;
		}
		if (text == null ? description != null : !text.equals(description)) {
			String oldDesc = getDescription();
			description= text;
			stateChanged();
			if (!oldDesc.equals(getDescription())) {
				notifyListeners(PROPERTY.DESCRIPTION);
			}
		}
	}

	/**
	 * Same override rule for lock patterns, firing AUTO_LOCK_PATTERNS when the shown value
	 * changes.
	 */
	public void setAutoLockPatterns(String text) {
		if (originalAutoLockPatterns.equals(text)) {
			text= null;
		}
		if (text == null ? autoLockPatterns != null : !text.equals(autoLockPatterns)) {
			String oldPattern= getAutoLockPatterns();
			autoLockPatterns= text;
			stateChanged();
			if (!oldPattern.equals(getAutoLockPatterns())) {
				notifyListeners(PROPERTY.AUTO_LOCK_PATTERNS);
			}
		}
	}

	/**
	 * Stores the list as given, without marking the copy dirty.
	 */
	public void setAllBases(List<IBaseline> bases) {
		this.allBases= bases;
	}

	public List<IBaseline> getAllBases() {
		return allBases;
	}

	public String getDescription() {
		return description != null ? description : getOriginalDescription();
	}

	private String getOriginalDescription() {
		return originalDescription;
	}

	public String getAutoLockPatterns() {
		return autoLockPatterns != null ? autoLockPatterns : getOriginalAutoLockPatterns();
	}

	public String getOriginalAutoLockPatterns() {
		return originalAutoLockPatterns;
	}

	/**
	 * Assigns the default and current targets directly, with no event and no dirty flag, and adds
	 * the loaded entries to whatever the set already holds; callers that resync clear the set
	 * first.
	 */
	private void setCollaborations(WorkspaceData workspaceData) {
		defaultCollaboration = workspaceData.getDefaultCollaboration();
		currentCollaboration = workspaceData.getCurrentCollaboration();
		List<CollaborationEntry> collabsToAdd = workspaceData.getCollaborations();
		if(collabsToAdd != null) {
			collaborations.addAll(collabsToAdd);
		}
	}

	@Override
	public void dispose() {
		AbstractPlaceWrapper wrapper= getWorkspaceWrapper();
		if (wrapper != null) {
			IItemManager itemManager= wrapper.getRepository().itemManager();
			itemManager.removeItemChangeListener(wrapper.getWorkspace(), itemListener);
			itemManager.removeItemChangeListener(IComponent.ITEM_TYPE, itemListener);
			IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(wrapper.getRepository());
			wm.removeGenericListener("component_owner", ownerVizListener); //$NON-NLS-1$
			wm.removeGenericListener("component_visibility", ownerVizListener); //$NON-NLS-1$
		}
		itemListener= null;
		ownerVizListener= null;
		setWorkspaceConnection(null);
		componentsToAdd.clear();
		componentsToRemove.clear();
		componentsToUpdate.clear();
		components.clear();
		collaborationsToAdd.clear();
		collaborationsToRemove.clear();
		collaborationsToUpdate.clear();
		collaborations.clear();

		super.dispose();
	}

	/**
	 * Matches entries by backing component when the probe entry has one, and otherwise by entry
	 * equality, so a new unbacked entry matches only itself; the merge in synchronizeToRepository
	 * depends on this.
	 */
	private static class SameComponentItemId implements IFilter<ComponentEntry> {
		private ComponentEntry toTest;


		public SameComponentItemId(ComponentEntry toTest) {
			this.toTest = toTest;
		}

		@Override
		public boolean select(ComponentEntry toTest) {
			IComponent c2backingItem = this.toTest.getBackingComponentItem();
			if(c2backingItem == null) {
				return toTest.equals(this.toTest);
			}
			return toTest.matches(c2backingItem);
		}
	}

}

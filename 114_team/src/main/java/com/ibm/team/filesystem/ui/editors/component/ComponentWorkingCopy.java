package com.ibm.team.filesystem.ui.editors.component;

import com.ibm.team.filesystem.ui.editors.ScmItemWorkingCopy;
import com.ibm.team.filesystem.ui.operations.EditComponentOperation;
import com.ibm.team.filesystem.ui.operations.NewComponentOperation;
import com.ibm.team.filesystem.ui.wrapper.AbstractWrapper;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContributorWrapper;
import com.ibm.team.filesystem.ui.wrapper.ProcessAreaWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnUpdateUser;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.client.util.PropertyChangeEvent;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.StatusCollector;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IReadScope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;

/**
 * ComponentWorkingCopy represents a working copy of a component that has been
 * opened in an editor. It separates editing of this component from actually saving
 * changes to this component in the repository.
 * <br><br>
 * Note that it also tracks changes in the repository so that the changes it makes are
 * more likely to work if the repository changes before they are saved back to the
 * repository.
 */
public class ComponentWorkingCopy extends ScmItemWorkingCopy {

	public enum MODE {
		NEW_COMPONENT(true),
		EDIT_COMPONENT(false);
		
		// Instance Fields
		private boolean isCreation;
		
		private MODE(boolean isCreation) {
			this.isCreation = isCreation;
		}
		
		public boolean isCreation() {
			return this.isCreation;
		}
	}

	public enum PROPERTY {
		COMPONENT_NAME,
		COMPONENT_OWNER,
		COMPONENT_VISIBILITY
	}
	
	// These fields hold the current mode for this transaction
	private MODE fMode;
	
	// The component this new component is created from, if any
	private ComponentWrapper fOriginalComponentWrapper;
	// These fields hold user entered values that may or may
	// not match those defined by the repository.
	// If they do match, they are set to null.
	private String fOriginalComponentName = ""; //$NON-NLS-1$
	private String fComponentName;
	private IAuditable fOriginalComponentOwner;
	private IAuditable fComponentOwner;
	private IReadScope fOriginalComponentReadScope;
	private IReadScope fComponentReadScope;
	private IAuditable fOriginalParentOwner;
	private IAuditable fParentOwner;
	
	// The component wrapper currently being edited.
	private ComponentWrapper fComponentWrapper;
	
	/**
	 * Makes a new working copy for use with the given input.
	 * 
	 * @param input The input object. Must be a ComponentEditorInput.
	 * @param runner A runner for performing operations under progress monitors and showing status to the user.
	 * @param shell A shell this editor uses to coordinate with the user.
	 * 
	 * @throws IllegalArgumentException if the wrong input class is provided.
	 */
	public ComponentWorkingCopy(Object input, IOperationRunner runner, Shell shell) {
		super(Messages.ComponentWorkingCopy_ComponentWorkingCopyName, runner, shell);
		init(input);
	}

	/*========================================================================
	 * Initialization
	 *========================================================================*/
	
	private void init(Object editorInput) {
		if(editorInput instanceof ComponentEditorInput){
			ComponentEditorInput input = (ComponentEditorInput)editorInput;
			
			// Creation mode never loads from the repository or registers repository listeners.
			if(input.isCreation()){
				setMode(MODE.NEW_COMPONENT);
				IReadScope scope = null;
				if(input.getComponentWrapper() != null) {
					setOriginalComponentWrapper(input.getComponentWrapper());
				}
				
				AbstractWrapper owner = input.getOwner();
				// The owner type chooses the default visibility: a process area gets a
				// process-area scope, a contributor gets public.
				if(owner instanceof ProcessAreaWrapper){
					ProcessAreaWrapper processAreaWrapper = (ProcessAreaWrapper)input.getOwner();
					this.setComponentOwner((IAuditable)processAreaWrapper.getItem());
					scope = IReadScope.FACTORY.createProcessAreaScope();
				}
				if(owner instanceof ContributorWrapper){
					ContributorWrapper contributorWrapper = (ContributorWrapper)owner;
					this.setComponentOwner(contributorWrapper.getContributor());
					scope = IReadScope.FACTORY.createPublicScope();
				}
				
				// An explicit read scope in the input takes precedence over the owner-derived
				// default.
				if(input.getReadScope() != null)
					scope = input.getReadScope();
				
				this.setComponentReadScope(scope);
				
				initForCreation();
				
			}else{
				setMode(MODE.EDIT_COMPONENT);
				ComponentWrapper component = input.getComponentWrapper();
				this.setComponentWrapper(component);
				this.setOriginalComponentName(component.getComponent().getName());
				
				initForEdit();
				// The load runs asynchronously, so the copy is marked clean now and again in
				// updateUI once data arrives.
				this.setDirty(false);
			}
			// Validity is computed from whatever is known at this point; in edit mode the
			// originals are usually still unset until the load completes.
			setValid(checkValid());	
		}else{
			throw new IllegalArgumentException(Messages.ComponentWorkingCopy_WrongInput);
		}
	}
	
	private void initForCreation() {
		if (this.getOriginalComponentWrapper() != null) {
			initializeFromOriginal(this.getOriginalComponentWrapper(), false);
			this.stateChanged();
		}
	
	}

	private void initializeFromOriginal(ComponentWrapper originalComponent, boolean notifyStateChanged) {
		
	}
	
	/**
	 * Since we have to load the component, we do it in a job
	 */
	private void initForEdit() {
		final ComponentWrapper componentWrapper = getComponentWrapper();
		if (componentWrapper == null) {
			return;
		}

		UIOperation<ComponentData> op = new UIOperation<ComponentData>() {

			@Override
			protected ComponentData runInBackground(IProgressMonitor reporter, IStatusCollector problems)
					throws OperationFailedException {
				try {
					ComponentData result = loadFromRepository(componentWrapper, true, reporter);
					
					ITeamRepository repoToListenTo = componentWrapper.getRepository();
					// Repository listeners are registered only after a successful load, and
					// dispose removes them. The item listener is keyed to this component; the
					// generic listeners receive owner and visibility changes, which the handler
					// filters by component.
					repoToListenTo.itemManager().addItemChangeListener(componentWrapper.getComponent(), fSharedItemChangeListener);
					IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repoToListenTo);
					wm.addGenericListener("component_owner", fOwnerVizListener); //$NON-NLS-1$
					wm.addGenericListener("component_visibility", fOwnerVizListener); //$NON-NLS-1$
					return result;
				} catch (TeamRepositoryException e) {
					throw new OperationFailedException(StatusUtil.newStatus(this, e));
				}
			}

			@Override
			protected void updateUI(ComponentData componentData) {
				if (componentData != null) {
					setOriginalComponentName(componentData.getName());
					setOriginalComponentOwner(componentData.getOwner());
					setOriginalParentOwner(componentData.getParentOwner());
					setOriginalComponentReadScope(componentData.getReadScope());
				}
				
				setDirty(false);
			}

		};
		// Runs runInBackground off the UI thread, then hands its result to updateUI.
		op.enqueue(getOperationRunner(), NLS.bind(Messages.ComponentWorkingCopy_LoadingData, componentWrapper.getComponent().getName()));
	}
	
	private void synchronizeToRepository() {
		final ComponentWrapper componentWrapper = getComponentWrapper();
		if (componentWrapper == null) {
			return;
		}

		UIOperation<ComponentData> op = new UIOperation<ComponentData>() {

			@Override
			protected ComponentData runInBackground(IProgressMonitor reporter, IStatusCollector problems)
					throws OperationFailedException {
				try {
					// false: use cached item state; the change notification that triggered this
					// already refreshed it.
					return loadFromRepository(componentWrapper, false, reporter);
				} catch (TeamRepositoryException e) {
					throw new OperationFailedException(StatusUtil.newStatus(this, e));
				}
			}

			@Override
			protected void updateUI(ComponentData componentData) {
				// Unlike the initial load, a sync does not reset the dirty flag, so pending user
				// edits stay pending and are layered over the new originals.
				if (componentData != null) {
					setOriginalComponentName(componentData.getName());
					setOriginalComponentOwner(componentData.getOwner());
					setOriginalParentOwner(componentData.getParentOwner());
					setOriginalComponentReadScope(componentData.getReadScope());
				}
			}

		};
		op.enqueue(getOperationRunner(), NLS.bind(Messages.ComponentWorkingCopy_UpdatingData, componentWrapper.getComponent().getName()));
	}
	
	/**
	 * Loads the component data from the repository.
	 * 
	 * @param componentWrapper The item to load it from.
	 * @param refresh True if resources should be checked and updated from the server.
	 * It is assumed that this method is called as part of a background job that reports
	 * its progress.
	 * @param monitor A monitor to report progress on.
	 * @return The loaded component data.
	 * @throws TeamRepositoryException If there is a problem communicating with the repository.
	 */
	private static ComponentData loadFromRepository(ComponentWrapper componentWrapper, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
		// Progress budget of 100 units. Example: login takes 15 when needed, then the remainder is
		// resized to 85. The component fetch takes 15, the owner lookup 15 and the owner fetch 20,
		// then the remainder is resized to 35 for the scope lookup (15) and the parent fetch (20).
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// fetchCompleteItem takes an int flag here: 1 asks for a refresh from the server, 0
		// accepts cached state.
		int refreshFlag = refresh ? 1 : 0;
		
		ITeamRepository repo = componentWrapper.getRepository();
		IComponent component = componentWrapper.getComponent();
	
		List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>();
		componentHandles.add((IComponentHandle)component.getItemHandle());
		
		if (!repo.loggedIn()) {
			repo.login(progress.newChild(15));
		}
		progress.setWorkRemaining(85);
		
		IItemManager itemManager = repo.itemManager();
		
		IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
		
		// If the fetch returns null the name stays empty, which validateForSave reports as a
		// missing name.
		String componentName = ""; //$NON-NLS-1$
		
		IComponent fetchedComponent = null;
		
		// refresh state under refresh flag
		fetchedComponent = (IComponent)itemManager.fetchCompleteItem(component.getItemHandle(), refreshFlag, progress.newChild(15));
		
		if(fetchedComponent != null){
			componentName = fetchedComponent.getName();
		}
	
		IAuditable componentOwner = null;
		try {
			List<IAuditableHandle> componentOwners = wm.findOwnersForComponents(componentHandles, progress.newChild(15));
			// A single component handle is queried, so at most the first owner is relevant. An
			// empty result or ItemNotFoundException leaves the owner null.
			if (componentOwners.size() > 0) {
				componentOwner = (IAuditable)itemManager.fetchCompleteItem(componentOwners.get(0), refreshFlag, progress.newChild(20));
			}
		} catch (ItemNotFoundException e) {
			// Ignore exception and leave owner null.
		}
		
		// Resets the remaining budget regardless of whether login or the owner fetch consumed
		// their share.
		progress.setWorkRemaining(35);
		IReadScope readScope = null;
		try {
			List<IReadScope> componentVisibilities = wm.findReadScopeForComponents(componentHandles, progress.newChild(15));
			if (componentVisibilities.size() > 0) {
				readScope = componentVisibilities.get(0);
			}
		} catch (ItemNotFoundException e) {
			// Ignore exception and leave visibility null.
		}
		
		IAuditable parentOwner = null;
		try {
			// A team-area owner implies its project area as parent owner.
			if (componentOwner instanceof ITeamArea) {
				IProcessArea teamArea = (IProcessArea)componentOwner;
				// fetch the containing project area
				parentOwner = (IAuditable)itemManager.fetchCompleteItem(teamArea.getProjectArea(), refreshFlag, progress.newChild(20));
			}
			
			// set parentOwner to the scope when readScope is a contributor deferring scope
			if (readScope instanceof IContributorDeferringScope) {
					IAuditableHandle scope = ((IContributorDeferringScope)readScope).getScope();
					parentOwner = (IAuditable)itemManager.fetchCompleteItem(scope, refreshFlag, progress.newChild(20));
			}
		} catch (ItemNotFoundException e) {}
	
		return new ComponentData(componentName, componentOwner, parentOwner, readScope);
	}
	
	/*========================================================================
	 * Accessors
	 *========================================================================*/
	
	public MODE getMode(){
		return fMode;
	}
	
	public boolean isInMode(MODE mode) {
		// Modes are enum constants, so identity comparison is exact.
		if(this.fMode == mode)
			return true;

		return false;
		
	}

	private void setMode(MODE newMode) {
		this.fMode = newMode;
	}

	@Override
	public boolean isCreation() {
		return fMode.isCreation();
	}


	@Override
	public String getToolTipText() {
		// Shows the user's pending name if any, otherwise the repository name.
		return fComponentName != null ? fComponentName : getOriginalComponentName();
	}
	
	
	/**
	 * @return The name of the component as it exists in the repository.
	 */
	public String getOriginalComponentName() {
		return fOriginalComponentName;
	}
	
	private void setOriginalComponentName(String name) {
		Assert.isNotNull(name);
		// Capture the effective name before replacing the original. When the user has entered a
		// name, the effective name does not change, so listeners are only told when the displayed
		// name actually moves.
		if (!name.equals(fOriginalComponentName)) {
			String currentName = getComponentName();
			this.fOriginalComponentName = name;
			if(!currentName.equals(this.getComponentName()))
				this.notifyListeners(PROPERTY.COMPONENT_NAME);
		}
	}
	
	/**
	 * @return The name of the component as entered by the user,
	 * or the original name if the user has not changed it.
	 */
	public String getComponentName() {
		return fComponentName != null ? fComponentName : getOriginalComponentName();
	}
	
	public void setComponentName(String componentName) {
		// Typing the repository name back in clears the override (null), so getComponentName falls
		// back to the original. A later repository rename then shows through instead of being
		// masked by a stale copy.
		if (fOriginalComponentName.equals(componentName)) {
			componentName = null;
		}
		// Null-safe inequality: proceed only when the override really changes, so repeated
		// identical input does not mark the copy dirty.
		if (componentName == null ? fComponentName != null : !componentName.equals(fComponentName)) {
			String oldComponentName = this.getComponentName();
			fComponentName = componentName;
			this.stateChanged();
			// The override can change without the effective name changing, e.g. setting "A" when
			// the original is "A" while the override was null. Listeners fire only on a visible
			// difference.
			if(!oldComponentName.equals(this.getComponentName()))
				this.notifyListeners(PROPERTY.COMPONENT_NAME);
		}
	}

	/**
	 * @return A string suitable for use as the default component name.
	 */
	public String getNewComponentName() {
		return Messages.ComponentWorkingCopy_NewComponentName;
	}
	
	/**
	 * @return The owner of the component as it exists in the repository.
	 */
	public IAuditable getOriginalComponentOwner() {
		return fOriginalComponentOwner;
	}
	
	private void setOriginalComponentOwner(IAuditable owner) {
		// The original is compared by reference here. A refetched instance of the same item
		// replaces it, but listeners fire only if the effective owner differs by equals.
		if (fOriginalComponentOwner != owner) {
			IAuditable currentOwner = this.getComponentOwner();
			fOriginalComponentOwner = owner;
			if(currentOwner == null ? this.getComponentOwner() != null : !currentOwner.equals(this.getComponentOwner()))
				this.notifyListeners(PROPERTY.COMPONENT_OWNER);
		}
	}
	
	/**
	 * @return The owner of the component as entered by the user,
	 * or the original owner if the user has not changed it.
	 */
	public IAuditable getComponentOwner() {
		return fComponentOwner != null ? fComponentOwner : getOriginalComponentOwner();
	}
	
	public void setComponentOwner(IAuditable owner) {
		// Owners are compared by item id, not identity, so a freshly fetched instance of the same
		// owner counts as "unchanged" and clears the override.
		if (fOriginalComponentOwner == null ? owner == null : fOriginalComponentOwner.sameItemId(owner)) {
			owner = null;
		}
		// Same item-id comparison as above; a null fComponentOwner means no user override is
		// active.
		if (fComponentOwner == null ? owner != null : !fComponentOwner.sameItemId(owner)) {
			IAuditable oldOwner = this.getComponentOwner();
			fComponentOwner = owner;
			this.stateChanged();
			if(oldOwner == null ? this.getComponentOwner() != null : !oldOwner.equals(this.getComponentOwner()))
				this.notifyListeners(PROPERTY.COMPONENT_OWNER);
		}
	}
	
	/**
	 * @return The parent owner of the component as it exists in the repository.
	 */
	public IAuditable getOriginalParentOwner() {
		return fOriginalParentOwner;
	}
	
	private void setOriginalParentOwner(IAuditable parentOwner) {
		// A parent owner is either absent or a project area. loadFromRepository produces a project
		// area from a team area's containing area, or the deferring scope's target.
		Assert.isLegal(parentOwner == null || parentOwner instanceof IProjectArea);
		if (fOriginalParentOwner != parentOwner) {
			IAuditable oldParentOwner = this.getParentOwner();
			fOriginalParentOwner = parentOwner;
			if(oldParentOwner == null ? this.getParentOwner() != null : !oldParentOwner.equals(this.getParentOwner()))
				this.notifyListeners(PROPERTY.COMPONENT_VISIBILITY);
		}
	}
	
	/**
	 * @return The parent owner of the component as entered by the user,
	 * or the original parent owner if the user has not changed it.
	 */
	public IAuditable getParentOwner() {
		return fParentOwner != null ? fParentOwner : getOriginalParentOwner();
	}
	
	public void setParentOwner(IAuditable parentOwner) {
		if (fOriginalParentOwner == null ? parentOwner == null : fOriginalParentOwner.sameItemId(parentOwner)) {
			parentOwner = null;
		}
		// Checked after the original-equality reset, so passing the original value is always
		// accepted as null.
		Assert.isLegal(parentOwner == null || parentOwner instanceof IProjectArea);
		if (fParentOwner == null ? parentOwner != null : !fParentOwner.sameItemId(parentOwner)) {
			IAuditable oldParentOwner = this.getParentOwner();
			fParentOwner = parentOwner;
			this.stateChanged();
			if(oldParentOwner == null ? this.getParentOwner() != null : !oldParentOwner.equals(this.getParentOwner()))
				this.notifyListeners(PROPERTY.COMPONENT_VISIBILITY);
		}
	}
	
	/**
	 * @return The read scope of the component as it exists in the repository.
	 */
	public IReadScope getOriginalComponentReadScope() {
		return fOriginalComponentReadScope;
	}
	
	private void setOriginalComponentReadScope(IReadScope readScope) {
		// Callers must pass a non-null read scope; the original visibility is required, unlike the
		// original owner or parent owner.
		Assert.isLegal(readScope != null);
		if (fOriginalComponentReadScope != readScope) {
			IReadScope oldReadScope = this.getComponentReadScope();
			fOriginalComponentReadScope = readScope;
			if(oldReadScope == null ? this.getComponentReadScope() != null : !oldReadScope.equals(this.getComponentReadScope()))
				this.notifyListeners(PROPERTY.COMPONENT_VISIBILITY);
		}
	}
	
	/**
	 * @return The read scope of the component as entered by the user,
	 * or the original read scope if the user has not changed it.
	 */
	public IReadScope getComponentReadScope() {
		return fComponentReadScope != null ? fComponentReadScope : getOriginalComponentReadScope();
	}
	
	/**
	 * Unlike the other setters, this keeps the value even when it equals the original, and always
	 * marks the copy dirty and notifies. Passing null clears the override.
	 */
	public void setComponentReadScope(IReadScope readScope) {
		fComponentReadScope = readScope;
		this.stateChanged();
		this.notifyListeners(PROPERTY.COMPONENT_VISIBILITY);
	}
	
	/**
	 * @return The component provided as part of creation.
	 */
	private ComponentWrapper getOriginalComponentWrapper() {
		return fOriginalComponentWrapper;
	}
	
	private void setOriginalComponentWrapper(ComponentWrapper componentWrapper) {
		this.fOriginalComponentWrapper = componentWrapper;
	}
	
	/**
	 * @return The component wrapper that is currently being edited.
	 */
	public ComponentWrapper getComponentWrapper() {
		return fComponentWrapper;
	}

	/**
	 * Permits setting the component wrapper to edit.
	 * @param componentWrapper The component to edit.
	 */
	public void setComponentWrapper(ComponentWrapper componentWrapper) {
		fComponentWrapper = componentWrapper;
	}

	
	/*========================================================================
	 * Helper Methods
	 *========================================================================*/

	private void stateChanged() {
		setDirty(true);
		setValid(checkValid());
	}
	
	/**
	 * Checks to see if an intermediate state is legitimate.
	 * This validation only checks if something is missing, its purpose is to prevent null
	 * values from making their way all the way through. Save will provide better error
	 * messages when called.
	 */
	private boolean checkValid() {
		// Requires a component wrapper, so a creation copy without one is never valid. Name, owner
		// and scope are the effective values, override or original.
		if (getComponentWrapper() != null
				&& getComponentName() != null && getComponentName().length() > 0
				&& getComponentOwner() != null
				&& getComponentReadScope() != null) {
			return true;
		}
		return false;
	}
	
	/*========================================================================
	 * Action Methods
	 *========================================================================*/
	
	/**
	 * Checks that a name, an owner and a visibility are set before saving.
	 */
	@Override
	public IStatus validateForSave() {
		// getComponentName never returns null once an original name is set (it defaults to ""), so
		// an empty check suffices here.
		if (getComponentName().equals("")) { //$NON-NLS-1$
			return StatusUtil.newStatus(this, Messages.ComponentWorkingCopy_MissingName);
		}
		if (getComponentOwner() == null) {
			return StatusUtil.newStatus(this, Messages.ComponentWorkingCopy_MissingOwner);
		}
		if (getComponentReadScope() == null) {
			return StatusUtil.newStatus(this, Messages.ComponentWorkingCopy_MissingVisibility);
		}
		return Status.OK_STATUS;
	}

	
	public void save(IProgressMonitor monitor) throws CoreException {
		StatusCollector problems = new StatusCollector();
		if (isInMode(MODE.NEW_COMPONENT)) {
			new NewComponentOperation(this).run(monitor, problems);
		} else if (isInMode(MODE.EDIT_COMPONENT)) {
			// Edits go through a handler that warns the user; creation does not.
			WarnUpdateUser problemHandler = new WarnUpdateUser(null, NLS.bind(Messages.ComponentWorkingCopy_SavingMsg, getComponentName()));
			new EditComponentOperation(this, problemHandler).run(monitor, problems);
		} else  {
			Assert.isTrue(false, Messages.ComponentWorkingCopy_UnexpectedMode);
		}
		
		// Operation problems are logged; errors also make save throw.
		if (!problems.getStatus().isOK()) {
			StatusUtil.log(problems.getStatus());
			if (problems.getStatus().matches(IStatus.ERROR)) {
				throw new CoreException(problems.getStatus());
			}
		}
	}
	
	@Override
	protected void onSaved() {
		// A saved new component is from then on edited in place, so later saves update instead of
		// creating again.
		if (isInMode(MODE.NEW_COMPONENT)) {
			this.setMode(MODE.EDIT_COMPONENT);
		}
		// The source component only seeds a new component; once saved it is dropped.
		setOriginalComponentWrapper(null);
		setDirty(false);
	}
	
	@Override
	public void refresh() {
		// A component being created has nothing in the repository to reload.
		if (this.isCreation()) {
			return;
		}
		reloadFromRepository();
		// Marked clean immediately; the reload itself completes later.
		this.setDirty(false);
	}
	
	private void reloadFromRepository() {
		// Clear every override first so that, once the reload finishes, the getters fall back to
		// the freshly loaded originals.
		setComponentName(null);
		setComponentOwner(null);
		setParentOwner(null);
		setComponentReadScope(null);
		// Re-running init in edit mode schedules a new background load; values arrive later in
		// updateUI.
		init(ComponentEditorInput.newForEdit(getComponentWrapper()));
	}

	@Override
	public void dispose() {
		ComponentWrapper wrapper = getComponentWrapper();
		// Listeners were registered against this wrapper's repository and component; without a
		// wrapper nothing was registered.
		if (wrapper != null) {
			IItemManager itemManager = wrapper.getRepository().itemManager();
			itemManager.removeItemChangeListener(wrapper.getComponent(), fSharedItemChangeListener);

			IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(wrapper.getRepository());
			wm.removeGenericListener("component_owner", fOwnerVizListener); //$NON-NLS-1$
			wm.removeGenericListener("component_visibility", fOwnerVizListener); //$NON-NLS-1$
		}
		
		// Dropped after removal so a late callback on this disposed copy cannot be reattached
		// through these fields.
		fSharedItemChangeListener = null;
		fOwnerVizListener = null;
		
		super.dispose();
	}

	/*========================================================================
	 * Listeners
	 *========================================================================*/
	
	// Listens for item changes in the repository
	private ISharedItemChangeListener fSharedItemChangeListener = new ISharedItemChangeListener() {
		@Override
		public void itemsChanged(List events) {
			ComponentWrapper componentWrapper = getComponentWrapper();
			if (componentWrapper == null) {
				return;
			}
			
			// Iterate the items, and see if we are tracking the item
			boolean synchronizeToRepository = false;
			// Non-change events are ignored; one match is enough to trigger a single sync.
			for(Object event : events){
				if (!(event instanceof ISharedItemChangeEvent))
					continue;
				
				ISharedItemChangeEvent changeEvent = (ISharedItemChangeEvent) event;
				if(componentWrapper.getComponent().sameItemId(changeEvent.getSharedItem())){
					// Tracked item has changed
					// Let's bring in the latest info
					synchronizeToRepository = true;
					// Further events cannot add anything; one reload covers them all.
					break; // Bail out
				}
			}
			if (synchronizeToRepository) {
				synchronizeToRepository();
			}
		}
	};
	
	
	// Listens for visibility and owner changes in the repository
	private IListener fOwnerVizListener = new IListener() {
		
		@Override
		public void handleEvents(List events) {
			ComponentWrapper wrapper = getComponentWrapper();
			if (wrapper == null) {
				return;
			}

			IComponent currentComponent = wrapper.getComponent();
			
			boolean needsUpdate = false;
			Iterator iter = events.iterator();
			// Both the loop condition and the break end scanning at the first relevant event.
			while (!needsUpdate && iter.hasNext()) {
				Object obj = iter.next();
				if (obj instanceof PropertyChangeEvent) {
					PropertyChangeEvent event = (PropertyChangeEvent)obj;
					if (event.getObject() instanceof IComponentHandle) {
						IComponentHandle component = (IComponentHandle) event.getObject();
						// Only owner or visibility changes of this exact component trigger a
						// reload; the same listener receives these events for other components
						// too.
						if (component.sameItemId(currentComponent)
								&& (event.getProperty().equals("component_owner") || event //$NON-NLS-1$
										.getProperty().equals("component_visibility"))) { //$NON-NLS-1$
							// Tracked item has changed
							// Let's bring in the latest info
							needsUpdate = true;
							break; // Bail out
						}
					}
				}
			}
			if (needsUpdate) {
				synchronizeToRepository();
			}

		}
	};

	
	/*========================================================================
	 * Inner Classes
	 *========================================================================*/

	// Component values loaded from the repository
	private static class ComponentData {
		private String name;
		private IAuditable owner, parentOwner;
		private IReadScope readScope;
		
		public ComponentData(String name, IAuditable owner, IAuditable parentOwner, IReadScope readScope) {
			this.name = name;
			this.owner = owner;
			this.parentOwner = parentOwner;
			this.readScope = readScope;
		}

		public String getName() {
			return name;
		}
		
		public IReadScope getReadScope() {
			return readScope;
		}
		
		public IAuditable getOwner() {
			return owner;
		}
		
		public IAuditable getParentOwner() {
			return parentOwner;
		}
	}

}

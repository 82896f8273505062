package com.ibm.team.process.internal.service;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.TeamDataRecord;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.ProcessModelCache;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ISecurityOptionsService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.NameValidationUtil;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessInternalServerService, IProcessServerService, IServiceContext, IProjectAreaExtendedChangeService {
	private ProcessModelCache fModelCache;

	/**
	 * A distributed value, shared between the cluster peers, that holds the recently changed project areas.
	 */
	private IDistributedOperationService.IDistributedValue<ArrayList<String>> fGlobalCacheForRecentlyChangedProjects;
	private IDistributedOperationService.IDistributedValue<HashMap<String, String>> fGlobalCacheForRecentlyChangedProjectsExtended;

	@Override
	protected void activate() {
		super.activate();
		// Default model cache size is 100. A processModelCacheSize configuration property, when
		// set, overrides it.
		int size = 100;
		Integer value = getIntegerConfigProperty("processModelCacheSize"); //$NON-NLS-1$
		if (value != null) {
			size = value;
		}
		fModelCache = new ProcessModelCache(size);

		ClassLoader classloader = this.getClass().getClassLoader();
		try {
			fGlobalCacheForRecentlyChangedProjects = ((IDistributedOperationService) getService(IDistributedOperationService.class)).getValueHolder(ProcessService.class.getName() + ".globalprojectstate", new SerializeableSerializer(classloader)); //$NON-NLS-1$
			// compareAndSet seeds the shared list only while it is still null, so a peer that
			// activates later keeps the entries already recorded by the others.
			fGlobalCacheForRecentlyChangedProjects.compareAndSet(null, new ArrayList<String>());

			fGlobalCacheForRecentlyChangedProjectsExtended = ((IDistributedOperationService) getService(IDistributedOperationService.class)).getValueHolder(ProcessService.class.getName() + ".globalprojectstateextended", new SerializeableSerializer(classloader)); //$NON-NLS-1$
			// Same rule for the extended map: an existing value is left as it is.
			fGlobalCacheForRecentlyChangedProjectsExtended.compareAndSet(null, new HashMap<String, String>());
		} catch (TeamRepositoryException e) {
			// Without these shared values the service cannot work, so activation fails rather than
			// continuing with null holders.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void deactivate() {
		super.deactivate();
		fModelCache = null;
	}

	private void generateNotifications(IProcessItem oldState, IProcessItem currentState) throws TeamRepositoryException {
		// Type 1 gets the compiled-specification, access-control-mode and service-provider checks,
		// then falls through into case 2, so it also gets every check case 2 makes. Breaking
		// before case 2 would silently drop the membership, creation, customization,
		// common-property and archive events for type 1 items.
		switch (currentState.getProcessItemType()) {
			case 1:
				{
				IProcessArea oldTeamArea = (IProcessArea)oldState;
				IProcessArea currentTeamArea = (IProcessArea)currentState;
				generateTeamDataNotifications(oldTeamArea, currentTeamArea, "com.ibm.team.internal.process.40.compiled.xml", "com.ibm.team.process.service.processSpecificationChanged", Messages.getServerString("ProcessService.108")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$						
				generateAccessControlModeNotifications(oldTeamArea, currentTeamArea);
				generateServiceProviderNotifications(oldTeamArea, currentTeamArea);
			}
			// falls through to the notifications of case 2
			case 2:
				{
				IProcessArea oldTeamArea = (IProcessArea)oldState;
				IProcessArea currentTeamArea = (IProcessArea)currentState;
				generateTeamDataNotifications(oldTeamArea, currentTeamArea, "com.ibm.team.internal.process.settings.xml", "com.ibm.team.process.service.processCustomizationChanged", Messages.getServerString("ProcessService.93")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$						
				
				generateAddedNotifications(oldTeamArea, currentTeamArea);				
				generateMembershipNofifications(oldTeamArea, currentTeamArea);
				generateCommonPropertiesChangedNotification(oldTeamArea, currentTeamArea);
				generateArchivedChangedNotification(oldTeamArea, currentTeamArea);
				break;
			}
			case 9:
				generateAccessControlListNotifications((IReadAccessList)currentState);
				break;
			default:
				{
				break;
				}
		}
	}

	private void generateMembershipNofifications(IProcessArea oldTeamArea,
			IProcessArea currentTeamArea) {
		boolean changed = false;
		// A new area counts as a membership change only when it is created with at least one
		// member.
		if (oldTeamArea == null) {
			// the area was added
			changed = (currentTeamArea.getMembers().length > 0);
		} else {
			// check if membership changed
			changed = ProcessItemSaveUtil.membersModified(oldTeamArea, currentTeamArea);
		}
		
		if (changed) {
			generateProcessChangeEvent(currentTeamArea, currentTeamArea, "com.ibm.team.process.service.membershipChanged", NLS.bind(Messages.getProcessAreaString("ProcessService.27", currentTeamArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), currentTeamArea.getName())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return;		
	}

	protected void generateIterationStructureNotifications(IProcessItem[] queryResults) throws TeamRepositoryException {
		IAuditableHandle previous;
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		for(int tt = 0; tt < queryResults.length; tt++) {			
			IProcessItem current0 = queryResults[tt];
			// Only development lines are checked. A line with no predecessor state is new and
			// raises no current-iteration event.
			if (current0 instanceof IDevelopmentLine) {
				IDevelopmentLine line = (IDevelopmentLine)current0;
				itemService.fetchAllStates(line);
				previous = line.getPredecessorState();
				if (previous != null) {
					IDevelopmentLine olddevelopmentline = (IDevelopmentLine) itemService.fetchState(previous, IRepositoryItemService.COMPLETE);
					generateCurrentIterationNotifications(olddevelopmentline, line);
				}
			}			
		}
	}

	private void generateCurrentIterationNotifications(IDevelopmentLine olddevelopmentline, IDevelopmentLine newdevelopmentline) throws TeamRepositoryException {
		// No comparison is possible without both states, so nothing is reported.
		if (olddevelopmentline == null || newdevelopmentline == null) return;
		IIterationHandle oldIteration = olddevelopmentline.getCurrentIteration();
		IIterationHandle newIteration = newdevelopmentline.getCurrentIteration();
		// True when the current iteration was set, cleared, or replaced by a different item.
		if ((oldIteration == null && newIteration != null) || (oldIteration != null && newIteration == null) || (oldIteration != null && newIteration != null && !oldIteration.sameItemId(newIteration))) {
			IProjectAreaHandle projectArea = newdevelopmentline.getProjectArea();
			String message = null;
			// A cleared iteration has no label to show, so the message uses the development line's
			// label instead.
			if (newIteration != null) {
				IIteration iteration = (IIteration) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(newIteration, IRepositoryItemService.COMPLETE);
				message = NLS.bind(Messages.getProcessAreaString("ProcessService.94", projectArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), iteration.getLabel()); //$NON-NLS-1$ //$NON-NLS-2$				
			} else {
				message = NLS.bind(Messages.getProcessAreaString("ProcessService.95", projectArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), newdevelopmentline.getLabel()); //$NON-NLS-1$ //$NON-NLS-2$				
			}
			generateProcessChangeEvent(newdevelopmentline, projectArea, "com.ibm.team.process.service.currentIterationChanged", message); //$NON-NLS-1$ //$NON-NLS-2$				
		}
	}

	private void generateAddedNotifications(IProcessArea oldValue,
			IProcessArea currentTeamArea) throws TeamRepositoryException {
		// project or team was created
		if (oldValue == null && currentTeamArea != null) {
			// A project area is its own event context, while a team area's event is filed under
			// its owning project area, which is fetched in full.
			IProcessArea areaToPass = currentTeamArea;
			String category = "com.ibm.team.process.service.projectAreaCreated"; //$NON-NLS-1$
			String description = Messages.getProcessAreaString("ProcessService.96", areaToPass, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
			if (currentTeamArea instanceof ITeamArea) {
				category = "com.ibm.team.process.service.teamAreaCreated"; //$NON-NLS-1$
				description = Messages.getProcessAreaString("ProcessService.97", areaToPass, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
				areaToPass = (IProcessArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(currentTeamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
			}
			generateProcessChangeEvent(currentTeamArea, areaToPass, category, NLS.bind(description, currentTeamArea.getName()));
		}
	}

	private void generateDeletedNotification(IProcessArea previousTeamArea) throws TeamRepositoryException {
		// Same context rule as for creation: a deleted team area's event is filed under its
		// project area.
		IProcessArea areaToPass = previousTeamArea;
		String category = "com.ibm.team.process.service.projectAreaDeleted"; //$NON-NLS-1$
		String description = Messages.getProcessAreaString("ProcessService.99", areaToPass, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
		if (previousTeamArea instanceof ITeamArea) {
			category = "com.ibm.team.process.service.teamAreaDeleted"; //$NON-NLS-1$
			description = Messages.getProcessAreaString("ProcessService.100", areaToPass, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
			areaToPass = (IProcessArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(previousTeamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
		}
		generateProcessChangeEvent(previousTeamArea, areaToPass, category, NLS.bind(description, previousTeamArea.getName()));
	}	

	private void generateTeamDataNotifications(IProcessArea oldTeamArea, IProcessArea currentTeamArea, String teamDataKey, String notificationCategory, String notificationPrefix) throws TeamRepositoryException {
		// A null old area means a newly created item. That is reported by
		// generateAddedNotifications, not as a team-data change, so no event is raised here.
		if (oldTeamArea == null || currentTeamArea == null) return;
    
		boolean equalsContent = equalTeamData(oldTeamArea, currentTeamArea, teamDataKey);
		if (!equalsContent) {
			generateProcessChangeEvent(currentTeamArea, currentTeamArea, notificationCategory, NLS.bind(Messages.getProcessAreaString("ProcessService.102", currentTeamArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), new String[]{notificationPrefix, currentTeamArea.getName()})); //$NON-NLS-1$ //$NON-NLS-2$
		}		   
	}
	
	private void generateAccessControlListNotifications(IReadAccessList accessControlList) throws TeamRepositoryException {
		if (accessControlList == null) {
			return;
		}
		IProjectAreaHandle projectArea = accessControlList.getProjectArea();
		IProjectArea area = (IProjectArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(projectArea, IRepositoryItemService.COMPLETE);
		generateProcessChangeEvent(accessControlList, area, "com.ibm.team.process.service.accessControlListChanged", NLS.bind(Messages.getProcessAreaString("ProcessService.211", area, (IRepositoryItemService) getService(IRepositoryItemService.class)), area.getName())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void generateAccessControlModeNotifications(IProcessArea oldValue,
			IProcessArea newValue) {
		
		// Both states must be ProjectArea instances, so a creation (old state null) never raises
		// an access-control event. Each XOR is true when that one visibility flag flipped.
		if (oldValue instanceof ProjectArea && newValue instanceof ProjectArea){
			if ((((ProjectArea) oldValue).isInternalPublic() ^ ((ProjectArea) newValue).isInternalPublic())
					|| (((ProjectArea) oldValue).isInternalVisibleToMembers() ^ ((ProjectArea) newValue).isInternalVisibleToMembers())
					|| (((ProjectArea) oldValue).isInternalVisibleToAccessList() ^ ((ProjectArea) newValue).isInternalVisibleToAccessList())){
				generateProcessChangeEvent(newValue, newValue, "com.ibm.team.process.service.accessControlChanged", NLS.bind(Messages.getProcessAreaString("ProcessService.210", newValue, (IRepositoryItemService) getService(IRepositoryItemService.class)), newValue.getName())); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	private void generateServiceProviderNotifications(IProcessArea oldValue,
			IProcessArea newValue) {
		// Only project areas carry service-provider links. An old state that is not a project area
		// raises no event.
		if (newValue instanceof IProjectArea) {
			boolean changed = false;
			// A new project area counts as changed only if it starts with at least one project
			// link.
			if (oldValue == null) {
				// a project area added
				changed = (((IProjectArea)newValue).getProjectLinks().length > 0);
			} else if (oldValue instanceof IProjectArea){
				// check if service providers changed
				changed = ProcessItemSaveUtil.serviceProvidersModified((IProjectArea)oldValue, (IProjectArea)newValue);
			}
			
			if (changed) {
				generateProcessChangeEvent(newValue, newValue, "com.ibm.team.process.service.serviceProviderChanged", NLS.bind(Messages.getProcessAreaString("ProcessService.212", newValue, (IRepositoryItemService) getService(IRepositoryItemService.class)), newValue.getName())); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	private void generateCommonPropertiesChangedNotification(IProcessArea oldValue, IProcessArea newValue) {	
		if (ProcessItemSaveUtil.commonPropertiesModified(oldValue, newValue)) {
				generateProcessChangeEvent(newValue, newValue, "com.ibm.team.process.service.commonPropertiesChanged", NLS.bind(Messages.getProcessAreaString("ProcessService.213", newValue, (IRepositoryItemService) getService(IRepositoryItemService.class)), newValue.getName())); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	private void generateArchivedChangedNotification(IProcessArea oldValue, IProcessArea newValue) {
		if (ProcessItemSaveUtil.archivedModified(oldValue, newValue)) {
			generateProcessChangeEvent(newValue, newValue, "com.ibm.team.process.service.processAreaArchivedChanged", NLS.bind(Messages.getProcessAreaString("ProcessService.214", newValue, (IRepositoryItemService) getService(IRepositoryItemService.class)), newValue.getName())); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * The event takes its context id from the attached item, and the same message is used as both
	 * title and description.
	 */
	private void generateProcessChangeEvent(IItem itemToAttach, IProcessAreaHandle processArea, String category, String message) {
		IChangeEventService changeEventService = (IChangeEventService) getService(IChangeEventService.class);
		IChangeEvent notification = IChangeEvent.FACTORY.newInstance(itemToAttach);
		IContributorHandle me = getAuthenticatedContributor();
		notification.setAuthor(me);
		notification.setCategory(category);
		notification.setTitle(message);
		notification.setDescription(message);
		notification.setProcessArea(processArea);
		notification.setContextId(itemToAttach.getContextId());
		Exception lastRux = null;		
	    // Saving is tried at most 5 times, and only a RetryableDatabaseException leads to another
	    // try. Any other TeamRepositoryException stops at once, and in both cases the failure is
	    // only logged, never thrown, so a lost notification never fails the caller.
	    for (int i = 0; i < 5; i++) {
			try {
				changeEventService.save(notification);
				return;
			} catch (RetryableDatabaseException rux) {
				// retry
					lastRux = rux;
					continue;
			} catch (TeamRepositoryException rux) {
				// no retry
					lastRux = rux;
					break;
			}
		}
		// lastRux is set only when every attempt failed, because a successful save returns before
		// this point.
		if (lastRux != null) {
			getLog().error(Messages.getServerString("ProcessService.103"), lastRux); //$NON-NLS-1$
		}
	}

	private ITransactionService getTransactionService() {
		return (ITransactionService) getService(ITransactionService.class);
	}

	private boolean equalTeamData(IProcessArea oldTeamArea, IProcessArea currentTeamArea, String key) {
		// Content presence is compared first: both missing counts as equal, and a record added or
		// removed counts as a change. When both exist, a different content id counts as a change.
		IContent oldContent = (IContent) oldTeamArea.getProcessData().get(key);
		IContent newContent = (IContent) currentTeamArea.getProcessData().get(key);
		if (oldContent == null) {
			if (newContent == null) {
				return true;
			} else {
				// newContent was created since the old area did not have any record
				return false;
			}
		} else if (newContent == null) {
			// newContent was deleted since the old area had a record
			return false;
		} else {
			// compare Id's since that should detect changes
			return oldContent.getContentId().equals(newContent.getContentId());
		}
	}
	
	/**
	 * Null, the empty string and the model's default literal all count as unset. For example, a
	 * value equal to the default is rejected just like an empty one.
	 */
	private boolean isEmptyOrDefaultString(String stringValue, String defaultValue) {
		if (stringValue == null || stringValue.equals("")) { //$NON-NLS-1$
			return true;
		}
		if (stringValue.equals(defaultValue)) {
			return true;
		}
		return false;
	}

	private void validateProcessDefinitionPreSave(IProcessDefinition newDefinition) throws ProcessDataValidationException, TeamRepositoryException {
		String uniqueProcessId = newDefinition.getProcessId();
		// A whitespace-only id is rejected, but the 250-character limit applies to the untrimmed
		// string.
		if (uniqueProcessId == null || uniqueProcessId.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.56")); //$NON-NLS-1$
		}
		if (uniqueProcessId.length() > 250) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.239")); //$NON-NLS-1$
		}
		// The description object is read without a null check, and only its summary is
		// length-limited.
		String description = newDefinition.getDescription().getSummary();
		if (description != null && description.length() > 250) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.240")); //$NON-NLS-1$
		}
		String name = newDefinition.getName();
		if (name == null || name.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.242")); //$NON-NLS-1$
		}
		if (name.length() > 250) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.241")); //$NON-NLS-1$
		}
		String owningApplicationKey = newDefinition.getOwningApplicationKey();
		if (isEmptyOrDefaultString(owningApplicationKey, ProcessPackage.eINSTANCE.getProcessDefinition_OwningApplicationKey().getDefaultValueLiteral())) {
			throw new ProcessDataValidationException(NLS.bind("Invalid application ID ''{0}'' for process template with process ID ''{1}''", owningApplicationKey, uniqueProcessId)); //$NON-NLS-1$
		}
		// need to check that the composed uniqueProcessId is unique
		String composedUniqueProcessId = ApplicationVisibilityUtil.composeUniqueProcessId(uniqueProcessId, owningApplicationKey);
		// Uniqueness is checked on the id composed with the owning application key, so the same
		// process id can exist under different applications.
		IProcessDefinition foundDefinition = findProcessDefinitionByUniqueProcessId(composedUniqueProcessId, null);
		// Finding the same item again is fine: that is a re-save of this definition, not a
		// duplicate.
		if (foundDefinition != null) {
			if (!foundDefinition.sameItemId(newDefinition)) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.109"), uniqueProcessId)); //$NON-NLS-1$
			}
		}
	}

	private void validateProcessDefinitionPostSave(IProcessDefinition oldValue, IProcessDefinition newValue, boolean checkClientVisiblity) throws ProcessDataValidationException, TeamRepositoryException {
		DelegatingProcessDataValidator validator = getProcessDataValidator();
		// Validator failures reported as IllegalArgumentException are rethrown as
		// ProcessDataValidationException, so callers see one exception type.
		try {
			validator.validateProcessDefinition(oldValue, newValue, checkClientVisiblity);
		} catch (IllegalArgumentException rux) {
			throw new ProcessDataValidationException(rux);
		}
	}
	
	private void validateTeamAreaPreSave(ITeamArea newTeamArea) throws ProcessDataValidationException, TeamRepositoryException {
		validateProcessAreaPreSave(newTeamArea);
		
		IProjectAreaHandle projectAreaHandle = newTeamArea.getProjectArea();
		if (projectAreaHandle == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.132"));			 //$NON-NLS-1$
		}
	}

	private void validateProjectAreaPreSave(final IProjectArea newProjectArea) throws ProcessDataValidationException, TeamRepositoryException {
		// Generic process-area checks come first, so name and team-data errors are reported before
		// the application key, uniqueness, enterprise and client checks.
		validateProcessAreaPreSave(newProjectArea);
		
		String owningApplicationKey = newProjectArea.getOwningApplicationKey();
		if (isEmptyOrDefaultString(owningApplicationKey, ProcessPackage.eINSTANCE.getProjectArea_OwningApplicationKey().getDefaultValueLiteral())) {
			throw new ProcessDataValidationException(NLS.bind("Invalid application ID ''{0}'' for project area ''{1}''", owningApplicationKey, newProjectArea.getName())); //$NON-NLS-1$
		}
		// The name uniqueness check runs as administrator, so it is not limited by the caller's
		// own read permissions.
		ITransactionRunnable runAsAdmin = new ITransactionRunnable() {			
			@Override
			public Object run() throws TeamRepositoryException {
				// validate uniqueness of project area name
				validateUniqueProjectAreaName(newProjectArea);				
				return null;
			}
		};
		TeamServiceContext.runAsAdmin(runAsAdmin);

		validateEnterpriseProcessPreSave(newProjectArea);

		validateClientCompatibility(newProjectArea);
	}
	
	private void validateProcessAreaPreSave(IProcessArea newProcessArea) throws ProcessDataValidationException, TeamRepositoryException {
		String projectAreaName = newProcessArea.getName();
		if (projectAreaName == null || projectAreaName.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.59")); //$NON-NLS-1$
		}
		ISecurityOptionsService securityOptionsService = (ISecurityOptionsService)getService(ISecurityOptionsService.class);
		// The name-format check applies only while the security option is enforced. An empty name
		// is always rejected.
		if (securityOptionsService.isProjectAreaNameSecurityEnforced() && !NameValidationUtil.isValidName(projectAreaName)) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.238")); //$NON-NLS-1$
		}
		
		validateTeamDataEmpty(newProcessArea);
	}

	private void validateTeamDataEmpty(IProcessArea newProcessArea) throws ProcessDataValidationException {
		// The precondition is that the area is a ProcessArea implementation. Any other
		// IProcessArea fails this cast.
		ProcessArea processArea = (ProcessArea)newProcessArea;
		List records = processArea.getTeamDataRecords();
		// The first bad record aborts the save. A record must carry a real value2 and must leave
		// the replaced value field empty.
		for (Iterator iterator = records.iterator(); iterator.hasNext();) {
			TeamDataRecord record = (TeamDataRecord) iterator.next(); 
			String value = record.getValue2();
			if (isEmptyOrDefaultString(value, ProcessPackage.eINSTANCE.getTeamDataRecord_Value2().getDefaultValueLiteral())) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.222")); //$NON-NLS-1$
			}
			value = record.getValue();
			if (value != null && value.length() != 0) {
				throw new ProcessDataValidationException("Illegal attempt to modify TeamDataRecord 'value' field. This field has been replaced with 'value2'"); //$NON-NLS-1$
			}
		}
	}
	
	private void validateProjectAreaPostSave(IProjectArea oldValue, IProjectArea newValue) throws ProcessDataValidationException, TeamRepositoryException {
		try {
			// Once a project area has been initialized it may not go back to uninitialized. A new
			// area with no previous state is exempt.
			if (oldValue != null && oldValue.isInitialized()) {
				// there was some value before
				if (!newValue.isInitialized()) {
					// new value is being set to NOT_INITIALIZED
					throw new ProcessDataValidationException(Messages.getClientString("ProcessService.62")); //$NON-NLS-1$
				}
			}
			// Every saved project area must reference a read access list.
			if (newValue.getReadAccessList() == null) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.190")); //$NON-NLS-1$
			}
			
			DelegatingProcessDataValidator validator = getProcessDataValidator();
			// Roles come from the server process of the new state and are shared by both validator
			// calls. The remote enterprise check runs last.
			IRole[] roles = getServerProcess(newValue).getRoles(newValue);
			validator.validateProcessData(oldValue, newValue, roles);
			validator.validateProcessCustomization(oldValue, newValue, roles);
			getRemoteEnterpriseProcessUpdater().validatePostSave(oldValue, newValue);
		} catch (IllegalArgumentException rux) {
			throw new ProcessDataValidationException(rux);
		}
	}
}

package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.TeamArea;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.configdata.TeamInvitationPredefinedVariablesUtil;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessUpdater;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.ITeamInvitationGenerator;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionRunnable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements
		IProcessService, IProcessServerService, IServiceContext,
		IProcessInternalServerService, IProjectAreaExtendedChangeService {

	/**
	 * Entries have the form "projectUUID|stateUUID|millis", with the project first so readers can
	 * split on the first "|" and cleaners on the last.
	 */
	private IDistributedOperationService.IDistributedValue<ArrayList<String>> fGlobalCacheForRecentlyChangedProjects;
	/**
	 * Keyed by project UUID; the value is "stateUUID|millis", the same shape that
	 * getRecentlyChangedProjectAreas compares after the project id.
	 */
	private IDistributedOperationService.IDistributedValue<HashMap<String, String>> fGlobalCacheForRecentlyChangedProjectsExtended;

	/**
	 * Returns invitation settings as a JSON string. A contributed generator wins; otherwise the
	 * built-in subject and body are used.
	 */
	public String getTeamInvitationFromGenerator(IProcessArea processArea,
			boolean isReplaceVariables) throws TeamRepositoryException {
		ITeamInvitationGenerator generator = loadTeamInvitationGenerator();
		if (generator != null) {
			String emailBody = generator.generateEmailBody(processArea, getTeamRepositoryURL());
			String emailSubject = generator.generateEmailSubject(processArea, getTeamRepositoryURL());

			JSONObject object = new JSONObject();

			// A blank or missing subject falls back to the default text, and the "invalid" flag
			// tells the client the generator gave nothing usable.
			if (emailSubject == null || emailSubject.trim().length() <= 0) {
				// If the generator doesn't define what email message to send, use default one instead.
				object.put("emailSubject", Messages.getClientString("ProcessService.216"));
				object.put("invalidEmailSubject", true);
			} else {
				object.put("emailSubject", emailSubject);
			}

			if (emailBody == null || emailBody.trim().length() <= 0) {
				// If the generator doesn't define what email message to send, use default one instead.
				object.put("emailBody", Messages.getClientString("ProcessService.217"));
				object.put("invalidEmailBody", true);
			} else {
				object.put("emailBody", emailBody);
			}

			object.put("copySelf", true);

			boolean enableEclipseClientConnection = isEclipseClientConnectionEnabled();
			object.put("includeEclipseConnection", enableEclipseClientConnection);

			return object.toString();

		}

		// The dashboard URL needs the project area, so a team area's owning project area is
		// fetched in full.
		IProjectArea projectArea = null;
		if (processArea instanceof IProjectArea) {
			projectArea = (IProjectArea) processArea;
		} else {
			IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
			projectArea = (IProjectArea)itemService.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
		}

		// Default implementation.
		JSONObject object = new JSONObject();
		// When variables are not replaced, the placeholder text from
		// TeamInvitationPredefinedVariablesUtil goes into the message instead of the real name.
		String teamAreaNameSubstitution = isReplaceVariables ? processArea.getName()
		        : TeamInvitationPredefinedVariablesUtil.getVariableSubstitutedString("teamAreaName"); //$NON-NLS-1$

		String projectAreaDashboardUrlSubstitution = isReplaceVariables ? PublicProcessAreaURIHelper.constructProjectAreaDashboardURI(getTeamRepositoryURL(),
				projectArea) : TeamInvitationPredefinedVariablesUtil
				.getVariableSubstitutedString("projectAreaDashboardUrl"); //$NON-NLS-1$

		object.put("emailSubject", NLS
				.bind(
						Messages
								.getClientString("ProcessService.230"), teamAreaNameSubstitution)); //$NON-NLS-1$
		object.put("emailBody", NLS
				.bind(
						Messages
								.getClientString("ProcessService.231"), teamAreaNameSubstitution, projectAreaDashboardUrlSubstitution)); //$NON-NLS-1$

		object.put("copySelf", true);

		boolean enableEclipseClientConnection = isEclipseClientConnectionEnabled();
		object.put("includeEclipseConnection", enableEclipseClientConnection);

		return object.toString();
	}

	/**
	 * Returns null when there is no contribution, when the element is not named "generator", or
	 * when the class cannot be created; the caller then uses the default invitation.
	 */
	private ITeamInvitationGenerator loadTeamInvitationGenerator()
			throws TeamRepositoryException {
		ITeamInvitationGenerator generator = null;

		IExtensionPoint extensionPoint = Platform.getExtensionRegistry()
				.getExtensionPoint("com.ibm.team.process.service", //$NON-NLS-1$
						"teamInvitationGenerator"); //$NON-NLS-1$
		IConfigurationElement[] configurationElements = extensionPoint
				.getConfigurationElements();

		if (configurationElements != null && configurationElements.length > 0) {
			// Only one generator may be contributed; two or more fail the request instead of
			// picking one.
			if (configurationElements.length > 1) {
				throw new TeamRepositoryException(NLS
						.bind(
								Messages
										.getClientString("ProcessService.218"), //$NON-NLS-1$
								Integer.valueOf(configurationElements.length)));
			}

			for (int i = 0; i < configurationElements.length; i++) {
				IConfigurationElement configurationElement = configurationElements[i];
				if ("generator".equals(configurationElement.getName())) { //$NON-NLS-1$
					try {
						generator = (ITeamInvitationGenerator) configurationElement
								.createExecutableExtension("class");//$NON-NLS-1$
					} catch (CoreException e) {
						// A failed instantiation is logged, not thrown, so the invitation still
						// falls back to the default.
						ProcessServicePlugin
								.getDefault()
								.getLog()
								.log(
										new Status(
												Status.ERROR,
												"com.ibm.team.process.service",//$NON-NLS-1$
												Messages
														.getClientString("ProcessService.218"), //$NON-NLS-1$
												e));
					}
				}
			}
		} else {
			return null;
		}

		return generator;
	}

	/**
	 * Enabled when the property is unset. When it is set, only "true" in any letter case enables
	 * it; any other value disables it.
	 */
	public Boolean isOslcCoreEnabled() {
		String flag = System.getProperty("com.ibm.team.process.oslc.core.enabled"); //$NON-NLS-1$
		if (flag != null) {
			return Boolean.valueOf(flag);
		} else {
			return Boolean.TRUE;
		}
	}

    public boolean isMailerServiceEnabled()
    {
        IMailerService mailerService = (IMailerService) getService(IMailerService.class);
        if (mailerService != null && mailerService.isMailEnabled())
        {
            return true;
        }
        return false;
    }

	public ITeamArea enableTeamAreaReadAccessContext(ITeamAreaHandle teamAreaHandle, String client) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ProcessAreaContextUpdater contextUpdater = new ProcessAreaContextUpdater(this, itemService);
		return contextUpdater.enableTeamAreaContext(teamAreaHandle, client);
	}

	public ITeamArea disableTeamAreaReadAccessContext(ITeamAreaHandle teamAreaHandle, String client) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ProcessAreaContextUpdater contextUpdater = new ProcessAreaContextUpdater(this, itemService);
		return contextUpdater.disableTeamAreaContext(teamAreaHandle, client);
	}

	public boolean isTeamAreaReadAccessContextEnabled(ITeamAreaHandle teamAreaHandle, String client) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		TeamArea teamArea = (TeamArea) itemService.fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
		// Both must hold: the team area has a sub-hierarchy read context and this client is
		// registered on it.
		if (teamArea.getContextId(IAccessGroup.ReadAccessContextType.SUB_HIERARCHY) != null && teamArea.hasReadAccessContextClient(client)) {
			return true;
		}
		return false;
	}

	@Override
	public IObjectsResponse unarchiveProcessItem(final IProcessItem processItem) throws TeamRepositoryException {
		return (IObjectsResponse)runInTransaction(false, new ITransactionRunnable() {
			@Override
			public Object run() throws TeamRepositoryException {
				return doUnarchiveProcessItem(processItem);
			}
		});
	}


	/**
	 * Each update helper adds the items it changes to itemsToSave. A process item of any other
	 * type leads to saving an empty array.
	 */
	protected Object doUnarchiveProcessItem(IProcessItem processItem) throws TeamRepositoryException,
			ProcessDataValidationException {
		ItemHandleAwareHashSet itemsToSave = new ItemHandleAwareHashSet();
		if(processItem instanceof IProcessArea) {
			updateProcessAreaIsArchived(false, (IProcessArea) processItem, itemsToSave);
		} else if(processItem instanceof IDevelopmentLine) {
			updateDevelopmentLineIsArchived(false, (IDevelopmentLine) processItem, itemsToSave);
		} else if(processItem instanceof IIteration) {
			updateIterationIsArchived(false, (IIteration) processItem, itemsToSave);
		} else if(processItem instanceof IIterationType){
			// The iteration type is passed as its handle.
			updateIterationTypeIsArchived(false, (IIterationTypeHandle) processItem, itemsToSave);
		}

		IItemsResponse saveResponse = saveProcessItems((IProcessItem[]) itemsToSave.toArray(new IProcessItem[itemsToSave.size()]));
		IItemChangeReport changeReport = ProcessCommon.createItemChangeReport();
		changeReport.addUpdated(saveResponse.getClientItems());
		IObjectsResponse response = ProcessCommon.createObjectsResponse();
		response.setClientObjects(new Object[] { changeReport });
		response.setOperationReport(saveResponse.getOperationReport());

		return response;
	}

	public IContributor[] fetchMembersSortedByUserName(IProcessArea processArea,
			int maximumMembers) throws TeamRepositoryException {
		// Allowed range is 0 to 512; 512 is also the page size below, so one page holds every row.
		if (maximumMembers > 512) {
			//Paging not supported
			throw new IllegalArgumentException(NLS
					.bind("maximumMembers cannot be greater than {0}",
							Integer.valueOf(512)));
		}

		if (maximumMembers < 0) {
			throw new IllegalArgumentException("maximumMembers cannot be less than 0");
		}

		BaseProcessAreaQueryModel.ProcessAreaQueryModel model = BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		query.filter(model.itemId()._eq(query.newUUIDArg()));
		query.select(model.contributors().itemId());
		// Rows come back ordered by contributor name under the locale's collation; column 0 is the
		// contributor item id.
		query.orderByAscUsingLocale(model.contributors().name());
		query.setResultLimit(maximumMembers);

		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		IDataQueryPage dataQueryPage = queryService.queryData(query, new Object[] {processArea.getItemId()}, 512);

		int size = dataQueryPage.getSize();

		ArrayList uuids = new ArrayList();
		for (int i = 0; i < size; i++) {
			String uuid = dataQueryPage.getRow(i).getString(0);
			uuids.add(IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null));
		}

		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);

		IItemHandle[] items = itemService.fetchItems((IItemHandle[]) uuids.toArray(new IItemHandle[uuids.size()]), IRepositoryItemService.COMPLETE);
		IContributor[] returnValue = new IContributor[items.length];
		// arraycopy checks each element against the IContributor[] type, so any fetched item of
		// another type would throw ArrayStoreException.
		System.arraycopy(items, 0, returnValue, 0, items.length);
		return returnValue;
	}

	private RemoteEnterpriseProcessUpdater getRemoteEnterpriseProcessUpdater() {
		return new RemoteEnterpriseProcessUpdater(getServiceContext());
	}

	private void updateRemoteProcessConsumers(IProcessItem[] savedItems, List<IProcessItem> previousItems) throws TeamRepositoryException {
		List<RemoteEnterpriseProcessUpdater.ProcessPushArgs> argsList = getRemoteEnterpriseProcessUpdater().
				getProcessPushArgs(savedItems, previousItems);
		for (RemoteEnterpriseProcessUpdater.ProcessPushArgs args: argsList) {
			// Each push runs only after the outermost transaction ends, so remote consumers are
			// not told about changes inside an open transaction.
			getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", //$NON-NLS-1$
					"RemoteProcessProviderChangeTask", args.toTaskParameters()); //$NON-NLS-1$
		}
	}

	@Override
	public void updateRecentlyChangedProjectAreasGlobalCache(
			IProjectArea[] changedProjectAreas) throws TeamRepositoryException {
		// Up to five calls with a 500 ms pause between them, repeated only while the inner update
		// returns false.
		int retryCount = 0;
		while (retryCount < 5) {
			if (doUpdateRecentlyChangedProjectAreasInGlobalCache(changedProjectAreas)) {
				return;
			}
			else {
				retryCount++;
			}
			try{
				Thread.sleep(500);
			}catch (Exception e) {
				// just ignore
			}
		}
	}

	@Override
	public void updateRecentlyChangedProjectAreasGlobalCacheExtended(
			IProjectArea[] changedProjectAreas) throws TeamRepositoryException
	{
		int retryCount = 0;
		while (retryCount < 5) {
			if (doUpdateRecentlyChangedProjectAreasInGlobalCacheExtended(changedProjectAreas)) {
				return;
			}
			else {
				retryCount++;
			}
			try{
				Thread.sleep(500);
			}catch (Exception e) {
				// just ignore
			}
		}
	}

	private boolean doUpdateRecentlyChangedProjectAreasInGlobalCache(
			IProjectArea[] changedProjectAreas) throws TeamRepositoryException {
		// Null or empty input leaves the cache untouched and counts as success.
		if (changedProjectAreas == null || changedProjectAreas.length == 0) {
			return true;
		}

		int retryCount = 0;
		ArrayList<String> oldProjectStateList = null;
		ArrayList<String> newProjectStateList = null;
		// Each pass re-reads the shared list and rebuilds it from scratch, so a retried
		// compareAndSet never works from a stale snapshot. There are at most five compareAndSet
		// attempts.
		do {
			oldProjectStateList = fGlobalCacheForRecentlyChangedProjects.get();
			newProjectStateList = new ArrayList<String>();

			// One timestamp per pass, so every project in a batch gets the same modified time.
			long currentTime = ((ITimeService) getService(ITimeService.class))
					.getCurrentTimeMillis();
			HashSet<String> existingProjects = new HashSet<String>();
			for (int i = 0; i < changedProjectAreas.length; i++) {
				IProjectArea projectArea = changedProjectAreas[i];
				String projectUUID = projectArea.getItemId().getUuidValue();
				// A missing state id is written as the literal text "null", so the entry still has
				// three fields.
				String stateUUID = projectArea.getStateId() == null ? "null"
						: projectArea.getStateId().getUuidValue();
				String value = projectUUID + "|" + stateUUID + "|"
						+ currentTime;
				existingProjects.add(projectUUID);
				newProjectStateList.add(value);
			}

			// Old entries are kept only for projects not in this batch, so each project keeps one
			// entry. If the input itself holds the same project twice, both new entries are added.
			if (oldProjectStateList != null) {
				for (int i = 0; i < oldProjectStateList.size(); i++) {
					String value = oldProjectStateList.get(i);
					// The project id is everything before the first "|", e.g. "a1|s9|5000" gives
					// "a1".
					String projectUUID = value.substring(0,
							value.indexOf("|"));
					if (!existingProjects.contains(projectUUID)) {
						newProjectStateList.add(value);
					}
				}
			}

		} while (retryCount++ < 5
				&& !fGlobalCacheForRecentlyChangedProjects.compareAndSet(
						oldProjectStateList, newProjectStateList));

		return true;
	}

	private boolean doUpdateRecentlyChangedProjectAreasInGlobalCacheExtended(
			IProjectArea[] changedProjectAreas) throws TeamRepositoryException
	{
		if (changedProjectAreas == null || changedProjectAreas.length == 0) {
			return true;
		}

		int retryCount = 0;
		HashMap<String, String> oldCacheState = null;
		HashMap<String, String> newCacheState = null;
		do {
			oldCacheState = fGlobalCacheForRecentlyChangedProjectsExtended.get();
			// The map is copied, never changed in place, so compareAndSet still compares against
			// the value read above.
			newCacheState = oldCacheState == null ? new HashMap<String, String>() : new HashMap<String, String>(oldCacheState);

			long currentTime = ((ITimeService) getService(ITimeService.class)).getCurrentTimeMillis();

			for (int i = 0; i < changedProjectAreas.length; i++) {
				IProjectArea projectArea = changedProjectAreas[i];
				String projectUUID = projectArea.getItemId().getUuidValue();
				String stateUUID = projectArea.getStateId() == null ? "null"
						: projectArea.getStateId().getUuidValue();
				String value = stateUUID + "|" + currentTime;
				newCacheState.put(projectUUID, value);
			}
		} while (retryCount++ < 5
				&& !fGlobalCacheForRecentlyChangedProjectsExtended.compareAndSet(oldCacheState, newCacheState));

		return true;
	}

	/**
	 * The caller's map is read and updated. It must be non-null and writable whenever the cache is
	 * not empty, and after the call it holds the cached state, so a repeat call reports only newer
	 * changes.
	 */
	@Override
	public IProjectAreaHandle[] getRecentlyChangedProjectAreas(Map<String, String> localProjectAreaStateMap)
	throws TeamRepositoryException
	{
		ArrayList<String> projectStateList = fGlobalCacheForRecentlyChangedProjects.get();
		if (projectStateList == null || projectStateList.size() == 0) {
			return new IProjectAreaHandle[0];
		}

		ArrayList<IProjectAreaHandle> changedProjecAreas = new ArrayList<IProjectAreaHandle>();
		for (int i = 0; i < projectStateList.size(); i++) {
			String value = projectStateList.get(i);
			String projectItemId = value.substring(0, value.indexOf("|"));
			// Compared value is state plus time, e.g. "s9|5000"; a new timestamp with the same
			// state still counts as a change.
			String projectStateIdWithModifiedTime = value.substring(value.indexOf("|") + 1);
			String locallProjectStateIdWithModifiedTime = localProjectAreaStateMap.get(projectItemId);

			if (locallProjectStateIdWithModifiedTime == null ||
					!projectStateIdWithModifiedTime.equals(locallProjectStateIdWithModifiedTime)) {
				changedProjecAreas.add((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectItemId), null));
				localProjectAreaStateMap.put(projectItemId, projectStateIdWithModifiedTime);
			}
		}

		return changedProjecAreas.toArray(new IProjectAreaHandle[0]);
	}

	@Override
	public IProjectAreaHandle[] getRecentlyChangedProjectAreasExtended(Map<String, String> localProjectAreaStateMap)
	throws TeamRepositoryException
	{
		// Same contract as getRecentlyChangedProjectAreas, but reading the map-based cache whose
		// values already lack the project id.
		HashMap<String, String> cache = fGlobalCacheForRecentlyChangedProjectsExtended.get();
		if (cache == null || cache.size() == 0) {
			return new IProjectAreaHandle[0];
		}
		ArrayList<IProjectAreaHandle> changedProjectAreas = new ArrayList<IProjectAreaHandle>();
		Iterator<Map.Entry<String, String>> i = cache.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> e = i.next();
			String projectItemId = e.getKey();
			String projectStateIdWithModifiedTime = e.getValue();
			String locallProjectStateIdWithModifiedTime = localProjectAreaStateMap
					.get(projectItemId);

			if (locallProjectStateIdWithModifiedTime == null
					|| !projectStateIdWithModifiedTime
							.equals(locallProjectStateIdWithModifiedTime))
			{
				changedProjectAreas.add((IProjectAreaHandle) IProjectArea.ITEM_TYPE
						.createItemHandle(UUID.valueOf(projectItemId), null));
				localProjectAreaStateMap.put(projectItemId, projectStateIdWithModifiedTime);
			}
		}
		return changedProjectAreas.toArray(new IProjectAreaHandle[0]);
	}

	/**
	 * Retries only when compareAndSet in the inner method fails, at most five times and 500 ms
	 * apart.
	 */
	@Override
	public void cleanRecentlyChangedProjectAreasGlobalCache(long maxTimeMillis) throws TeamRepositoryException {
		int retryCount = 0;
		while (retryCount < 5) {
			if (doCleanRecentlyChangedProjectAreasGlobalCache(maxTimeMillis)) {
				return;
			}
			else {
				retryCount++;
			}
			try{
				Thread.sleep(500);
			}catch (Exception e) {
				// just ignore
			}
		}
	}

	private boolean doCleanRecentlyChangedProjectAreasGlobalCache(long maxTimeMillis) throws TeamRepositoryException {
		ArrayList<String> oldProjectStateList = fGlobalCacheForRecentlyChangedProjects.get();
		// Nothing cached means nothing to clean.
		if (oldProjectStateList == null || oldProjectStateList.size() == 0) {
			return true;
		}

		// The list is copied so entries can be removed without changing the list other nodes may
		// still compare against.
		ArrayList<String> newProjectStateList = new ArrayList<String>(
				oldProjectStateList);
		Iterator<String> iter = newProjectStateList.iterator();
		long currentTime = ((ITimeService) getService(ITimeService.class))
				.getCurrentTimeMillis();
		boolean isNeedToUpdateGlobalCache = false;
		while (iter.hasNext()) {
			String value = iter.next();
			// The time is the text after the last "|". With current time 10000, an entry at 4000
			// and maxTimeMillis 5000, the age is 6000, so the entry is dropped.
			long modifiedTime = Long.parseLong(value.substring(value
					.lastIndexOf("|") + 1));
			if (currentTime - modifiedTime > maxTimeMillis) {
				isNeedToUpdateGlobalCache = true;
				iter.remove();
			}
		}

		// The shared value is written only when something was removed; a failed compareAndSet
		// returns false so the caller retries.
		if (isNeedToUpdateGlobalCache) {
			return fGlobalCacheForRecentlyChangedProjects.compareAndSet(oldProjectStateList, newProjectStateList);
		}
		else {
			return true;
		}
	}

	@Override
	public void cleanRecentlyChangedProjectAreasGlobalCacheExtended(long maxTimeMillis)
	throws TeamRepositoryException
	{
		// Same retry scheme as cleanRecentlyChangedProjectAreasGlobalCache: up to five tries, 500
		// ms apart, only while the inner call returns false.
		int retryCount = 0;
		while (retryCount < 5) {
			if (doCleanRecentlyChangedProjectAreasGlobalCacheExtended(maxTimeMillis)) {
				return;
			}
			else {
				retryCount++;
			}
			try{
				Thread.sleep(500);
			}catch (Exception e) {
				// just ignore
			}
		}
	}

}

package com.ibm.team.process.internal.service;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ItemHandleAwareHashMap;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.process.internal.common.query.BaseIterationQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.admin.resources.IterationResource;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.PLEEnablementState;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService, IProjectAreaExtendedChangeService {

    private IDistributedOperationService.IDistributedValue<ArrayList<String>> fGlobalCacheForRecentlyChangedProjects;
    private IDistributedOperationService.IDistributedValue<HashMap<String, String>> fGlobalCacheForRecentlyChangedProjectsExtended;

    /*
     *  Removes entries older than the given age; values end with "|<modified time in ms>"
     */
	private boolean doCleanRecentlyChangedProjectAreasGlobalCacheExtended(long expected_maxTime_ms)
			throws TeamRepositoryException {
		HashMap<String, String> oldExtendedCache = fGlobalCacheForRecentlyChangedProjectsExtended.get();
		// A missing or empty cache counts as already clean.
		if (oldExtendedCache == null || oldExtendedCache.isEmpty())
			return true;

		// Removes from a copy so the snapshot read above stays unchanged, because compareAndSet
		// compares against that exact snapshot.
		HashMap<String, String> mapWhichIncreasingly = new HashMap<String, String>(oldExtendedCache);
		Iterator<Map.Entry<String, String>> entries = mapWhichIncreasingly.entrySet().iterator();

		long currentTimeMillis = ((ITimeService) this.getService(ITimeService.class)).getCurrentTimeMillis();

		boolean needToDoCAS = false;
		while (entries.hasNext()) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) entries.next();
			// Takes the text after the last "|" as the modified time. A value with no "|" gives
			// lastIndexOf -1, so the whole value is parsed. Text that is not a number throws
			// NumberFormatException and stops the cleanup.
			long value_added_ms = Long
					.parseLong(entry.getValue().substring(entry.getValue().lastIndexOf("|") + 1));
			// Removes only entries strictly older than the limit; an entry exactly at the limit
			// stays. For example, with current time 12000, added time 5000 and limit 6000, the age
			// is 7000, so the entry is removed.
			if (currentTimeMillis - value_added_ms > expected_maxTime_ms) {
				needToDoCAS = true;
				entries.remove();
			}
		}
		// Writes only when something was removed. If nothing expired, the result is true with no
		// shared write.
		if (needToDoCAS) {
			    // Returns false when another writer changed the shared value after the get; the
			    // removals are then lost and the caller must retry to clean.
			    return fGlobalCacheForRecentlyChangedProjectsExtended.compareAndSet(oldExtendedCache,
				    mapWhichIncreasingly);
		} else {
			    return true;
		}

	}

	public void removeAllDataFromRecentlyChangedProjectAreasGlobalCache()
			throws TeamRepositoryException {
		ArrayList<String> resultForCaches = fGlobalCacheForRecentlyChangedProjects.get();
		// The compareAndSet result is ignored. If the value changed after the get, the list is
		// left as it is and no error is raised.
		fGlobalCacheForRecentlyChangedProjects.compareAndSet(resultForCaches,
					new ArrayList<String>());

		HashMap<String, String> resultForExtendedCaches = fGlobalCacheForRecentlyChangedProjectsExtended.get();
		// Same as above for the extended map. The two caches are cleared independently, not as one
		// step.
		fGlobalCacheForRecentlyChangedProjectsExtended.compareAndSet(resultForExtendedCaches,
				new HashMap<String, String>());
	}

    @Override
    public String getTitleForRemoteServer(String repositoryURL) {
        // Stays null when there is no friends configuration or no friend matches the given URL.
        String title = null;
        FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
        if (friendsConfig != null) {
            IFriend friend = friendsConfig.getFriendMatchForOauthDomain(repositoryURL);
            if (friend != null) {
                title = friend.getTitle();
            }
        }
        return title;
    }

    @Override
    public byte[] getTemplatizationData(IProcessDefinitionHandle processDefinitionHandle, String participantId) throws TeamRepositoryException {

        String attachmentPath = ProcessTemplatizationParticipantUtil.createProcessAttachmentPath(participantId);
        IProcessAttachment processAttachment = getProcessAttachment(processDefinitionHandle, attachmentPath);
        // Returns null when the definition has no attachment for this participant, or the
        // attachment has no content.
        if (processAttachment != null) {
            IContent content = processAttachment.getContent();
            if (content != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IContentService contentService = (IContentService) this.getService(IContentService.class);
                // Reads the whole content into memory before returning it.
                contentService.retrieveContent(content, bos);
                byte[] montauk30Spec = bos.toByteArray();
                return montauk30Spec;
            }
        }
        return null;
    }

    public void set30Specification(IContent spec30Content, IProjectArea processArea, boolean make30On1ActiveSpec) throws TeamRepositoryException {
        IContent specContent = null;
        // With the flag set, the stored value goes through copyContent instead of the given
        // content being stored directly.
        if (make30On1ActiveSpec) {
            specContent = copyContent(spec30Content, null);
        } else {
            specContent = spec30Content;
        }
        Map processData = processArea.getProcessData();
        // Replaces any compiled process value already stored under this key in the area's process
        // data.
        processData.put("com.ibm.team.internal.process.compiled.xml", specContent); //$NON-NLS-1$
    }

    @Override
    public boolean isAccessGroupEnabled() throws TeamRepositoryException {

        boolean result = false;

        // JTS mode always disables this. Otherwise it is enabled when any extension contributes to
        // the point.
        if (!ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
            IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.team.process.service", "enableAccessGroup"); //$NON-NLS-1$ //$NON-NLS-2$

            IExtension[] extensions = point != null ? point.getExtensions() : null;
            if (extensions != null && extensions.length > 0) {
                result = true;
            }
        }

        return result;

    }

    @Override
    public boolean isWebUIOperationBehaviorConfigurationEnabled() throws TeamRepositoryException {
        boolean result = false;
        // Same rule as isAccessGroupEnabled, using its own extension point.
        if (!ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
            IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.team.process.service", "enableWebUIOperationBehaviorConfiguration"); //$NON-NLS-1$ //$NON-NLS-2$

            IExtension[] extensions = point != null ? point.getExtensions() : null;
            if (extensions != null && extensions.length > 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributorHandles, IProcessAreaHandle containerHandle, String[] roleIds)
            throws TeamRepositoryException {
        IServerProcess serverProcess = (IServerProcess) getServerProcessByProcessHandle(containerHandle);
        IContributorHandle[] contributorHandlesWithRole = serverProcess.getContributorsWithRole(contributorHandles, containerHandle, roleIds);
        return contributorHandlesWithRole;
    }

    @Override
    public boolean useThinClientProcess() {
        // Always true; callers always get the thin client process.
        return true;
    }

    @Override
    public boolean isEclipseClientConnectionEnabled() throws TeamRepositoryException {
        boolean result = false;

        // Same rule as isAccessGroupEnabled, using its own extension point.
        if (!ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
            IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.team.process.service", "enableEclipseClientConnection"); //$NON-NLS-1$ //$NON-NLS-2$

            IExtension[] extensions = point != null ? point.getExtensions() : null;
            if (extensions != null && extensions.length > 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public IIterationType[] getInheritedIterationTypes(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projectArea = null;
        // A handle with a state id fetches that exact state; otherwise the current state is
        // fetched.
        if (projectAreaHandle.hasStateId()) {
            projectArea = (IProjectArea) itemService.fetchState(projectAreaHandle, IRepositoryItemService.COMPLETE);
        } else {
            projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        }
        // The local process provider takes precedence; the remote one is used only when there is
        // no local one.
        IItemHandle processHandle = ((ProjectArea) projectArea).getProcessProvider();
        if (processHandle == null) {
            processHandle = ((ProjectArea) projectArea).getRemoteProcessProvider();
        }
        IProcessProvider process = null;
        if (processHandle != null) {
            process = (IProcessProvider) itemService.fetchItem(processHandle, IRepositoryItemService.COMPLETE);
        }
        // With no provider at all, the result is an empty array, not null.
        if (process != null) {
            IIterationTypeHandle[] handles = process.getIterationTypes();
            IItem[] iterationTypeItems = itemService.fetchItems(handles, IRepositoryItemService.COMPLETE);
            // Copies into a typed array. An item that is not an IIterationType would throw
            // ArrayStoreException.
            return Arrays.asList(iterationTypeItems).toArray(new IIterationType[iterationTypeItems.length]);
        }
        return new IIterationType[0];
    }

    private void updateIterationsUsingIterationTypes(IProcessItem[] processItems, List previousVersions) throws TeamRepositoryException {
        // prescan list to set up item map
        ItemHandleAwareHashMap itemHandleMap = new ItemHandleAwareHashMap(processItems.length);
        for (int i = 0; i < processItems.length; i++) {
            if (processItems[i] instanceof IIteration) {
                itemHandleMap.put(processItems[i], i);
            }
        }

        // find project areas whose inheritance sources changed and clear invalid iteration types
        for (IProcessItem processItem : processItems) {
            if (processItem instanceof IProjectArea) {
                // if inheritance sources changed
                ProjectArea saved = (ProjectArea) processItem;
                ProjectArea previous = (ProjectArea) findItem(saved, previousVersions);
                // Acts only on project areas that have a previous version and whose process
                // provider or remote process provider changed. Newly created areas are skipped.
                if (previous != null && (!isSameItem(saved.getProcessProvider(), previous.getProcessProvider()) || !isSameItem(saved.getRemoteProcessProvider(), previous.getRemoteProcessProvider()))) {
                    IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                    IItem[] itemizedIterationTypes = itemService.fetchItems(saved.getIterationTypes(), IRepositoryItemService.COMPLETE);
                    IIterationType[] iterationTypes = getInheritedIterationTypes(saved);
                    // Parameter layout: [0] is the project area, then the area's own iteration
                    // types, then the inherited ones. For example, 2 own and 3 inherited give 6
                    // parameters and 5 type arguments.
                    Object[] queryParameters = new Object[1 + itemizedIterationTypes.length + iterationTypes.length];
                    queryParameters[0] = saved;
                    System.arraycopy(itemizedIterationTypes, 0, queryParameters, 1, itemizedIterationTypes.length);
                    System.arraycopy(iterationTypes, 0, queryParameters, itemizedIterationTypes.length + 1, iterationTypes.length);
                    // query iterations in project with iteration types not among the current ones
                    BaseIterationQueryModel.IterationQueryModel model = BaseIterationQueryModel.IterationQueryModel.ROOT;

                    IItemQuery query = IItemQuery.FACTORY.newInstance(model);
                    IItemHandleInputArg argSaved = query.newItemHandleArg();

                    // Creates one handle argument per type parameter, in the same order, so each
                    // binds to queryParameters[i + 1].
                    IItemHandleInputArg[] argIterationTypes = new IItemHandleInputArg[queryParameters.length - 1]; // don't include project area argument
                    for (int i = 0; i < argIterationTypes.length; i++) {
                        argIterationTypes[i] = query.newItemHandleArg();
                    }
                    IPredicate inSaved = model.internalDevelopmentLine()
                            .internalProjectArea()._eq(argSaved);
                    // An _in over zero arguments cannot be built, so with no known types every
                    // typed iteration in the area counts as invalid.
                    if (argIterationTypes.length > 0) {
                        query.filter(inSaved._and(model.iterationType()._in(argIterationTypes)._not()));
                    } else {
                    // no iteration types available, so every iteration that has a type is matched
                        query.filter(inSaved._and(model.iterationType()._isNull()._not()));
                    }
                    query.distinct();
                    // Reads results in pages of 512 and follows the page token until no page is
                    // left, collecting every matching handle.
                    IItemQueryPage results = ((IQueryService) getService(IQueryService.class)).queryItems(query, queryParameters, 512);
                    ArrayList<IIterationHandle> iterationHandles = new ArrayList<IIterationHandle>();
                    iterationHandles.addAll(results.getItemHandles());
                    while (results.hasNext()) {
                        results = (IItemQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(results.getToken(), results.getNextStartPosition(), 512);
                        iterationHandles.addAll(results.getItemHandles());
                    }
                    if (iterationHandles.size() > 0) {
                        IItemServiceIterator iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService, iterationHandles.toArray(new IIterationHandle[iterationHandles.size()]),
                                IRepositoryItemService.COMPLETE);
                        IItem[] items = new IItem[iterationHandles.size()];
                        int i = 0;
                        while (iter.hasNext()) {
                            items[i] = iter.next();
                            i++;
                        }
                        for (IItem item : items) {
                            // clear iterations with invalid type
                            IIteration iteration = (IIteration) item.getWorkingCopy();
                            // Clears the type and saves the iteration at once, one save per
                            // iteration.
                            iteration.setIterationType(null);
                            iteration = (IIteration) itemService.saveItem(iteration);
                            // Puts the saved state back into the caller's array at the position
                            // found in the prescan. Only iterations that were part of this save
                            // are replaced.
                            if (itemHandleMap.containsKey(iteration)) {
                                processItems[(Integer) itemHandleMap.get(iteration)] = iteration;
                            }
                        }
                    }
                }
            }
        }
    }

    public IProcessItemHandle getProcessItemHandleForResourceURL(String processItemResourceURL, IItemType type) throws TeamRepositoryException {
        if (processItemResourceURL == null) {
            throw new IllegalArgumentException(Messages.getClientString("ProcessService.233")); //$NON-NLS-1$
        }
        if (type == null) {
            throw new IllegalArgumentException(Messages.getClientString("ProcessService.234")); //$NON-NLS-1$
        } else if (type == IIteration.ITEM_TYPE) {
            return IterationResource.getIterationHandleForResourceURL(processItemResourceURL, this);
        } else {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessService.235"), type.getName(), processItemResourceURL)); //$NON-NLS-1$
        }
    }

    public String getResourceURLForProcessItemHandle(IProcessItemHandle processItemHandle) throws TeamRepositoryException {

        if (processItemHandle == null) {
            throw new IllegalArgumentException(Messages.getClientString("ProcessService.236")); //$NON-NLS-1$
        } else if (processItemHandle instanceof IIterationHandle) {
            return IterationResource.getResourceURLForIterationHandle((IIterationHandle) processItemHandle, this);
        } else {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessService.237"), processItemHandle.getItemType().getName())); //$NON-NLS-1$
        }
    }

    public String getFixedResourceURLForProcessItemHandle(IProcessItemHandle processItemHandle) throws TeamRepositoryException {
        if (processItemHandle == null) {
            throw new IllegalArgumentException(Messages.getClientString("ProcessService.236")); //$NON-NLS-1$
        } else if (processItemHandle instanceof IIterationHandle) {
            return IterationResource.getShortResourceURLForIterationHandle((IIterationHandle) processItemHandle, this);
        } else {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessService.237"), processItemHandle.getItemType().getName())); //$NON-NLS-1$
        }
    }

    @Override
    public String getContributorToTeamAreaNames(String[] contributorItemIds) throws TeamRepositoryException {
        // Null or empty input gives an empty string, not an empty JSON array.
        if (contributorItemIds != null && contributorItemIds.length > 0) {

            JSONArray contributorToTeamAreasJsonArray = new JSONArray();
            for (String contributorItemId : contributorItemIds) {

                ITeamArea[] teamAreas = findTeamAreas(UUID.valueOf(contributorItemId), null, new String[] { "name" }); //$NON-NLS-1$

                // Contributors with no team areas are left out of the result instead of appearing
                // with an empty list.
                if (teamAreas != null && teamAreas.length > 0) {
                    JSONArray teamAreaNamesJsonArray = new JSONArray();
                    for (ITeamArea teamArea : teamAreas) {
                        JSONObject teamAreaNameJson = new JSONObject();
                        teamAreaNameJson.put("name", teamArea.getName()); //$NON-NLS-1$

                        teamAreaNamesJsonArray.add(teamAreaNameJson);
                    }

                    JSONObject contributorToTeamAreaNamesJson = new JSONObject();

                    // Each element is an object with a single key, the contributor id, mapped to
                    // an array of {"name": ...} objects.
                    contributorToTeamAreaNamesJson.put(contributorItemId, teamAreaNamesJsonArray);
                    contributorToTeamAreasJsonArray.add(contributorToTeamAreaNamesJson);
                }
            }
            return contributorToTeamAreasJsonArray.toString();
        } else {
            return ""; //$NON-NLS-1$
        }
    }

    public boolean isConfigurationManagementEnabledForProject(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        return ((IInternalConfigurationManagementService) getService(IInternalConfigurationManagementService.class)).isConfigurationManagementEnabledForProjectArea(projectAreaHandle);
    }

    public PLEEnablementState getPLEEnablementStateForProjectArea(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        return ((IInternalConfigurationManagementService) getService(IInternalConfigurationManagementService.class)).getPLEEnablementStateForProjectArea(projectAreaHandle);
    }

    public String getAccUriForProject(String pid) {
    	// The project id is used directly as the access context id.
    	return getAccUriForAccessContext(pid);
    }

    /**
     * Generates the ACC access group URI for a given access context handle
     */
    public String getAccUriForAccessContext(String ACItemId) {
    	// The id follows "acclist#" after the public repository URL, for example an id "X" gives
    	// the public URL followed by "acclist#X".
    	return getPublicRepositoryURL() +
    			"acclist#" + //$NON-NLS-1$
    			ACItemId;
    }

    public void importTemplateLicenseCheck() throws TeamRepositoryException {
        assertCanDoImportTemplate();
    }

    private void assertCanDoImportTemplate() throws LicenseNotGrantedException, PermissionDeniedException {
        ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
        // Throws when the license cannot be granted or assigned, which blocks the template import.
        licenseService.assertLicenseAndAssign("com.ibm.team.process.server.saveProcessTemplate"); //$NON-NLS-1$
    }

    @SuppressWarnings("unchecked")
    private List fetchIterations(IIterationHandle[] handles, String i18KeyNotFound, String i18KeyNotAuthorized, String keyNotFound, String keyNotauthorized) throws TeamRepositoryException {
        List iterations = null;
        // fetch in batches of at most 2048 handles
        if (handles.length > 2048) {
            iterations = new ArrayList();
            int offset = 0;
            int fetchItemSize = 2048;
            int remainHandles = handles.length;
            IIterationHandle[] tempItems = null;
            while (remainHandles > 0) {
                fetchItemSize = Math.min(2048, remainHandles);
                tempItems = new IIterationHandle[fetchItemSize];
                System.arraycopy(handles, offset, tempItems, 0, tempItems.length);
                // A failing batch throws, and the items from earlier batches are discarded.
                iterations.addAll(fetchIterationsBatch(tempItems, i18KeyNotFound, i18KeyNotAuthorized, keyNotFound, keyNotauthorized));
                offset += fetchItemSize;
                remainHandles = handles.length - offset;
                fetchItemSize = Math.min(2048, remainHandles);
            }
        } else {
            iterations = fetchIterationsBatch(handles, i18KeyNotFound, i18KeyNotAuthorized, keyNotFound, keyNotauthorized);
        }
        return iterations;
    }

    private List fetchIterationsBatch(IIterationHandle[] handles, String i18KeyNotFound, String i18KeyNotAuthorized, String keyNotFound, String keyNotauthorized) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IFetchResult result = itemService.fetchItemsPermissionAware(handles, null);
        // Checks not-found items before permission-denied items, so a batch with both reports not
        // found.
        if (result.getNotFoundItems().size() > 0) {
            throw new ProcessDataValidationException(NLS.bind(i18KeyNotFound, keyNotFound));
        } else if (result.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(i18KeyNotAuthorized, keyNotauthorized));
        }
        // Reached only when every handle was retrieved.
        return result.getRetrievedItems();
    }

}

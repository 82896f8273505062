/*
 * Reads, converts, creates, updates and archives build definitions and build records within a
 * project area, and pulls both from a remote build server over HTTP. Lookups go through
 * IBuildDefinitionService and IBuildRecordService, and the to...DTO methods turn the items they
 * return into REST DTOs, adding contributor, state, parent-definition and linked work item data.
 * The post methods all follow the same order: check the project area, assert a permission, find or
 * create the item, copy the set parameters onto a working copy, then save. Remote sync runs inside
 * a retrying bucket-locked transaction: jsonToBuildDef posts each remote definition,
 * jsonToBuildRecord posts each of its non-personal results (linking them to the parent and to work
 * items), and then the definition is posted again with the collected record ids.
 */
package com.ibm.rqm.buildintegration.service.rest.internal;

import com.ibm.rational.test.lm.logging.RlmLogger;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildDefinitionHandle;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.internal.registry.BuildProviderDefinitionRegistry;
import com.ibm.rqm.buildintegration.common.internal.registry.BuildStateDefinition;
import com.ibm.rqm.buildintegration.common.links.LinkEndpoints;
import com.ibm.rqm.buildintegration.common.model.BuildRecord;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.buildintegration.common.service.IBuildRecordService;
import com.ibm.rqm.buildintegration.common.service.rest.IBuildIntegrationRestService;
import com.ibm.rqm.buildintegration.common.service.rest.IBuildProviderTypeRestService;
import com.ibm.rqm.buildintegration.common.web.rest.dto.BuildDefinitionDTO;
import com.ibm.rqm.buildintegration.common.web.rest.dto.BuildRecordDTO;
import com.ibm.rqm.buildintegration.common.web.rest.dto.BuildRecordStatesDTO;
import com.ibm.rqm.buildintegration.common.web.rest.dto.RestFactory;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.integrationprovider.common.IServiceProvider;
import com.ibm.rqm.integrationprovider.common.ITeamConcertConnection;
import com.ibm.rqm.integrationprovider.service.internal.util.ConnectionHelper;
import com.ibm.rqm.integrationprovider.service.internal.util.JSON;
import com.ibm.rqm.integrationprovider.service.internal.util.LogMessages;
import com.ibm.rqm.integrationprovider.service.rest.internal.IConnectionRestService;
import com.ibm.rqm.planning.common.service.IArtifactNameUniquenessConfigService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactRestCommon;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.service.util.StaleDataUtil;
import com.ibm.rqm.service.util.StringUtils;
import com.ibm.team.links.common.ILink;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Uses the inherited helpers from TestArtifactRestCommon (getService, createProjectAreaHandle,
 * getItemHandle, fetchItemsBulk, findIn) and keeps no instance fields, so every call gets its
 * services afresh through getService.
 */
public class BuildIntegrationRestService extends TestArtifactRestCommon
		implements IBuildIntegrationRestService, IServiceProvider {

	/**
	 * Charset name passed to URLEncoder in urlEncode.
	 */
	public static final String UTF8 = "UTF-8"; //$NON-NLS-1$
	/**
	 * Provider type stamped on every definition that jsonToBuildDef creates from remote JSON.
	 * getState also uses it as the fallback provider when no record has a positive end time.
	 */
	public static final String PROVIDER_ID = "com.ibm.rqm.buildintegration.common.providerType.build"; //$NON-NLS-1$
	/**
	 * Upper bound, counted with String.length, that getValidatedDescription applies to remote
	 * descriptions before they are posted.
	 */
	public static final int MAX_BUILD_DESCRIPTION_LENGTH = 1000;
	/**
	 * Chooses exactly one lookup, in this order: externalId, then providerTypeId, then numeric id;
	 * with no id it tries name, then buildRecord, and otherwise returns every definition. For
	 * example, if both externalId and name are set, only externalId is searched and name is
	 * ignored. Each single-item branch wraps its hit in a one-element array. includeArchived is
	 * passed through to every service call unchanged.
	 */
	@Override
	public IBuildDefinition[] getBuildDefinitions(
			ParametersGetBuildDefinition paramsGetBuildDef)
			throws TeamRepositoryException {
		// Every public entry point rejects a missing project area before doing anything else. The
		// exception is logged first and then thrown, so the caller sees the same message that was
		// logged.
		if (! RestUtils.isParameterSet(paramsGetBuildDef.projectArea)){
			TeamRepositoryException e =new TeamRepositoryException(RlmLogger.getLogger("com.ibm.rqm.buildintegration.service") //$NON-NLS-1$
									.getMessage(LogMessages.BUILD_INTEGRATION_POST_BUILDDEF_INVALID_PA_ERROR)); 
			LogUtils.error("com.ibm.rqm.buildintegration.service", LogMessages.BUILD_INTEGRATION_POST_BUILDDEF_INVALID_PA_ERROR, e); //$NON-NLS-1$
			throw e;
		}
		// The string parameter is turned into a handle here and scoped into every lookup below, so
		// matches from other project areas are not returned.
		IProjectAreaHandle projectArea = createProjectAreaHandle(paramsGetBuildDef.projectArea);
		if (RestUtils.isParameterSet(paramsGetBuildDef.externalId)) {
			IBuildDefinition buildDefinition = getBuildDefinitionService().findBuildDefinitionWithExternalId(paramsGetBuildDef.externalId, paramsGetBuildDef.includeArchived, projectArea);
			if(buildDefinition != null ) {
				return new IBuildDefinition[] {buildDefinition};
			}
		} else if (RestUtils.isParameterSet(paramsGetBuildDef.providerTypeId)) {
			IBuildDefinition buildDefinition = getBuildDefinitionService().findBuildDefinitionWithProviderTypeId(paramsGetBuildDef.providerTypeId, paramsGetBuildDef.includeArchived, projectArea);
			if(buildDefinition != null ) {
				return new IBuildDefinition[] {buildDefinition};
			}
		} else {
			// id is tested against null rather than with isParameterSet, so the name, buildRecord
			// and list-all branches are reached only when no numeric id came in.
			if (paramsGetBuildDef.id == null) {
				if (RestUtils.isParameterSet(paramsGetBuildDef.name)) {
					return getBuildDefinitionService().findAllBuildDefinitionByName(paramsGetBuildDef.name, paramsGetBuildDef.includeArchived, projectArea);
				} else {
					if (paramsGetBuildDef.buildRecord != null){
						// The result of the record-based lookup is wrapped without a null check,
						// so the returned array has one element even when that element is null.
						return new IBuildDefinition[]{getBuildDefinitionService().findBuildDefinitionWithBuildRecordId(paramsGetBuildDef.buildRecord, paramsGetBuildDef.includeArchived, projectArea)};
					} else{
						return getBuildDefinitionService().findAllBuildDefinition(paramsGetBuildDef.includeArchived, projectArea);
					}
				}
			} else {
				IBuildDefinition buildDefinition = getBuildDefinitionService().findBuildDefinitionWithId(paramsGetBuildDef.id, paramsGetBuildDef.includeArchived, projectArea);
				if(buildDefinition != null ) {
					return new IBuildDefinition[] {buildDefinition};
				}
			}
		}
		// Reached when a single-item lookup finds nothing. getBuildDefinitionsDTO hands this null
		// to toBuildDefinitionDTOs, which turns it into an empty array.
		return null;
	}
	
	public IBuildDefinitionService getBuildDefinitionService() {
		// Resolved on each call instead of being cached in a field, so the class keeps no
		// per-instance service state.
		return getService(IBuildDefinitionService.class);
	}
	
	public IBuildRecordService getBuildRecordService() {
		return getService(IBuildRecordService.class);
	}
	
	/**
	 * Definitions are converted without their build records (includeRecords false), so each
	 * definition's state comes from the record service rather than from fetched records.
	 */
	@Override
	public BuildDefinitionDTO[] getBuildDefinitionsDTO(
			ParametersGetBuildDefinition paramsGetBuildDef)
			throws TeamRepositoryException {
		IBuildDefinition[] buildDefs = getBuildDefinitions(paramsGetBuildDef);
		return toBuildDefinitionDTOs(buildDefs, false);
	}
	
	/**
	 * Paged searches run against the build definition service, which is why toSearchResultsDTO
	 * treats every result as an IBuildDefinition.
	 */
	@Override
	public IPagedSearchService getPagedSearchService() {
		return getBuildDefinitionService();
	}
	
	/**
	 * Builds the filter for a paged search. It requires a project area, turns blank name and
	 * description into null, drops empty status ids, and passes the archive, purge,
	 * modified-range, modifiedBy and id filters to the definition service unchanged.
	 */
	@Override
	public IPredicate buildQueryPredicate(IQuery searchQuery, ArrayList<Object> queryParamList, IPagedSearchRestService.PagedSearchParamWrapper pagingParams)
			throws TeamRepositoryException {
		String projectArea = pagingParams.projectArea;
		if (!RestUtils.isParameterSet(projectArea)) {
			TeamRepositoryException e = new TeamRepositoryException(
					RlmLogger.getLogger("com.ibm.rqm.buildintegration.service") //$NON-NLS-1$
							.getMessage(LogMessages.BUILD_INTEGRATION_POST_BUILDDEF_INVALID_PA_ERROR));
			LogUtils.error("com.ibm.rqm.buildintegration.service", //$NON-NLS-1$
					LogMessages.BUILD_INTEGRATION_POST_BUILDDEF_INVALID_PA_ERROR, e);
			throw e;
		}
		IProjectAreaHandle paHandle = createProjectAreaHandle(projectArea);
		
		boolean includeArchived = pagingParams.includeArchived;
		boolean isArchived = pagingParams.isArchived;
		boolean isPurged = pagingParams.isPurged;
		// Unset strings become null, so the service receives null instead of an empty value for
		// these two filters.
		String name = RestUtils.isParameterSet(pagingParams.name)? pagingParams.name: null;
		String description = RestUtils.isParameterSet(pagingParams.description)? pagingParams.description:null;
		// Strips empty entries so that a request such as statusIds=["", "s1"] filters only on
		// "s1".
		String[] statusIds = RestUtils.removeEmptyElements(pagingParams.statusIds);
		Long modifiedFrom = pagingParams.modifiedFrom;
		Long modifiedTo = pagingParams.modifiedTo;
		String modifiedBy = pagingParams.modifiedBy;
		
		return getBuildDefinitionService().getBuildDefinitionFilterPredicate(searchQuery, queryParamList, paHandle, includeArchived, isArchived, isPurged, name, description, statusIds, modifiedFrom, modifiedTo, modifiedBy, pagingParams.id);
	}
	
	@Override
	public List<?> toSearchResultsDTO(List<IItemHandle> results, IPagedSearchRestService.PagedSearchParamWrapper params)
			throws TeamRepositoryException {
		// The typed toArray needs every result handle to actually be an IBuildDefinition item; any
		// other element makes toArray throw ArrayStoreException.
		return Arrays.asList(toBuildDefinitionDTOs(results.toArray(new IBuildDefinition[results.size()]), false));
	}
	
	/**
	 * Same precedence idea as getBuildDefinitions: externalId, then itemId, then providerTypeId,
	 * then numeric id. With no id it returns records by name or all records when buildDefinitionId
	 * is null, and otherwise the records of that definition.
	 */
	@Override
	public IBuildRecord[] getBuildRecords(
			ParametersGetBuildRecord paramsGetBuildRec)
			throws TeamRepositoryException {
		if (! RestUtils.isParameterSet(paramsGetBuildRec.projectArea)){
			TeamRepositoryException e =new TeamRepositoryException(RlmLogger.getLogger("com.ibm.rqm.buildintegration.service") //$NON-NLS-1$
									.getMessage(LogMessages.BUILD_INTEGRATION_POST_BUILDDEF_INVALID_PA_ERROR)); 
			LogUtils.error("com.ibm.rqm.buildintegration.service", LogMessages.BUILD_INTEGRATION_POST_BUILDDEF_INVALID_PA_ERROR, e); //$NON-NLS-1$
			throw e;
		}
		IProjectAreaHandle projectArea = createProjectAreaHandle(paramsGetBuildRec.projectArea);
		if (RestUtils.isParameterSet(paramsGetBuildRec.externalId)) {
			IBuildRecord buildRec = getBuildRecordService().findBuildRecordWithExternalId(paramsGetBuildRec.externalId, paramsGetBuildRec.includeArchived, projectArea);
			if(buildRec != null ) {
				return new IBuildRecord[] {buildRec};
			}
		} else if (RestUtils.isParameterSet(paramsGetBuildRec.itemId)) {
			// An itemId lookup fetches the record straight from the repository by handle, so
			// neither projectArea nor includeArchived narrows this branch.
			IBuildRecordHandle buildRecordHandle = (IBuildRecordHandle) getItemHandle(IBuildRecord.ITEM_TYPE, paramsGetBuildRec.itemId);
			return new IBuildRecord[] {(IBuildRecord)getService(IRepositoryItemService.class).fetchItem(buildRecordHandle, null)};
		} else if (RestUtils.isParameterSet(paramsGetBuildRec.providerTypeId)) {
			// This branch passes the providerTypeId value to the external-id lookup.
			IBuildRecord buildRec = getBuildRecordService().findBuildRecordWithExternalId(paramsGetBuildRec.providerTypeId, paramsGetBuildRec.includeArchived, projectArea);
			if(buildRec != null ) {
				return new IBuildRecord[] {buildRec};
			}
		} else {
			if (paramsGetBuildRec.id != null) {
				IBuildRecord buildRec = getBuildRecordService().findBuildRecordWithId(paramsGetBuildRec.id, paramsGetBuildRec.includeArchived, projectArea);
				if(buildRec != null ) {
					return new IBuildRecord[] {buildRec};
				}
			} else if (paramsGetBuildRec.buildDefinitionId == null) {
				if (RestUtils.isParameterSet(paramsGetBuildRec.name)) {
					return getBuildRecordService().findAllBuildRecordByName(paramsGetBuildRec.name, paramsGetBuildRec.includeArchived, projectArea);
				} else {
					return getBuildRecordService().findAllBuildRecords(paramsGetBuildRec.includeArchived, projectArea);
				}
			} else {
				// A buildDefinitionId of -1 returns an empty array rather than null, so callers
				// get "no records" without a definition lookup.
				if (paramsGetBuildRec.buildDefinitionId == -1) {
					return new IBuildRecord[]{};
				}
				IBuildDefinition buildDefinition = getBuildDefinitionService().findBuildDefinitionWithId(paramsGetBuildRec.buildDefinitionId, paramsGetBuildRec.includeArchived, projectArea);
				if(buildDefinition != null ) {
					List<IBuildRecordHandle> buildRecHandles = buildDefinition.getBuildRecords();
					// Records are fetched one at a time in the order of the definition's handle
					// list, and each is cast to the BuildRecord model class.
					BuildRecord[] records = new BuildRecord[buildRecHandles.size()];
					int i = 0;
					for (IBuildRecordHandle buildRecordHandle : buildRecHandles) {
						IBuildRecord buildRecord = (IBuildRecord) getService(IRepositoryItemService.class).fetchItem(buildRecordHandle, null);
						records[i++] = (BuildRecord) buildRecord;
					}
					return records;
				}
			}
		}
			
		// Reached when a single-item lookup or the definition lookup finds nothing;
		// toBuildRecordDTOs turns this null into an empty array.
		return null;
	}
	
	/**
	 * Returns null for a null definition. Otherwise it fills the identity and timestamp fields,
	 * adds modifiedBy only for archived or purged items, and stops early for purged items.
	 * Non-purged items also get externalId, stateId, description, optional records and a state
	 * DTO. How the state is derived depends on the provider: manual definitions use their own
	 * stored state, and all others use their records.
	 */
	@Override
	public BuildDefinitionDTO toBuildDefinitionDTO(
			IBuildDefinition buildDefinition, boolean includeRecords)
			throws TeamRepositoryException {
		if (buildDefinition == null) {
			return null;
		}
		IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
		BuildDefinitionDTO builddefinitionDTO = RestFactory.eINSTANCE.createBuildDefinitionDTO();
		builddefinitionDTO.setName(buildDefinition.getName());
		builddefinitionDTO.setProviderTypeId(buildDefinition.getProviderTypeId());
		builddefinitionDTO.setItemId(buildDefinition.getItemId().getUuidValue());
		builddefinitionDTO.setId(buildDefinition.getId());
		// A missing modified date is replaced by the current time, so the DTO always carries a
		// millisecond timestamp string.
		if (buildDefinition.modified() != null){
			builddefinitionDTO.setModified(Long.toString(buildDefinition.modified().getTime()));
		} else {
			builddefinitionDTO.setModified(Long.toString(System.currentTimeMillis()));
		}
		IContributorHandle modifiedBy = buildDefinition.getModifiedBy();
		// The contributor is fetched only for archived or purged items; for live items modifiedBy
		// stays unset in the DTO.
		if (modifiedBy != null && (buildDefinition.isArchived() || buildDefinition.isPurged())) {
			IContributor contributor = (IContributor)repositoryItemService.fetchItem(buildDefinition.getModifiedBy(), null);
			builddefinitionDTO.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
		}
		builddefinitionDTO.setArchived(buildDefinition.isArchived());
		builddefinitionDTO.setPurged(buildDefinition.isPurged());
		// A purged definition returns with only name, provider, ids, modified and flags;
		// externalId, state, description and records are left empty.
		if (buildDefinition.isPurged()){
			return builddefinitionDTO;
		}
		builddefinitionDTO.setExternalId(buildDefinition.getExternalId());
		builddefinitionDTO.setStateId(CommonUtils.resolveStateIdValue(buildDefinition, repositoryItemService));
		builddefinitionDTO.setDescription((buildDefinition.getDescription()));
		IBuildRecord[] buildRecs = null;
		// Each record handle is fetched separately and converted through the
		// IBuildIntegrationRestService registered with the service registry, rather than through
		// this instance directly.
		if (includeRecords){
			List<IBuildRecordHandle> buildRecordHandles = buildDefinition.getBuildRecords();
			IBuildRecordHandle[] buildRecHandles = buildRecordHandles.toArray(new IBuildRecordHandle[buildRecordHandles.size()]);
			buildRecs = new IBuildRecord[buildRecordHandles.size()];
			int i = 0;
			for (IBuildRecordHandle buildRecHandle: buildRecHandles) {
				buildRecs[i++] = (IBuildRecord) repositoryItemService.fetchItem(buildRecHandle, null);
			}

			BuildRecordDTO[] buildRecordDTOs = getService(IBuildIntegrationRestService.class).toBuildRecordDTOs(buildRecs);
			builddefinitionDTO.getBuildRecords().addAll(Arrays.asList(buildRecordDTOs));
		}
		
		//set state to build definition: manual definitions keep their own state, others take it from their build records.
		String provider = builddefinitionDTO.getProviderTypeId();
		// For the manual provider the definition's own stored state id is looked up among the
		// provider's status definitions; an unknown id falls back to DEFAULT_STATE.
		if ((provider != null) && provider.equals("com.ibm.rqm.buildintegration.common.manualProvider")){ //$NON-NLS-1$
			BuildStateDefinition bsd = BuildProviderDefinitionRegistry.getBuildStatusByStateid(buildDefinition.getState(), provider);
			if (bsd != null){
				builddefinitionDTO.setState(getService(IBuildProviderTypeRestService.class).toRecordStateDTO(bsd));
			} else{
				builddefinitionDTO.setState(getService(IBuildProviderTypeRestService.class).toRecordStateDTO(BuildProviderDefinitionRegistry.DEFAULT_STATE));
			}
		}
		else{
			// buildRecs is non-null only when includeRecords was true. It can still be empty, and
			// then getState returns the unassigned default.
			if(buildRecs != null)
			{
				builddefinitionDTO.setState(getState(buildRecs));
			}
			else
			{
				builddefinitionDTO.setState(getService(IBuildProviderTypeRestService.class).toRecordStateDTO(getBuildRecordService().getStateInformation(buildDefinition)));
			}
		}
		return builddefinitionDTO;
	}
	/**
	 * Picks the record with the largest end time strictly above zero, keeping the first on ties,
	 * and returns that record's status under its provider. For example, end times 0, 500, 500 and
	 * 300 select index 1. If no end time is above zero, the status stays the unassigned id under
	 * PROVIDER_ID. The chosen value is looked up with getBuildStatusByStateid and converted to a
	 * state DTO.
	 */
	private BuildRecordStatesDTO getState(IBuildRecord[] records) throws TeamRepositoryException
	{
		long time = 0L;
		String state = "com.ibm.buildintegration.common.states.unassigned"; //$NON-NLS-1$
		String providerTypeId = PROVIDER_ID;
		if (records != null && records.length>0)
		{
			for (int i = 0; i < records.length; i++) {
				if(records[i].getEndTime() > time) {
					state = records[i].getStatus();
					time = records[i].getEndTime();
					providerTypeId = records[i].getProviderTypeId();
				}
			}
		}
		BuildStateDefinition bsd = BuildProviderDefinitionRegistry.getBuildStatusByStateid(state, providerTypeId);
		return getService(IBuildProviderTypeRestService.class).toRecordStateDTO(bsd);
	}
	@Override
	public BuildRecordDTO toBuildRecordDTO(IBuildRecord buildRecord)
			throws TeamRepositoryException {
		if (buildRecord == null) {
			return null;
		}
		IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
		BuildRecordDTO buildRecordDTO = RestFactory.eINSTANCE.createBuildRecordDTO();
		buildRecordDTO.setName(buildRecord.getName());
		buildRecordDTO.setProviderTypeId(buildRecord.getProviderTypeId());
		buildRecordDTO.setId(buildRecord.getId());
		if (buildRecord.modified() != null){
			buildRecordDTO.setModified(Long.toString(buildRecord.modified().getTime()));
		} else {
			buildRecordDTO.setModified(Long.toString(System.currentTimeMillis()));
		}
		buildRecordDTO.setItemId(buildRecord.getItemId().getUuidValue());
		IContributorHandle modifiedBy = buildRecord.getModifiedBy();
		if (modifiedBy != null && (buildRecord.isArchived() || buildRecord.isPurged())) {
			IContributor contributor = (IContributor)repositoryItemService.fetchItem(buildRecord.getModifiedBy(), null);
			buildRecordDTO.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
		}
		buildRecordDTO.setArchived(buildRecord.isArchived());
		buildRecordDTO.setPurged(buildRecord.isPurged());
		if (buildRecord.isPurged()){
			return buildRecordDTO;
		}
		buildRecordDTO.setExternalId(buildRecord.getExternalId());
		buildRecordDTO.setStateId(CommonUtils.resolveStateIdValue(buildRecord, repositoryItemService));
		buildRecordDTO.setStartTime(buildRecord.getStartTime());
		buildRecordDTO.setEndTime(buildRecord.getEndTime());
		buildRecordDTO.setAutoGenerated(buildRecord.isAutoGenerated());
		// State and status are resolved against separate registries keyed by provider; each DTO
		// field is set only when the registry knows the stored id.
		BuildStateDefinition stateDef = BuildProviderDefinitionRegistry.getBuildStateByStateid(buildRecord.getState(), buildRecord.getProviderTypeId());
		if (stateDef != null){
			BuildRecordStatesDTO stateDto = getService(IBuildProviderTypeRestService.class).toRecordStateDTO(stateDef);
			buildRecordDTO.setState(stateDto);
		}
		BuildStateDefinition statusDef = BuildProviderDefinitionRegistry.getBuildStatusByStateid(buildRecord.getStatus(), buildRecord.getProviderTypeId());
		if (statusDef != null){
			BuildRecordStatesDTO stateDto = getService(IBuildProviderTypeRestService.class).toRecordStateDTO(statusDef);
			buildRecordDTO.setStatus(stateDto);
		}
		buildRecordDTO.setDescription(buildRecord.getDescription());
		//set parent information
		IBuildDefinition bdef = getBuildDefinitionService().findBuildDefinitionWithBuildRecordId(buildRecord.getId(), false, buildRecord.getProjectArea());
		if (bdef != null){
			buildRecordDTO.setParentBuildDefId(bdef.getId());
			buildRecordDTO.setParentBuildDefItemId(bdef.getItemId().getUuidValue());
			buildRecordDTO.setParentBuildDefName(bdef.getName());
		}
		//set the defects
		Collection<ILink> links = getService(IBuildRecordService.class).findLinks(buildRecord, LinkEndpoints.WORKITEM_INCLUDED_IN_BUILD.getLinkType(), ITestArtifactCommon.EndpointType.SOURCE);
		for (ILink link: links) {
			TestArtifactWorkItemDTO wiDTO = createTestArtifactWorkItemDTO(link);
			if (wiDTO !=null){
				WorkItemDTO wi = wiDTO.getWorkItem();
				// Skips work items whose item id is missing or the literal text "null". The id,
				// item id and summary lists are appended together so that index i refers to the
				// same work item in all three.
				if (wi != null && !"null".equals(wi.getItemId())){ //$NON-NLS-1$
					buildRecordDTO.getDefectsId().add(Integer.toString(wi.getId()));
					buildRecordDTO.getDefectsItemId().add(wi.getItemId());
					buildRecordDTO.getDefectsSummary().add(wi.getSummary());
				}
			}
		}
		return buildRecordDTO;
	}

	@Override
	public BuildRecordDTO[] getBuildRecordsDTO(
			ParametersGetBuildRecord paramsGetBuildRecord)
			throws TeamRepositoryException {
		// A null result from getBuildRecords becomes an empty array in toBuildRecordDTOs.
		IBuildRecord[] buildRecs = getBuildRecords(paramsGetBuildRecord);
		return toBuildRecordDTOs(buildRecs);
	}

	@Override
	public BuildRecordDTO[] toBuildRecordDTOs(IBuildRecord[] buildrecords)
			throws TeamRepositoryException {
		// Null and empty input both give a zero-length array, so callers never receive null from
		// this method.
		if (buildrecords == null || buildrecords.length == 0) {
			return new BuildRecordDTO[0];
		}
		
		List<BuildRecordDTO> dtos = new ArrayList<BuildRecordDTO>();
		// One DTO per record, in input order. A null element produces a null DTO at the same
		// index, because toBuildRecordDTO returns null for null.
		for (IBuildRecord buildrecord : buildrecords) {
			BuildRecordDTO buildRecordDTO = toBuildRecordDTO(buildrecord);
			dtos.add(buildRecordDTO);
		}
		return dtos.toArray(new BuildRecordDTO[dtos.size()]);
	}

	@Override
	public BuildDefinitionDTO[] toBuildDefinitionDTOs(
			IBuildDefinition[] buildDefinitions, boolean includeRecords)
			throws TeamRepositoryException {
		// Same contract as toBuildRecordDTOs: null or empty input gives an empty array, and output
		// order matches input order.
		if (buildDefinitions == null || buildDefinitions.length == 0) {
			return new BuildDefinitionDTO[0];
		}
		
		List<BuildDefinitionDTO> dtos = new ArrayList<BuildDefinitionDTO>();
		for (IBuildDefinition buildDefinition : buildDefinitions) {
			BuildDefinitionDTO buildDefinitionDTO = toBuildDefinitionDTO(buildDefinition, includeRecords);
			dtos.add(buildDefinitionDTO);
		}
		return dtos.toArray(new BuildDefinitionDTO[dtos.size()]);
	}

	/**
	 * Creates or updates a definition. For a non-new post it checks edit permission, finds the
	 * definition by externalId or id, optionally switches to a given historical state, and takes a
	 * working copy. If nothing is found, it looks among definitions saved earlier in the current
	 * transaction, and failing that checks create permission and makes a new item. It then copies
	 * each set parameter that differs and merges the record list. It saves only if something
	 * changed.
	 */
	@Override
	public IBuildDefinition postBuildDefinition(
			ParametersPostBuildDefinition params)
			throws TeamRepositoryException {
		IBuildDefinition buildDef = null;
		if (! RestUtils.isParameterSet(params.projectArea)){
			TeamRepositoryException e =new TeamRepositoryException(RlmLogger.getLogger("com.ibm.rqm.buildintegration.service") //$NON-NLS-1$
									.getMessage(LogMessages.BUILD_INTEGRATION_POST_BUILDDEF_INVALID_PA_ERROR)); 
			LogUtils.error("com.ibm.rqm.buildintegration.service", LogMessages.BUILD_INTEGRATION_POST_BUILDDEF_INVALID_PA_ERROR, e); //$NON-NLS-1$
			throw e;
		}
		IProjectAreaHandle projectArea = createProjectAreaHandle(params.projectArea);
		final IPermissionService permSvc = getService(IPermissionService.class);
		if (params.newBuildDefinition == false){
			// Edit permission is asserted before the lookup, so a non-new post that finds nothing
			// needs both edit and, further down, create permission.
			permSvc.assertPermissionProcessAreaHandle(projectArea, "com.ibm.rqm.buildintegration.builddefinition.save", "edit"); //$NON-NLS-1$ //$NON-NLS-2$
			buildDef = findBuildDefinition(params, projectArea);
			if (RestUtils.isParameterSet(params.stateId) && buildDef != null){
				IBuildDefinitionHandle buildDefinitionHandle = (IBuildDefinitionHandle) buildDef.getItemHandle();
				// Builds a handle that pairs the found item's id with the requested state UUID, so
				// fetchState returns that particular saved state of the definition instead of the
				// current one.
				IBuildDefinitionHandle statedBuildDefinitionHandle =  (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(buildDefinitionHandle.getItemId(), UUID.valueOf(params.stateId));
				buildDef = (IBuildDefinition) getItemService().fetchState((IAuditableHandle) statedBuildDefinitionHandle, null);
			}
			if (buildDef != null){
				// Updates are made on a working copy, leaving the fetched item unchanged until
				// saveBuildDefinition stores the copy.
				buildDef = (IBuildDefinition) buildDef.getWorkingCopy();
			}
		}

		if (buildDef == null) {
			// Look for a matching definition already saved in the current transaction
			IRepositoryItemService itemSvc = getService(IRepositoryItemService.class);
			int txnType = getService(ITransactionService.class).currentTransactionType();
			// The search of states saved in the running transaction happens only for these two
			// transaction types; for any other type a new definition is created.
			if ((txnType == 2)
					|| (txnType == 4)) {
				List<IItemHandle> list = itemSvc.statesSavedInTxn();
				for (IItemHandle handle : list) {
					// The buildDef == null guard makes the first matching saved definition win;
					// later handles are skipped without being fetched.
					if (buildDef == null && handle instanceof IBuildDefinitionHandle) {
						IBuildDefinition item = (IBuildDefinition) itemSvc.fetchItem(handle,
								IRepositoryItemService.COMPLETE);
						// Matches when the requested externalId ends with a non-blank saved
						// external id. For example, a request for "a/b/c" matches a saved
						// definition whose external id is "b/c" or "c".
						if (RestUtils.isParameterSet(params.externalId)
								&& item.getExternalId() != null
								&& item.getExternalId().trim().length() > 0
								&& params.externalId.endsWith(item.getExternalId())) {
							buildDef = (IBuildDefinition) item.getWorkingCopy();
						}
					}
				}
			}
		}
		boolean need2Save = false;
		if (buildDef == null){
			permSvc.assertPermissionProcessAreaHandle(projectArea, "com.ibm.rqm.buildintegration.builddefinition.save", "create"); //$NON-NLS-1$ //$NON-NLS-2$
			buildDef = (IBuildDefinition) IBuildDefinition.ITEM_TYPE.createItem();
			need2Save = true;
		}
		// Each field is written only when the parameter is set and differs from the stored value.
		// Unset parameters therefore never clear a field, and an unchanged repost leaves need2Save
		// false, so no save happens.
		if (RestUtils.isParameterSet(params.externalId)) {
			String oldExternalId = buildDef.getExternalId();
			if(!params.externalId.equals(oldExternalId)){
				buildDef.setExternalId(params.externalId);
				need2Save = true;
			}
		}
		if (RestUtils.isParameterSet(params.providerTypeId)) {
			String oldProviderTypeId = buildDef.getProviderTypeId();
			if(!params.providerTypeId.equals(oldProviderTypeId)){
				buildDef.setProviderTypeId(params.providerTypeId);
				need2Save = true;
			}
		}
	    if (RestUtils.isParameterSet(params.name)) {
	    	String oldName = buildDef.getName();
	    	if(!params.name.equals(oldName)){
	    		buildDef.setName(params.name);
	    		need2Save = true;
	    	}
		}
	    if (RestUtils.isParameterSet(params.description)) {
			String oldDescription = buildDef.getDescription();
			if(!params.description.equals(oldDescription)){
				buildDef.setDescription(params.description);
				need2Save = true;
			}
		}
	    if (RestUtils.isParameterSet(params.state)) {
			String oldState = buildDef.getState();
			if(!params.state.equals(oldState)){
				buildDef.setState(params.state);
				need2Save = true;
			}
		}
		// archive is applied on every call, not only when it is set, so a post carrying archive
		// false unarchives an archived definition.
		if (buildDef.isArchived() != params.archive){
			buildDef.setArchived(params.archive);
			need2Save = true;
		}
		// The project area is compared by item id and replaced when it is missing or different,
		// which also moves a definition found in another transaction into this project area.
		if (buildDef.getProjectArea() == null || (buildDef.getProjectArea() != null && !buildDef.getProjectArea().getItemId().equals(projectArea.getItemId()))){
			buildDef.setProjectArea(projectArea);
			need2Save = true;
		}
		// Merges the posted record ids into the definition. Listed records already present count
		// as reposted and the rest as new. The list is rebuilt from the reposted ones when
		// removeUnPostedBuildRecords is set or their count differs from the old size, and new ones
		// are then appended. For example, existing [A,B,C] with posted ids for B and D gives
		// reposted [B] and new [D]; since 3 ≠ 1 the list becomes [B] and then [B,D]. Ids with no
		// record are ignored.
		if (RestUtils.isParameterSet(params.buildRecords)){
			List<IBuildRecordHandle> buildRecords = buildDef.getBuildRecords();
			int oldRecCnt = buildRecords.size();
			// A snapshot array is used for membership tests, so the live list is not read while it
			// is changed below.
			IBuildRecordHandle[] buildRecArray = buildRecords.toArray(new IBuildRecordHandle[oldRecCnt]);
			List<IBuildRecordHandle> newRecords = new ArrayList<IBuildRecordHandle>();
			List<IBuildRecordHandle> repostedRecords = new ArrayList<IBuildRecordHandle>();	
			for (Integer id: params.buildRecords){
				IBuildRecord buildRecord = getBuildRecordService().findBuildRecordById(id);
				if(buildRecord != null){
					IItemHandle handle = findIn(buildRecArray, buildRecord);
					if (handle == null && buildRecord != null){
						LogUtils.fine("com.ibm.rqm.buildintegration.service", LogMessages.BUILD_INTEGRATION_NEW_BR_INFO, buildRecord.getName()); //$NON-NLS-1$
						// The fetched record is added as its own handle, because items in this
						// model are also item handles.
						newRecords.add((IBuildRecordHandle) buildRecord);
					}
					else{
						if(buildRecord != null) 
						LogUtils.fine("com.ibm.rqm.buildintegration.service", LogMessages.BUILD_INTEGRATION_FIND_BR_INFO, buildRecord.getName()); //$NON-NLS-1$
						repostedRecords.add((IBuildRecordHandle) handle);
					}
				}
			}
			int repostedRecCnt = repostedRecords.size();
			//see reposted records list count and old records list- is same or not 
	    	if (params.removeUnPostedBuildRecords || oldRecCnt != repostedRecCnt) {
				buildDef.getBuildRecords().clear();
				buildDef.getBuildRecords().addAll(repostedRecords);
				need2Save = true;
			} 
			if (!newRecords.isEmpty()) {
				buildDef.getBuildRecords().addAll(newRecords);
				need2Save = true;
			}
		}
		// Each removal re-snapshots the current list, because earlier removals in this loop change
		// it. Ids not in the list are ignored.
		if (RestUtils.isParameterSet(params.removeBuildRecords)){
			for (Integer id: params.removeBuildRecords){
				IBuildRecord buildRecord = getBuildRecordService().findBuildRecordById(id);
				List<IBuildRecordHandle> buildRecords = buildDef.getBuildRecords();
				IBuildRecordHandle[] buildRecArray = buildRecords.toArray(new IBuildRecordHandle[buildRecords.size()]);
				IItemHandle handle = findIn(buildRecArray, buildRecord);
				if (handle != null){
					LogUtils.fine("com.ibm.rqm.buildintegration.service", LogMessages.BUILD_INTEGRATION_REMOVE_BR_INFO, buildRecord.getName()); //$NON-NLS-1$
					buildDef.getBuildRecords().remove(handle);
					need2Save = true;
				}
			}
		}
		// A stale-data conflict on save is passed to StaleDataUtil.process together with the
		// definition's item type.
		if (need2Save){
			try {
				buildDef = getBuildDefinitionService().saveBuildDefinition(buildDef);
			} catch (StaleDataException e) {
				StaleDataUtil.process(buildDef.getItemType(), e, getService(IRepositoryItemService.class));
			}
		}
		// Returns what the save returned, or the unsaved working copy when nothing changed.
		return buildDef;
	}

	@Override
	public BuildDefinitionDTO postBuildDefinitionDTO(ParametersPostBuildDefinition paramsPostBuildDef)
			throws TeamRepositoryException {
		// A null result gives a null DTO. A saved definition is converted without its records.
		IBuildDefinition result = postBuildDefinition(paramsPostBuildDef);
		if (result != null) {
			return toBuildDefinitionDTO(result, false);
		}
		return null;
	}

	/**
	 * Sets the archived flag on many definitions at once. It needs archive permission and
	 * bulk-fetches by item id. Only items whose flag differs are changed, and each must belong to
	 * the given project area. The reply is the number saved followed by ";", plus a message naming
	 * up to MAX non-manual definitions when any were changed.
	 */
	@Override
	public String postArchiveBuildDefinition(
			ParametersBuildDefinitionArchive params)
			throws TeamRepositoryException {
		if (! RestUtils.isParameterSet(params.projectArea)){
			TeamRepositoryException e =new TeamRepositoryException(RlmLogger.getLogger("com.ibm.rqm.buildintegration.service") //$NON-NLS-1$
									.getMessage(LogMessages.BUILD_INTEGRATION_POST_BUILDDEF_INVALID_PA_ERROR)); 
			LogUtils.error("com.ibm.rqm.buildintegration.service", LogMessages.BUILD_INTEGRATION_POST_BUILDDEF_INVALID_PA_ERROR, e); //$NON-NLS-1$
			throw e;
		}
		IProjectAreaHandle projectArea = createProjectAreaHandle(params.projectArea);
		final IPermissionService permSvc = getService(IPermissionService.class);
		permSvc.assertPermissionProcessAreaHandle(projectArea, "com.ibm.rqm.buildintegration.builddefinition.save", "archive"); //$NON-NLS-1$ //$NON-NLS-2$
		IBuildDefinitionService bdefSvc = getBuildDefinitionService();
		int numberArchived = 0;
		int syncedBuildCnt = 0;
		// At most this many names appear in the info message; the rest are reported as a count.
		int MAX = 3;
		String syncedBuildDefName = ""; //$NON-NLS-1$
		if(params.itemIds != null){
			IBuildDefinitionHandle[] handles = new IBuildDefinitionHandle[params.itemIds.length];
			for (int i = 0; i < params.itemIds.length; i++)
			{
				handles[i] = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(params.itemIds[i], null);
			}
			// items is indexed in step with params.itemIds, so items[i] is the definition for
			// params.itemIds[i].
			IItem[] items = fetchItemsBulk(handles, IRepositoryItemService.COMPLETE);
			for (int i = 0; i < params.itemIds.length; i++)
			{
				IBuildDefinition buildDef = (IBuildDefinition) items[i];
				if(params.archive != buildDef.isArchived())
				{
					buildDef = (IBuildDefinition)buildDef.getWorkingCopy();
					// The project area parameter is compared as a raw UUID string, so it must be
					// in the same form getUuidValue produces. A mismatch throws and ends the loop.
					if(! buildDef.getProjectArea().getItemId().getUuidValue().equals(params.projectArea))
					{
						throw new TeamRepositoryException(Messages.getClientString("BuildIntegration_BuildIntegrationRestService_6")); //$NON-NLS-1$
					}
					buildDef.setArchived(params.archive);
					// Definitions whose provider is set and is not the manual provider are counted
					// before the save. A definition whose save then hits stale data is still
					// counted and named, but not included in numberArchived.
					if (buildDef.getProviderTypeId() != null && !"com.ibm.rqm.buildintegration.common.manualProvider".equals(buildDef.getProviderTypeId())) { //$NON-NLS-1$
						syncedBuildCnt++;
					//	Only display the Max number of build name's.
						if (syncedBuildCnt <= MAX + 1 && syncedBuildCnt > 1) {
							syncedBuildDefName += ", ";//$NON-NLS-1$
						}
						if (syncedBuildCnt <= MAX) {
							syncedBuildDefName += buildDef.getName();
						}
					}
					try
					{
						bdefSvc.saveBuildDefinition(buildDef);
						// The counter grows only after a successful save; definitions that hit
						// StaleDataException are skipped silently.
						numberArchived++;
					} catch(StaleDataException e)
					{
						//skip
					}
				}	
					
			}
			if (syncedBuildCnt > MAX) {
				syncedBuildDefName += Messages.getClientString("BuildIntegration_BuildIntegrationRestService_info_more", new String[] { String.valueOf(syncedBuildCnt - MAX) });//$NON-NLS-1$
			}
		}
		// The reply starts with the count and ";". For example, four saved definitions of which
		// two were synced give "4;" followed by the info message listing the two names.
		String infoMsg = numberArchived + ";"; //$NON-NLS-1$
		if (syncedBuildCnt > 0) {
			infoMsg += Messages.getClientString("BuildIntegration_BuildIntegrationRestService_info", new String[] { String.valueOf(syncedBuildCnt), syncedBuildDefName }); //$NON-NLS-1$
		}
		return infoMsg;
	}

	/**
	 * Same flow as postArchiveBuildDefinition but for build records: it checks record archive
	 * permission, bulk-fetches, verifies the project area, counts non-manual records for the
	 * message and skips stale saves.
	 */
	@Override
	public String postArchiveBuildRecord(
			ParametersBuildRecordArchive params)
			throws TeamRepositoryException {
		if (! RestUtils.isParameterSet(params.projectArea)){
			TeamRepositoryException e =new TeamRepositoryException(RlmLogger.getLogger("com.ibm.rqm.buildintegration.service") //$NON-NLS-1$
									.getMessage(LogMessages.BUILD_INTEGRATION_POST_BUILDDEF_INVALID_PA_ERROR)); 
			LogUtils.error("com.ibm.rqm.buildintegration.service", LogMessages.BUILD_INTEGRATION_POST_BUILDDEF_INVALID_PA_ERROR, e); //$NON-NLS-1$
			throw e;
		}
		IProjectAreaHandle projectArea = createProjectAreaHandle(params.projectArea);
		final IPermissionService permSvc = getService(IPermissionService.class);
		permSvc.assertPermissionProcessAreaHandle(projectArea, "com.ibm.rqm.buildintegration.buildrecord.save", "archive"); //$NON-NLS-1$ //$NON-NLS-2$
		IBuildRecordService bldSvc = getBuildRecordService();
		int numberArchived = 0;
		int syncedBuildCnt = 0;
		int MAX = 3;
		String syncedBuildNames = ""; //$NON-NLS-1$
		if(params.itemIds != null){
			IBuildRecordHandle[] handles = new IBuildRecordHandle[params.itemIds.length];
			for (int i = 0; i < params.itemIds.length; i++)
			{
				handles[i] = (IBuildRecordHandle)IBuildRecord.ITEM_TYPE.createItemHandle(params.itemIds[i], null);
			}
			IItem[] items = fetchItemsBulk(handles, IRepositoryItemService.COMPLETE);
			for (int i = 0; i < params.itemIds.length; i++)
			{
				IBuildRecord buildrecord = (IBuildRecord) items[i];
				// Only records whose archived flag differs from the request are copied and saved;
				// the others add to no count.
				if(params.archive != buildrecord.isArchived())
				{
					buildrecord = (IBuildRecord)buildrecord.getWorkingCopy();
					if(! buildrecord.getProjectArea().getItemId().getUuidValue().equals(params.projectArea))
					{
						throw new TeamRepositoryException(Messages.getClientString("BuildIntegration_BuildIntegrationRestService_6")); //$NON-NLS-1$
					}
					buildrecord.setArchived(params.archive);
					if (buildrecord.getProviderTypeId() != null && !"com.ibm.rqm.buildintegration.common.manualProvider".equals(buildrecord.getProviderTypeId())) { //$NON-NLS-1$
						syncedBuildCnt++;
				//		Only display the Max number of build name's.
						if (syncedBuildCnt <= MAX + 1 && syncedBuildCnt > 1) {
							syncedBuildNames += ", ";//$NON-NLS-1$
						}
						if (syncedBuildCnt <= MAX) {
							syncedBuildNames += buildrecord.getName();
						}
					}
					try {
						bldSvc.saveBuildRecord(buildrecord);
						numberArchived++;
					} catch(StaleDataException e) {
						//skip
					}
				}	
			}
			if (syncedBuildCnt > MAX) {
				syncedBuildNames += Messages.getClientString("BuildIntegration_BuildIntegrationRestService_info_more", new String[] { String.valueOf(syncedBuildCnt - MAX) });//$NON-NLS-1$
			}
		}
		String infoMsg = numberArchived + ";"; //$NON-NLS-1$
		if (syncedBuildCnt > 0) {
			infoMsg += Messages.getClientString("BuildIntegration_BuildIntegrationRestService_info", new String[] { String.valueOf(syncedBuildCnt), syncedBuildNames }); //$NON-NLS-1$
		}
		return infoMsg;
	}

	/**
	 * Creates or updates a build record. For a non-new post it may return the stored record
	 * untouched when nothing relevant changed. Otherwise it writes the set fields, resolves status
	 * and state through the registry, saves, and then links the record to its parent definition
	 * and included work items. When the state has just become complete, it publishes a change
	 * event.
	 */
	@Override
	public IBuildRecord postBuildRecord(
			ParametersPostBuildRecord params)
			throws TeamRepositoryException {
		IBuildRecord buildRec = null;
		if (! RestUtils.isParameterSet(params.projectArea)){
			TeamRepositoryException e =new TeamRepositoryException(RlmLogger.getLogger("com.ibm.rqm.buildintegration.service") //$NON-NLS-1$
									.getMessage(LogMessages.BUILD_INTEGRATION_POST_BUILDDEF_INVALID_PA_ERROR)); 
			LogUtils.error("com.ibm.rqm.buildintegration.service", LogMessages.BUILD_INTEGRATION_POST_BUILDDEF_INVALID_PA_ERROR, e); //$NON-NLS-1$
			throw e;
		}
		IProjectAreaHandle projectArea = createProjectAreaHandle(params.projectArea);
		IPermissionService permSvc = getService(IPermissionService.class);
		if (params.newBuildRecord == false){
			permSvc.assertPermissionProcessAreaHandle(projectArea, "com.ibm.rqm.buildintegration.buildrecord.save", "edit"); //$NON-NLS-1$ //$NON-NLS-2$
			buildRec = findBuildRecord(params, projectArea);
			if(buildRec != null){
				LogUtils.fine("com.ibm.rqm.buildintegration.service", LogMessages.BUILD_INTEGRATION_PRE_POST_BR_INFO,  //$NON-NLS-1$
						new Object[] {buildRec.getName(), params.updateOnStateChangeOnly, params.state, buildRec.getState(), params.status, buildRec.getStatus()});
			}
			// The early return requires updateOnStateChangeOnly, a posted lastUpdatedTime equal to
			// the stored last-modified timestamp, and state and status that are unset or
			// unchanged. In that case nothing is saved and no parent or work item links are added.
			if (buildRec != null && params.updateOnStateChangeOnly && RestUtils.isParameterSet(params.lastUpdatedTime) 
					&& new Timestamp(params.lastUpdatedTime.longValue()).equals(buildRec.getLastModified()) 
					&& params.updateOnStateChangeOnly 
					&& (!RestUtils.isParameterSet(params.state) || params.state.equals(buildRec.getState())) 
					&& (!RestUtils.isParameterSet(params.status) || params.status.equals(buildRec.getStatus()))) {
				return buildRec;
			}
			// As in postBuildDefinition, a stateId switches to that saved state of the record
			// before the working copy is taken.
			if (RestUtils.isParameterSet(params.stateId) && buildRec != null){
				IBuildRecordHandle buildRecordHandle = (IBuildRecordHandle) buildRec.getItemHandle();
				IBuildRecordHandle statedBuildRecordHandle =  (IBuildRecordHandle) IBuildRecord.ITEM_TYPE.createItemHandle(buildRecordHandle.getItemId(), UUID.valueOf(params.stateId));
				buildRec = (IBuildRecord) getItemService().fetchState((IAuditableHandle) statedBuildRecordHandle, null);
			}
			if (buildRec != null){
				buildRec = (IBuildRecord) buildRec.getWorkingCopy();
			}
		}

		if (buildRec == null){
			permSvc.assertPermissionProcessAreaHandle(projectArea, "com.ibm.rqm.buildintegration.buildrecord.save", "create"); //$NON-NLS-1$ //$NON-NLS-2$
			buildRec = (IBuildRecord) IBuildRecord.ITEM_TYPE.createItem();
		}
		// Unlike postBuildDefinition, fields are written whenever set, without comparing against
		// the old value, and the record is saved on every post that gets past the early return.
		if (RestUtils.isParameterSet(params.externalId)) {
			buildRec.setExternalId(params.externalId);
		}
		if (RestUtils.isParameterSet(params.lastUpdatedTime)) {
			buildRec.setLastModified(new Timestamp(params.lastUpdatedTime.longValue()));
		}
	    if (RestUtils.isParameterSet(params.providerTypeId)) {
			buildRec.setProviderTypeId(params.providerTypeId);
	    }
        if (RestUtils.isParameterSet(params.name)) {
			buildRec.setName(params.name);
		}
		if (RestUtils.isParameterSet(params.description)) {
			buildRec.setDescription(params.description);
		}
		//Update the time only if set in the param bean.
		if(params.startTime != 0) {
			buildRec.setStartTime(params.startTime);
		}
		if(params.endTime != 0) {
			buildRec.setEndTime(params.endTime);
		}
		if (RestUtils.isParameterSet(params.status)) {
			// The status is resolved against the record's provider type, which must already have
			// been copied above. An unknown status id is stored as DEFAULT_STATE's id instead of
			// the raw value.
			BuildStateDefinition buildStateDef = BuildProviderDefinitionRegistry.getBuildStatusByStateid(params.status, buildRec.getProviderTypeId());
			if (buildStateDef != null){
				buildRec.setStatus(buildStateDef.getStateTypeId());
			} else {
				buildRec.setStatus(BuildProviderDefinitionRegistry.DEFAULT_STATE.getStateTypeId());
			}
		}
		
		boolean stateChangedToComplete = false;
		if (RestUtils.isParameterSet(params.state)) {
			final String prevState = buildRec.getState();
			final BuildStateDefinition buildStateDef = BuildProviderDefinitionRegistry.getBuildStateByStateid(params.state, buildRec.getProviderTypeId());
			if (buildStateDef != null){
				buildRec.setState(buildStateDef.getStateTypeId());

				// The check uses the raw posted state, not the resolved id. It becomes true only
				// on the transition itself: a record already stored as complete and posted
				// complete again does not raise a second event.
				if(!"com.ibm.rqm.buildintegration.buildstate.complete".equals(prevState) && "com.ibm.rqm.buildintegration.buildstate.complete".equals(params.state)) //$NON-NLS-1$ //$NON-NLS-2$
				{
					stateChangedToComplete = true;
				}

			} else {
				// An unknown state id is stored as DEFAULT_STATE's id, and no completion event is
				// possible in that case.
				buildRec.setState(BuildProviderDefinitionRegistry.DEFAULT_STATE.getStateTypeId());
			}
		}
		buildRec.setArchived(params.archive);
		buildRec.setProjectArea(projectArea);
		buildRec.setAutoGenerated(params.automaticBuild);
		IBuildRecord retValue = null;
		try {
			retValue = getBuildRecordService().saveBuildRecord(buildRec);
		} catch (StaleDataException e) {
			StaleDataUtil.process(buildRec.getItemType(), e, getService(IRepositoryItemService.class));
		}
		//update parent information if requested
		IBuildDefinition buildDef = null;
		// The parent item id takes precedence over the numeric parent id. The numeric lookup
		// passes params.archive as its include-archived argument.
		if(params.parentBuildDefinitionItemId != null)
		{
			IItemHandle itemHandle = getItemHandle(IBuildDefinition.ITEM_TYPE, params.parentBuildDefinitionItemId);
			buildDef = (IBuildDefinition)(getService(IRepositoryItemService.class).fetchItem(itemHandle, IRepositoryItemService.COMPLETE));
		}
		else if(params.parentBuildDefinitionId != null)
		{
			buildDef = getBuildDefinitionService().findBuildDefinitionWithId(params.parentBuildDefinitionId, params.archive, projectArea);	
		}
		if (buildDef != null){
			List<IBuildRecordHandle> buildRecords = buildDef.getBuildRecords();
			IBuildRecordHandle[] buildRecArray = buildRecords.toArray(new IBuildRecordHandle[buildRecords.size()]);
			IItemHandle handle = findIn(buildRecArray, retValue);
			// The record is appended to the parent and the parent saved only when the record is
			// not already in its list, so reposting a record does not add it twice.
			if (handle == null){
				buildDef = (IBuildDefinition)buildDef.getWorkingCopy();
				buildDef.getBuildRecords().add((IBuildRecordHandle) retValue);
				getBuildDefinitionService().saveBuildDefinition(buildDef);
			}
		}
		//set included workitems if requested
		if (RestUtils.isParameterSet(params.includedWorkitemUrls)){
			for (int i=0; i<params.includedWorkitemUrls.length; i++) {
				// Each URL becomes a link from the saved record. URI.create throws
				// IllegalArgumentException on a malformed string, which ends the loop.
				getBuildRecordService().createLinkToWIUri(retValue, URI.create(params.includedWorkitemUrls[i]));
			}
		}
		
		// The event title is "<definition name>-<record name> completed", or just "<record name>
		// completed" when no named parent is known. Record ids, status and state, and the parent
		// ids when known, go into string extensions under the buildrecord update category.
		if (stateChangedToComplete) {
			LogUtils.fine("com.ibm.rqm.buildintegration.service", LogMessages.BUILD_INTEGRATION_STATECHANGEDTOCOMPLETE_INFO, buildRec.getName()); //$NON-NLS-1$
			StringBuilder sb = new StringBuilder();
			IChangeEvent event = IChangeEvent.FACTORY.newInstance(null);
			event.setAuthor(getAuthenticatedContributor());
			event.setProcessArea(projectArea);
			
			if(buildDef != null && RestUtils.isParameterSet(buildDef.getName())){
				sb.append(buildDef.getName()).append("-"); //$NON-NLS-1$
				event.setStringExtension("buildDefinitionItemId", buildDef.getItemId().getUuidValue()); //$NON-NLS-1$
				event.setStringExtension("buildDefinitionId", Integer.valueOf(buildDef.getId()).toString()); //$NON-NLS-1$
			}
			else {
				// When the parent did not come from the parameters or has no name, it is looked up
				// by record id among non-archived definitions in this project area.
				buildDef = getBuildDefinitionService().findBuildDefinitionWithBuildRecordId(buildRec.getId(), false, projectArea);
				if (buildDef != null) {
					sb.append(buildDef.getName()).append("-"); //$NON-NLS-1$
					event.setStringExtension("buildDefinitionItemId", buildDef.getItemId().getUuidValue()); //$NON-NLS-1$
					event.setStringExtension("buildDefinitionId", Integer.valueOf(buildDef.getId()).toString()); //$NON-NLS-1$
				}
			}
			
			sb.append(buildRec.getName()).append(" completed"); //$NON-NLS-1$
			event.setContextId(IContext.PUBLIC);
			event.setAuthor(getAuthenticatedContributor());
			event.setCategory("com.ibm.rqm.buildintegration.buildrecord.update"); //$NON-NLS-1$
			event.setTitle(sb.toString());
			event.setStringExtension("buildRecordItemId", buildRec.getItemId().getUuidValue()); //$NON-NLS-1$
			event.setStringExtension("buildRecordId", Integer.valueOf(buildRec.getId()).toString()); //$NON-NLS-1$
			event.setStringExtension("buildRecordStatus", buildRec.getStatus()); //$NON-NLS-1$
			event.setStringExtension("buildRecordState", buildRec.getState()); //$NON-NLS-1$
			
			getService(IChangeEventService.class).save(event);
		}

		return retValue;
	}
	
	/**
	 * externalId takes precedence over id. params.archive is passed as the include-archived
	 * argument, and the result is null when neither key is given. These are plain null checks, so
	 * an empty externalId still takes the external-id path.
	 */
	private IBuildRecord findBuildRecord(
			ParametersPostBuildRecord params,
			IProjectAreaHandle projectArea) throws TeamRepositoryException{
		IBuildRecord buildRec = null;
		if(params.externalId != null){
			buildRec = getBuildRecordService().findBuildRecordWithExternalId(params.externalId, params.archive, projectArea);
		}
		else if (params.id != null){
			buildRec = getBuildRecordService().findBuildRecordWithId(params.id, params.archive, projectArea);
		}
		return buildRec;
	}
	
	/**
	 * Same rule as findBuildRecord: externalId first, then id, otherwise null, with params.archive
	 * as the include-archived argument.
	 */
	private IBuildDefinition findBuildDefinition(ParametersPostBuildDefinition params, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IBuildDefinition buildDef = null;
		if (params.externalId != null){
			buildDef = getBuildDefinitionService().findBuildDefinitionWithExternalId(params.externalId, params.archive, projectArea);
		}
		else if (params.id != null){
			buildDef = getBuildDefinitionService().findBuildDefinitionWithId(params.id, params.archive, projectArea);	
		}
		return buildDef;
	}
	
	@Override
	public BuildRecordDTO postBuildRecordDTO(ParametersPostBuildRecord paramsPostBuildRecord)
			throws TeamRepositoryException {
		IBuildRecord result = postBuildRecord(paramsPostBuildRecord);
		if (result != null) {
			return toBuildRecordDTO(result);
		}
		return null;
	}

	/**
	 * Fetches every build definition of the connection's remote project area and posts each one
	 * locally, inside runInTransactionSWithRetry keyed by the connection's item id. The DTO list
	 * is declared outside the runnable so that its results reach the caller after the transaction.
	 */
	@Override
	public BuildDefinitionDTO[] postSyncBuildInformationFromRTCConnection(
			final ITeamConcertConnection connection,
			final IServiceProvider serviceProvider)
			throws TeamRepositoryException {
		final IBucketLockService blSvc = getService(IBucketLockService.class);
		final List<BuildDefinitionDTO> buildDefinitions = new ArrayList<BuildDefinitionDTO>();
		final String connectionId = connection.getItemId().getUuidValue();
		blSvc.runInTransactionSWithRetry(new ITransactionRunnable<Object>() {
			@Override
			public Object run() throws TeamRepositoryException {
				LogUtils.fine("com.ibm.rqm.buildintegration.service", LogMessages.BUILD_INTEGRATION_GET_BD_INFO, connection.getRepositoryUrl(), connection.getProjectAreaName()); //$NON-NLS-1$
				// The remote project area UUID is URL-encoded before it goes into the query
				// string; the remaining parameters are already encoded.
				StringBuilder queryParam = new StringBuilder("projectAreaUUID="); //$NON-NLS-1$
				queryParam.append(urlEncode(connection.getProjectAreaItemId().getUuidValue()));
				queryParam.append("&_mediaType=text%2Fjson&_prettyPrint=true&includeChildTeamAreas=true"); //$NON-NLS-1$
				IAuthenticatingClientService clientService = getService(IAuthenticatingClientService.class);
				String feedURI = ConnectionHelper.getLocation(
						"com.ibm.team.repository.common.internal.IVirtualRestService", connection.getRepositoryUrl(), "virtual/build/definitions", //$NON-NLS-1$ //$NON-NLS-2$
				        queryParam.toString(), false);
				JSONArray entries = ConnectionHelper.getHttpResponseAsJsonArrayFromApplication(feedURI, clientService);
				if (entries != null) {
					// Non-object array entries are skipped. Each object becomes a local
					// definition, whose records are synced too, and then a DTO without records.
					for (Object object : entries) {
						if (object instanceof JSONObject) {
							JSONObject buildDefinitionEntry = (JSONObject) object;
							IBuildDefinition buildDef = jsonToBuildDef(connection.getRepositoryUrl(), buildDefinitionEntry, connection.getRqmProjectArea().getItemId().getUuidValue(), clientService, connection.getProviderTypeId());
							buildDefinitions.add(toBuildDefinitionDTO(buildDef, false));
						}
					}
				}
				return null;
			}
		}, null, this.getClass().getName()+".postSyncBuildInformationFromRTCConnection", connectionId); //$NON-NLS-1$
		return buildDefinitions.toArray(new BuildDefinitionDTO[buildDefinitions.size()]);
	}

	/**
	 * Copies the provider parameters, including the repository login and password, into connection
	 * parameters. It gets a connection from the connection REST service and then syncs through it.
	 */
	@Override
	public BuildDefinitionDTO[] postSyncBuildInformationFromRTC(
			ParamsPostIntegrationProvider paramsProvider)
			throws TeamRepositoryException {
		// build upon connection approach
		IConnectionRestService.ParamsPostTeamConcertConnection paramsTCC = new IConnectionRestService.ParamsPostTeamConcertConnection();
		paramsTCC.connectionId = paramsProvider.connectionId;
		paramsTCC.description = paramsProvider.description;
		paramsTCC.name = paramsProvider.name;
		paramsTCC.projectAreaName = paramsProvider.projectAreaName;
		paramsTCC.repositoryLogin = paramsProvider.repositoryLogin;
		paramsTCC.repositoryPassword = paramsProvider.repositoryPassword;
		paramsTCC.repositoryUrl = paramsProvider.repositoryUrl;
		paramsTCC.rqmProjectAreaItemId = paramsProvider.rqmProjectAreaItemId;
		paramsTCC.providerTypeId = paramsProvider.providerTypeId;
		
		IConnectionRestService connectionRestService = getService(IConnectionRestService.class);
		ITeamConcertConnection connection = connectionRestService.postDefaultTeamConcertDefectsConnection(paramsTCC);
		return postSyncBuildInformationFromRTCConnection(connection, connectionRestService);
	}
	
	/**
	 * Maps remote JSON to definition parameters: "id" becomes name, "uri" becomes externalId, and
	 * "description" is truncated. The provider is fixed to PROVIDER_ID. The definition is posted
	 * first if it is not found locally, so records can name it as their parent. After its
	 * non-personal results are posted, it is posted again with their ids, which replaces its
	 * record list through the merge in postBuildDefinition.
	 */
	@SuppressWarnings("nls")
	private IBuildDefinition jsonToBuildDef(final String repositoryUrl, final JSONObject buildIntegration, final String projectAreaItemId, final IAuthenticatingClientService clientService, final String providerTypeId) throws TeamRepositoryException {
		ParametersPostBuildDefinition paramsPost = new ParametersPostBuildDefinition();
		//builddefinition
		//id
		paramsPost.name = (String) JSON.select(buildIntegration, "id", String.class); //$NON-NLS-1$
		//description
		paramsPost.description = getValidatedDescription((String)JSON.select(buildIntegration, "description", String.class), paramsPost.name); 
		//uri
		paramsPost.externalId = (String) JSON.select(buildIntegration, "uri", String.class); //$NON-NLS-1$
		paramsPost.projectArea = projectAreaItemId;
		paramsPost.providerTypeId = PROVIDER_ID;
		//itemId
		String remoteDefinitionUUID = (String) JSON.select(buildIntegration, "itemId", String.class); //$NON-NLS-1$
		//modified
		String modified = (String) JSON.select(buildIntegration, "modified", String.class); //$NON-NLS-1$//$NON-NLS-1$
		Timestamp ts;
		try {
			// String.valueOf turns a missing value into the text "null" rather than passing null
			// on. Only a ParseException is caught, and it leaves lastUpdatedTime unset.
			ts = DateUtils.parseTimeRFC3339(String.valueOf(modified));
			paramsPost.lastUpdatedTime = ts.getTime();
		} catch (ParseException e) {
			// Do not set the lastUpdatedTime
		}
		LogUtils.fine("com.ibm.rqm.buildintegration.service", "BUILD_INTEGRATION_JSON_TO_BUILDDEF_INFO", buildIntegration.toString(), paramsPost.name, paramsPost.externalId, paramsPost.projectArea, paramsPost.providerTypeId, paramsPost.lastUpdatedTime);

		IProjectAreaHandle projectArea = createProjectAreaHandle(projectAreaItemId);
		// The lookup uses the remote uri as external id, so a definition synced earlier is reused
		// instead of duplicated.
		IBuildDefinition buildDef = findBuildDefinition(paramsPost, projectArea);
		if (buildDef == null){
			buildDef = postBuildDefinition(paramsPost);	
		}
		// build records
		StringBuilder query = new StringBuilder("definitionUUID=").append(remoteDefinitionUUID); //$NON-NLS-1$
		query.append("&_mediaType=text%2Fjson&_prettyPrint=true"); //$NON-NLS-1$
		String buildRecordURI = ConnectionHelper.getLocation("com.ibm.team.repository.common.internal.IVirtualRestService", repositoryUrl, "virtual/build/results", query.toString(), false); //$NON-NLS-1$
		
		JSONArray buildRecords = ConnectionHelper.getHttpResponseAsJsonArrayFromApplication(buildRecordURI, clientService);

		ArrayList<Integer> buildRecordIdList = new ArrayList<Integer>();
		if (buildRecords != null) {
			for (Object object : buildRecords) {
				if (object instanceof JSONObject) {
					JSONObject br = (JSONObject) object;
					Boolean personalBuild = (Boolean) JSON.select(br, "personalBuild", Boolean.class);
					// Personal builds are skipped, so they never become local records or members
					// of the definition.
					if (!personalBuild){
						// Records use the connection's provider type, while the definition itself
						// uses PROVIDER_ID; the parent is passed by the local definition's item
						// id.
						IBuildRecord buildRec = jsonToBuildRecord(repositoryUrl, br, projectAreaItemId, clientService, providerTypeId, buildDef.getItemId().getUuidValue());
						buildRecordIdList.add(buildRec.getId());
					}
				}
			}
			Integer[] results = new Integer[buildRecordIdList.size()];
			for (int i=0 ;i<buildRecordIdList.size() ;i++){
				results[i] = buildRecordIdList.get(i);
			}
			// The posted ids are the whole remote set in response order. Local records missing
			// from it are dropped by the merge whenever the counts differ.
			paramsPost.buildRecords = results;
		} else {
			// With no response, an empty id array is posted. isParameterSet then decides whether
			// the merge in postBuildDefinition runs at all.
			paramsPost.buildRecords = new Integer[0];
		}
		buildDef = postBuildDefinition(paramsPost);
		return buildDef;
	}
	
	/**
	 * Maps one remote result to record parameters and posts it. If a local record with the same
	 * uri already has the same last-modified time, that record is returned and nothing is posted.
	 * State and status are matched by name, ignoring case, and then by id. Start and end times are
	 * copied only when valid, included work item URLs are collected, and updateOnStateChangeOnly
	 * is turned on.
	 */
	@SuppressWarnings("nls")
	private IBuildRecord jsonToBuildRecord(final String repositoryUrl, final JSONObject buildRecord, final String projectAreaItemId, final IAuthenticatingClientService clientService, final String providerTypeId, final String parentBuildDefItemId) throws TeamRepositoryException {
		ParametersPostBuildRecord paramsPost = new ParametersPostBuildRecord();
		//name
		String name = (String) JSON.select( buildRecord, "label", String.class);
		//description
		paramsPost.description = getValidatedDescription((String)JSON.select(buildRecord, "description", String.class), name); 
		//externalId
		paramsPost.externalId = (String) JSON.select(buildRecord, "uri", String.class); 
		//projectArea
		paramsPost.projectArea = projectAreaItemId;
		//lastUpdatedTime
		String lastUpdated = (String) JSON.select(buildRecord, "modified", String.class); 
		Timestamp ts;
		try {
			ts = DateUtils.parseTimeRFC3339(String.valueOf(lastUpdated));
			paramsPost.lastUpdatedTime = ts.getTime();
		} catch (ParseException e) {
			//Do not set the last updated time.
		}
		
		IProjectAreaHandle projectArea = createProjectAreaHandle(projectAreaItemId);
		IBuildRecord fndBuildRec = findBuildRecord(paramsPost, projectArea);
		// The stored last-modified time is the one postBuildRecord copied from the remote
		// "modified" value, so equality means the remote result has not changed since the last
		// sync.
		if (fndBuildRec != null && fndBuildRec.getLastModified() != null && (fndBuildRec.getLastModified().equals(new Timestamp(paramsPost.lastUpdatedTime.longValue())))) {
			return fndBuildRec;
		}
		IArtifactNameUniquenessConfigService service = getService(IArtifactNameUniquenessConfigService.class);
		
		paramsPost.providerTypeId = providerTypeId;
		paramsPost.parentBuildDefinitionItemId = parentBuildDefItemId;
		paramsPost.automaticBuild = true;
		
		// When the project area option for appending ids is on and a named local record already
		// exists, the remote label is formatted together with that record's numeric id.
		if (fndBuildRec != null && fndBuildRec.getName() != null && getBuildRecordService().getAppendIdProjectOption(projectArea.getItemId())){
			name = Messages.getClientString("BuildIntegration_BuildRecordService_AppendID", new Object[]{name, fndBuildRec.getId()});
		}
		
		paramsPost.name = name;
		
		//state
		String state =(String)  JSON.select(buildRecord, "buildState", String.class); 
		// A state matching neither a name nor an id leaves paramsPost.state unset, so
		// postBuildRecord keeps the record's existing state.
		if (RestUtils.isParameterSet(state)){
			BuildStateDefinition buildStateDef = BuildProviderDefinitionRegistry.getBuildStateByStateNameIgnoreCase(state, providerTypeId);
			if (buildStateDef != null){
				paramsPost.state = buildStateDef.getStateTypeId();
			} else{
				buildStateDef = BuildProviderDefinitionRegistry.getBuildStateByStateid(state, providerTypeId);
				if (buildStateDef != null){
					paramsPost.state = buildStateDef.getStateTypeId();
				}
			} 
		}
		
		//status
		String status = (String) JSON.select(buildRecord, "buildStatus", String.class);
		// Status is resolved the same way as state, against the status definitions of the same
		// provider.
		if (RestUtils.isParameterSet(status)){
			BuildStateDefinition buildStateDef = BuildProviderDefinitionRegistry.getBuildStatusByStateNameIgnoreCase(status, providerTypeId);
			if (buildStateDef != null){
				paramsPost.status = buildStateDef.getStateTypeId();
			} else{
				buildStateDef = BuildProviderDefinitionRegistry.getBuildStatusByStateid(status, providerTypeId);
				if (buildStateDef != null){
					paramsPost.status = buildStateDef.getStateTypeId();
				}
			} 
		}
		
		// Times are in milliseconds. The start is used only when it is at least 0 and below
		// Long.MAX_VALUE, and the end is start plus duration when the duration is at least 0. For
		// example, start 1000 and duration 250 give end 1250; a duration of -1 leaves the end
		// unset, and a start of -1 sets neither.
		Long buildStartTime = (long) JSON.select(buildRecord, "buildStartTime", Long.class);
		if(buildStartTime > -1 && buildStartTime < java.lang.Long.MAX_VALUE) {
			//Set startTime only if valid value is available.
			paramsPost.startTime = buildStartTime;
			Long buildTimeTaken = (long) JSON.select(buildRecord, "buildTimeTaken", Long.class);
			//Set endTime only if valid value is available.
			if(buildTimeTaken > -1) {
				paramsPost.endTime = buildTimeTaken + paramsPost.startTime;
			}
		}
		//included build workitems
		paramsPost.includedWorkitemUrls = getIncludedWorkItem(repositoryUrl, buildRecord, clientService);  
		// Turns on the early return in postBuildRecord, so a remote result whose timestamp, state
		// and status all match is not saved again.
		paramsPost.updateOnStateChangeOnly = true;
		return postBuildRecord(paramsPost);
	}
	
	/**
	 * Fetches the remote result presentation for the record's item id. It walks contributions
	 * whose extended type is the included-work-items link type and collects the non-empty values
	 * of their url properties. It returns null when the request gives no response, and an empty
	 * array when nothing matches.
	 */
	private String[] getIncludedWorkItem(String repositoryUrl, final JSONObject buildRecord, final IAuthenticatingClientService clientService) throws TeamRepositoryException {
		String buildResultItemId = (String) JSON.select(buildRecord, "itemId", String.class); //$NON-NLS-1$
		StringBuilder query2 = new StringBuilder();
		query2.append("_mediaType=text%2Fjson&_prettyPrint=true"); //$NON-NLS-1$
		StringBuilder resultPresentation = new StringBuilder("virtual/build/resultpresentation/"); //$NON-NLS-1$
		resultPresentation.append(buildResultItemId);
		String buildRecordPresentationURI = ConnectionHelper.getLocation("com.ibm.team.repository.common.internal.IVirtualRestService", repositoryUrl, resultPresentation.toString(), query2.toString(), false); //$NON-NLS-1$
		JSONObject buildRecordPresentation = ConnectionHelper.getHttpResponseAsJsonFromApplication(buildRecordPresentationURI, clientService);
		if (buildRecordPresentation == null) {
			return null;
		}
		
		List<String> workitemProxies = new ArrayList<String>();

		//Iterate through the JsonObject to get the values
		Object contributions = buildRecordPresentation.get("contributions"); //$NON-NLS-1$
		// Shape checks at each level skip entries that are missing or not of the expected JSON
		// type instead of failing.
		if (contributions != null && contributions instanceof JSONArray) {
			for (Object entry : (JSONArray) contributions) {
				if (entry != null && entry instanceof JSONObject) {
					Object contribution = ((JSONObject) entry).get("contribution"); //$NON-NLS-1$
					if (contribution instanceof JSONObject) {
						JSONObject contributionObj = (JSONObject) contribution;
						Object extendedContriTypeId = contributionObj.get("extendedContributionTypeId"); //$NON-NLS-1$
						if (extendedContriTypeId != null && "com.ibm.team.build.linktype.includedWorkItems".equals(extendedContriTypeId.toString())) { //$NON-NLS-1$
							String url = null;
							JSONArray exContProps = (JSONArray) contributionObj.get("extendedContributionProperties"); //$NON-NLS-1$
							if (exContProps != null) {
								for (Iterator propIterator = exContProps.iterator(); propIterator.hasNext();) {
									JSONObject object = (JSONObject) propIterator.next();
									// Each property must be a JSON object. Only the property whose
									// name is the contribution url key adds a value, and blank
									// values are dropped.
									if ("com.ibm.team.build.common.model.IBuildResultContribution.url".equals((object.get("name")))) { //$NON-NLS-1$ //$NON-NLS-2$
										url = (String) object.get("value"); //$NON-NLS-1$
										if (RestUtils.isParameterSet(url))
											workitemProxies.add(url);
									}
								}
							}
						}
					}
				}
			}
		}
		return workitemProxies.toArray(new String[workitemProxies.size()]);
	}
	
	/**
	 * Returns null or empty input unchanged and otherwise encodes as form data in UTF-8; for
	 * example, "a b/c" becomes "a+b%2Fc". UTF-8 support is required on every Java platform, so the
	 * raw-string fallback in the catch is not reached in practice.
	 */
	private static String urlEncode(String string) {
		if (!StringUtils.isEmpty(string)){
			try {
				return URLEncoder.encode(string, UTF8);
			} catch (UnsupportedEncodingException e) {
				//ignore
			}
		}
		return string;
	}

	/**
	 * Leaves null unchanged. A longer description is cut to its first MAX_BUILD_DESCRIPTION_LENGTH
	 * characters and an info line is logged with the item name, the original length and the cut
	 * text. For example, a 1200-character description is logged as 1200 and returned as its first
	 * 1000 characters.
	 */
	private static String getValidatedDescription(String string, String name) {
		String BUILD_INTEGRATION_bi_description_truncated_info_1;
		String BUILD_INTEGRATION_bi_description_truncated_info_2;
		if (string != null) {
			if (string.length() > MAX_BUILD_DESCRIPTION_LENGTH) {
				BUILD_INTEGRATION_bi_description_truncated_info_1 = "Value of attribute \"description\" for build item with name \"" + name //$NON-NLS-1$
						+ "\" is " + string.length() + " bytes, which is greater than the allowed encoded length of 1000 bytes.";//$NON-NLS-1$//$NON-NLS-2$
				string = string.substring(0, MAX_BUILD_DESCRIPTION_LENGTH);
				BUILD_INTEGRATION_bi_description_truncated_info_2 = " The description is truncated to - \"" + string + "\"";//$NON-NLS-1$//$NON-NLS-2$
				LogFactory.getLog("com.ibm.rqm.buildintegration.service").info( //$NON-NLS-1$
						BUILD_INTEGRATION_bi_description_truncated_info_1
						+ BUILD_INTEGRATION_bi_description_truncated_info_2);
			}
		}
		return string;
	}

}

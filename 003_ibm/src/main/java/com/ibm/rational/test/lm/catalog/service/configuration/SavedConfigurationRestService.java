/*
 * Serves REST requests for saved test-environment asset configurations. It queries them by project
 * area, channel, id, name or configuration hash, creates and updates them, and archives them. Each
 * stored configuration keeps its resource descriptions as a list of search-term items.
 * createRepoItems turns incoming JSON into new search terms, and
 * buildSerializedJsonFromRepoRecords turns stored terms back into JSON for
 * buildAssetConfigurationDTO. Create and edit run through the process service as an Op with an
 * OpData; archive runs the same way with DELETE_OP and a DeleteOpData. Internal ids come from a
 * static IdGenerator built in activate, and successful creates, edits and archives also record TRS
 * events.
 */
package com.ibm.rational.test.lm.catalog.service.configuration;

import com.ibm.rational.test.lm.catalog.common.ISavedConfigurationRestService;
import com.ibm.rational.test.lm.catalog.configuration.ConfigurationPart;
import com.ibm.rational.test.lm.catalog.configuration.ConfigurationPartMetadata;
import com.ibm.rational.test.lm.catalog.configuration.crud.CrudConfiguration;
import com.ibm.rational.test.lm.catalog.service.Messages;
import com.ibm.rational.test.lm.catalog.service.utils.ServiceUtils;
import com.ibm.rational.test.lm.common.ISearchQueryCommon.SearchQueryParamsCommon;
import com.ibm.rational.test.lm.common.ISearchQueryCommon.SearchResultFilter;
import com.ibm.rational.test.lm.common.MultiUUIDParam;
import com.ibm.rational.test.lm.common.ProjectAreaWrapper;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.model.query.BaseAssetConfigurationQueryModel.AssetConfigurationQueryModel;
import com.ibm.rational.test.lm.common.rest.dto.AssetConfigurationDTO;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rational.test.lm.common.rest.dto.RestFactory;
import com.ibm.rational.test.lm.common.rest.dto.SearchResultDTO;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rational.test.lm.service.ConfigUtils;
import com.ibm.rational.test.lm.service.ICatalogUpdateService;
import com.ibm.rational.test.lm.service.IProcessService;
import com.ibm.rational.test.lm.service.IResourceCollectionService;
import com.ibm.rational.test.lm.service.IdGenerator;
import com.ibm.rational.test.lm.service.Operation;
import com.ibm.rational.test.lm.service.RestUtils;
import com.ibm.rational.test.lm.service.internal.purge.AssetConfigurationPurgeHandler;
import com.ibm.rational.test.lm.service.internal.utils.AbstractItemCallback;
import com.ibm.rational.test.lm.service.internal.utils.QueryUtils;
import com.ibm.rqm.common.ISearchTerm;
import com.ibm.rqm.common.ISearchTermHandle;
import com.ibm.rqm.common.item.TransactionItemRepository;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.rest.UuidParameter;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.deployment.model.SearchTerm;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.service.IArtifactNameUniquenessConfigService;
import com.ibm.rqm.planning.service.internal.NameUniquenessUtils;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.process.deployment.ISearchTermService;
import com.ibm.rqm.process.migration.IFulltextArtifactService.IVisitor;
import com.ibm.rqm.service.util.PurgeHandler;
import com.ibm.rqm.service.util.RestoreHandler;
import com.ibm.rqm.service.util.StaleDataUtil;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IItemType.IRegistry;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

public class SavedConfigurationRestService extends AbstractService implements ISavedConfigurationRestService {
	/**
	 * Upper bound on how many handles go into one fetchItems call. The batching loops in
	 * postConfigurationsWithDetails, buildSerializedJsonFromRepoRecords and createRepoItems cut
	 * their inputs into slices of at most this size.
	 */
	private final static int MAX_ITEMS = 2048;
	
	/**
	 * Key passed to NameUniquenessUtils to ask whether name uniqueness is enforced for this
	 * artifact kind in a project area.
	 */
	private static final String TEST_ENVIRONMENT_UNIQUENESS_CONSTANT = "TESTENVIRONMENT"; //$NON-NLS-1$
	/**
	 * Bundle name used when logging the name-uniqueness error in
	 * getUniquessNameContraintErrorMessage.
	 */
	private static final String MESSAGE_BUNDLE = "com.ibm.rational.test.lm.catalog.service"; //$NON-NLS-1$
    
	/**
	 * Chooses how much getAllSmallAndFast fills in. MINIMAL sets only name and id. LIMITED also
	 * adds archive and purge details, summary, FGC info and non-archived channels.
	 */
	private enum GET_CONFIG_FIELDS {
		LIMITED,
		MINIMAL
	};
	
	/**
	 * Process operation shared by create and edit. The process service calls execute with an
	 * OpData whose m_config is either a fresh item or a working copy of the stored one.
	 */
	private static final class Op extends Operation<AssetConfigurationDTO, OpData> {
		/**
		 * Passed on to storeConfigurationValues. When it is false, an item that is receiving its
		 * first internal id also receives an external id.
		 */
		private final boolean m_isUpdate;
		
		/**
		 * A non-null action becomes the single element of the action array given to Operation;
		 * CREATE_OP uses "create" and EDIT_OP uses "edit".
		 */
		protected Op(String action, boolean isUpdate) {
			super("com.ibm.rqm.testenvironment.save", 
					action == null ? null : new String[] {action},
					null);
			m_isUpdate = isUpdate;
		}

		@Override
		protected final AssetConfigurationDTO execute(OpData opData) throws TeamRepositoryException, PropertyConstraintException {
			// Saves the request values and, when a saved item comes back, rebuilds its
			// configuration JSON and channels into a DTO. A null result from
			// storeConfigurationValues yields a null DTO.
			AssetConfiguration config = opData.m_svc.storeConfigurationValues(m_isUpdate, opData.m_config, opData.m_param, 
					opData.m_config.getProjectArea(), opData.m_catSvc, opData.m_repoSvc, opData.m_mpCnSvc);
			return config == null ? null : buildAssetConfigurationDTO(config, opData.m_repoSvc, opData.m_catSvc, opData.m_qSvc, opData.m_mpCnSvc, opData.m_qmceSvc);
		}
	}
	
	/**
	 * Static, so it is shared by every instance. storeConfigurationValues synchronizes on it,
	 * which means activate must have run before any save.
	 */
	private static IdGenerator g_idGenerator;
	
	/**
	 * Prefix for generated external ids; see generateExternalId.
	 */
	private static final String EXTERNAL_ID_PREFIX = "TE"; //$NON-NLS-1$
	
	@Override
	protected void activate() {
		super.activate();
		// The generator hands out numbers for the internalId property of asset configurations.
		g_idGenerator = new IdGenerator(this, AssetConfigurationQueryModel.ROOT, "internalId"); //$NON-NLS-1$
	}
	
	@Override
	protected void deactivate() {
		// The null check covers deactivation without a prior activation.
		if (g_idGenerator != null) {
			g_idGenerator.destroy();
		}
		super.deactivate();
	}
	
	/**
	 * Wildcard placed on both sides of a search name to build a contains-style LIKE pattern.
	 */
	private static final String PERCENT = "%"; //$NON-NLS-1$
	private final static AssetConfigurationQueryModel MODEL = AssetConfigurationQueryModel.ROOT;
	private final static Op CREATE_OP = new Op("create", false); //$NON-NLS-1$
	private final static Op EDIT_OP = new Op("edit", true); //$NON-NLS-1$
	/**
	 * Archives rather than removes: execute clears the item's full-text index entry, then sets the
	 * deleted flag on the working copy and saves it in the current transaction.
	 */
	private final static Operation<Object, DeleteOpData> DELETE_OP = new Operation<Object, DeleteOpData>("com.ibm.rqm.testenvironment.save", 
			new String[] {"archive"}, "deleteConfiguration") {
		
		@Override
		protected Object execute(DeleteOpData opData) throws TeamRepositoryException {
			AssetConfiguration deletedItem = opData.m_workingCopy;
			IRepositoryItemService rSvc = opData.m_repoSvc;
			
			// The information artifact wraps the working copy so the full-text service can locate
			// its index entry.
			TestEnvironmentInformationArtifact infoArtifact = new TestEnvironmentInformationArtifact(deletedItem, rSvc);
			
			//Delete index before the config:
			infoArtifact.deleteIndex(opData.m_ftSvc);
			
			// Only the deleted flag changes; most queries in this class filter on
			// deleted()._isFalse(), so the item drops out of them.
			deletedItem.setDeleted(true);
			
			rSvc.saveItemInTxn(deletedItem);
			return null;
		}
			
	};
	
	/**
	 * Finds every configuration in the project area whose parsed configuration equals the one in
	 * param. It first narrows the set by the stored configHashCode, which storeConfigurationValues
	 * sets from CrudConfiguration.hashCode, then compares the parsed objects.
	 */
	public AssetConfigurationDTO[] getMatchingConfiguration(SavedConfigurationParameters param) throws TeamRepositoryException {
		IQueryService qSrv = getService(IQueryService.class);
		IRepositoryItemService repoSrv = getService(IRepositoryItemService.class);
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(MODEL);
		
		// The query takes two arguments in this order: the long hash and the project-area handle.
		// The queryParams array below must keep the same order.
		IPredicate pred = MODEL.configHashCode()._eq(itemQuery.newLongArg())
				._and(MODEL.projectArea()._eq(itemQuery.newItemHandleArg()));
		
		itemQuery.filter(pred);
		itemQuery.distinct();
		
		IProjectAreaHandle projectArea = RestUtils.getProjectAreaHandle(param.projectAreaItemId);		
		
		ICatalogUpdateService catSvc = getService(ICatalogUpdateService.class);
		// The request JSON is parsed with the same ConfigUtils call that is used on each fetched
		// DTO, so equals compares objects built the same way.
		CrudConfiguration config = (CrudConfiguration) ConfigUtils.configFromJSONString(catSvc, qSrv, repoSrv, projectArea, param.configuration);
				
		//Execute this as an unrestricted query here so that archived test environments are included
		Object[] queryParams = new Object[] {config.hashCode(), projectArea};
		AssetConfigurationDTO[] fetched = queryConfigWithParams(qSrv, repoSrv, 
				getService(ICatalogUpdateService.class), getService(IMappingContentService.class), 
				getService(IQualityManagerConfigurationExecutionService.class), itemQuery, queryParams, null);
		
		// Hash codes may collide, so compare the full configurations
		List<AssetConfigurationDTO> retList = new ArrayList<AssetConfigurationDTO>(fetched.length);
		for (int i = 0; i < fetched.length; ++i) {
			// Each fetched DTO's configuration string was rebuilt by
			// buildSerializedJsonFromRepoRecords, so it is parsed back here before the comparison.
			CrudConfiguration cur = (CrudConfiguration) ConfigUtils.configFromJSONString(catSvc, qSrv, repoSrv, projectArea, fetched[i].getConfiguration());
			if (config.equals(cur)) {
				retList.add(fetched[i]);
			}
		}
		return retList.toArray(new AssetConfigurationDTO[retList.size()]);
	}

	/**
	 * Collects handles of every non-archived configuration in the project area. It reads 512
	 * handles per page until hasNext is false and does not fetch the items themselves. An empty
	 * project area gives an empty list.
	 */
	public List<IItemHandle> getAllAssetConfigurations(IProjectAreaHandle projectArea, IQueryService qSrv) throws TeamRepositoryException {
		
		AssetConfigurationQueryModel model = AssetConfigurationQueryModel.ROOT;
		List<IItemHandle> envList = new ArrayList<IItemHandle>();
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(model);
		IPredicate pred = model.projectArea()._eq(itemQuery.newItemHandleArg());		
		pred = pred._and(model.deleted()._isFalse());
		itemQuery.filter(pred);
		itemQuery.distinct();
		
		Object[] queryParams = new Object[] {projectArea};
		IItemQueryPage page = qSrv.queryItems(itemQuery, queryParams == null ? IQueryService.EMPTY_PARAMETERS : queryParams, 512);

		while (true) {
			IItemHandle[] handles = page.handlesAsArray();
			for (IItemHandle envH : handles) {
				envList.add(envH);
			}
			
			if (!page.hasNext()) {
				break;
			}
			// fetchPage continues the same query from its token at the next start position.
			page = (IItemQueryPage) qSrv.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
		}
		
		return envList;
	}

	/**
	 * Uses the same paging as getAllAssetConfigurations, but matches non-archived configurations
	 * whose channels list contains channelH, with no project-area condition.
	 */
	public List<IItemHandle> getAssetConfigurations(ChannelHandle channelH) throws TeamRepositoryException {
		
		IQueryService qSrv = getService(IQueryService.class);
		
		AssetConfigurationQueryModel model = AssetConfigurationQueryModel.ROOT;
		List<IItemHandle> envList = new ArrayList<IItemHandle>();
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(model);
		IPredicate pred = model.channels()._contains(itemQuery.newItemHandleArg());	
		pred = pred._and(model.deleted()._isFalse());
		itemQuery.filter(pred);
		itemQuery.distinct();
		
		Object[] queryParams = new Object[] {channelH};
		IItemQueryPage page = qSrv.queryItems(itemQuery, queryParams == null ? IQueryService.EMPTY_PARAMETERS : queryParams, 512);

		while (true) {
			IItemHandle[] handles = page.handlesAsArray();
			for (IItemHandle envH : handles) {
				envList.add(envH);
			}
			
			if (!page.hasNext()) {
				break;
			}
			page = (IItemQueryPage) qSrv.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
		}
		
		return envList;
	}
	
	/**
	 * Returns the stored channel handle list of the configuration, or null when the handle is
	 * null.
	 */
	public List<IItemHandle> getChannels(AssetConfigurationHandle configH) throws TeamRepositoryException {
		if (configH == null) {
			return null;
		}
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		AssetConfiguration config = (AssetConfiguration) rSvc.fetchItem(configH, null);
		return config.getChannels();
	}
	
	@Override
	public AssetConfigurationDTO getRetrieveConfiguration(UuidParameter param) throws TeamRepositoryException {
		return fetchConfigWithParams((AssetConfigurationHandle) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(param.uuid, null), 
				null, null);
	}
	
	/**
	 * Unlike the internal-id lookup, this can also find configurations waiting to be saved in the
	 * current write transaction; see getById.
	 */
	public AssetConfigurationHandle getByExternalId(IProjectAreaHandle projectArea, String externalId, boolean getIfDeleted) throws TeamRepositoryException {
		return getById(projectArea, true, externalId, getIfDeleted);
	}
	
	/**
	 * Returns every configuration in the project area, on all streams, that has the given external
	 * id and a different item id. The values are listed in the order the query's arguments are
	 * created: project area, external id, excluded UUID.
	 */
	public IItemHandle[] findDuplicateConfigWithExternalIdInAllConfigurations(IProjectAreaHandle projectArea, UUID excludeItemId, String externalId) throws TeamRepositoryException {
		IQueryService queryService = (IQueryService)getService(IQueryService.class);
		
		Object[] parmValues = {projectArea, externalId, excludeItemId};
		
		IItemQuery configQuery = createDuplicateAssetByExternalIdQuery_allConfigurations();
		
		IItemQueryPage page = queryService.queryItems(configQuery, parmValues, 512);
		
		List<IItemHandle> results =  CommonUtils.getAllItemHandlesForPages(page, queryService);
		return results.toArray(new IItemHandle[results.size()]);
	}
	
	/**
	 * The id is parsed with Integer.parseInt inside getById, so a non-numeric string throws
	 * NumberFormatException. There is no in-transaction fallback for this lookup.
	 */
	public AssetConfigurationHandle getByInternalId(IProjectAreaHandle projectArea, String internalId, boolean getIfDeleted) throws TeamRepositoryException {
		return getById(projectArea, false, internalId, getIfDeleted);
	}
	
	
	/**
	 * QueryUtils resolves param.id either as a UUID or as an integer matched against internalId.
	 * The full DTO is returned only when the item belongs to the given project area; otherwise
	 * fetchConfigWithParams throws IllegalArgumentException.
	 */
	public AssetConfigurationDTO getRetrieveConfigurationWithDetails(IdParameters param) throws TeamRepositoryException {
		AssetConfigurationQueryModel m = AssetConfigurationQueryModel.ROOT;
		IItemQuery q = IItemQuery.FACTORY.newInstance(m);
		IPredicate p = m.internalId()._eq(q.newIntegerArg());
		AssetConfigurationHandle h = (AssetConfigurationHandle) QueryUtils.getHandleFromUuidOrIntegerId(param.id, ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE, q, p, null, getService(IQueryService.class));
		return fetchConfigWithParams(h, null, RestUtils.getProjectAreaHandle(param.projectAreaItemId));
	}
	
	public SearchResultDTO getSearchTestEnvironment(SearchQueryParamsCommon params) throws TeamRepositoryException {
		IProjectAreaHandle projectArea = RestUtils.getProjectAreaHandle(params.projectAreaItemId);
		// Query-side filters from params (archive state, name, modified date) are applied while
		// loading LIMITED DTOs. SearchResultFilter then shapes them into the search result.
		AssetConfigurationDTO[] allConfigs = getAllSmallAndFast(projectArea, GET_CONFIG_FIELDS.LIMITED, params);
		return SearchResultFilter.filter(allConfigs, params);
	}
	
	/**
	 * Returns full DTOs for the given UUIDs, fetching at most MAX_ITEMS items per call. Null
	 * entries returned by fetchItems are skipped, so the result can be shorter than the input.
	 */
	public AssetConfigurationDTO[] postConfigurationsWithDetails(MultiUUIDParam param) throws TeamRepositoryException {
		IRepositoryItemService repoSrv = getService(IRepositoryItemService.class);
		ICatalogUpdateService catSvc = getService(ICatalogUpdateService.class);
		IQueryService qSvc = getService(IQueryService.class);
		IMappingContentService mpCnSvc = getService(IMappingContentService.class);
		IQualityManagerConfigurationExecutionService qmceSvc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
		ArrayList<AssetConfigurationDTO> dtos = new ArrayList<AssetConfigurationDTO>(param.uuid.length);
		
		UUID[] configId = param.uuid;
		int listSize = configId.length;
		int toIndex, length, i;
		
		for (int cursor = 0; cursor < listSize; cursor = toIndex)
		{
			// Example: 5000 ids give the slices [0,2048), [2048,4096) and [4096,5000), with
			// lengths 2048, 2048 and 904.
			toIndex = Math.min(cursor + MAX_ITEMS, listSize);
			length = toIndex - cursor;
			
			AssetConfigurationHandle[] h = new AssetConfigurationHandle[length];
			
			for (i = 0; i < length; ++i)
			{
				// The offset cursor maps slice position i back to the input index i + cursor.
				h[i] = (AssetConfigurationHandle) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(configId[i + cursor], null);
			}
			
			IItem[] configItems = repoSrv.fetchItems(h, IRepositoryItemService.COMPLETE);
			for (IItem configItem : configItems) {
				if (configItem != null) {
					dtos.add(buildAssetConfigurationDTO((AssetConfiguration) configItem, repoSrv, catSvc, qSvc, mpCnSvc, qmceSvc));
				}
			}
		}
		return dtos.toArray(new AssetConfigurationDTO[dtos.size()]);
	}
	
	/**
	 * Resolves the final name first and writes it back into param so that the Op saves it. It then
	 * runs CREATE_OP while param.componentUUID is the active subcomponent, and records a TRS
	 * created event for the new item id.
	 */
	public AssetConfigurationDTO postCreateConfiguration(final SavedConfigurationParameters param)
			throws TeamRepositoryException, PropertyConstraintException {
		IProjectAreaHandle projectArea = RestUtils.getProjectAreaHandle(param.projectAreaItemId);
		String newConfigurationName = validateNameUniqueness(projectArea, param);
		param.name = newConfigurationName;
		IQualityManagerConfigurationExecutionService configExeService = getService(IQualityManagerConfigurationExecutionService.class);
		AssetConfigurationDTO ac = configExeService.runWithActiveSubcomponentUUID(new Callable<AssetConfigurationDTO>() {
					@Override
					public AssetConfigurationDTO call() throws Exception {
						return runOp(CREATE_OP, param);
					}
				} , param.componentUUID);
		
		// The DTO id is the saved item's id, set by buildAssetConfigurationDTO.
		AssetConfigurationHandle configHandle = (AssetConfigurationHandle) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(ac.getId(), null);

		ITrsEventService trsService = getService(ITrsEventService.class);
		trsService.createItemCreatedEvent(configHandle, projectArea);
		return ac;
	}

	/**
	 * Validate the uniqueness of the name. If the user requests a generated unique name, override the name.
	 * If the name is not unique and the uniqueness constraint is active, throw an exception.
	 * 
	 * @param projectArea
	 * @param param
	 * @return the name to use for the configuration
	 * @throws TeamRepositoryException
	 */
	private String validateNameUniqueness(IProjectAreaHandle projectArea, SavedConfigurationParameters param)
			throws TeamRepositoryException {
		// An exception is thrown only when all three conditions hold: the constraint is active, a
		// non-archived configuration in the project area has exactly this name, and
		// buildUniqueName is false. With buildUniqueName true, the name is always replaced by a
		// generated one.
		String newConfigurationName = param.name;
		boolean buildUniqueName = param.buildUniqueName;
		
		IArtifactNameUniquenessConfigService nameUService = getService(IArtifactNameUniquenessConfigService.class);
		
		// If constraint is active and there is another configuration with this name AND the name does not have to be forced unique... throw an exception
		if (NameUniquenessUtils.activeUniquessNameContraint(nameUService, projectArea, TEST_ENVIRONMENT_UNIQUENESS_CONSTANT) && doesAnotherConfigurationExistWithThisName(projectArea, param.name) && ! buildUniqueName) {
			// getUniquessNameContraintErrorMessage logs the error and throws its own
			// TeamRepositoryException carrying the localized message, so that exception is the one
			// the caller receives.
			throw new TeamRepositoryException(getUniquessNameContraintErrorMessage(newConfigurationName));
		}
		
		// If the forced unique name was set... name has to be generated
		if(buildUniqueName){
			newConfigurationName = NameUniquenessUtils.generateUniqueName(AssetConfigurationQueryModel.ROOT, 
					AssetConfigurationQueryModel.ROOT.projectArea(), AssetConfigurationQueryModel.ROOT.name(), 
					getService(IServerQueryService.class), getService(IRepositoryItemService.class), projectArea, 
					newConfigurationName, ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE);
		}
		
		return newConfigurationName;
	}
	
	 /**
	 * Validate if another configuration is existing with this name.
	 * 
	 * @param projectArea
	 * @param newName
	 * @return true if a configuration with this name exists
	 * @throws TeamRepositoryException
	 */
	private boolean doesAnotherConfigurationExistWithThisName(IProjectAreaHandle projectArea, String newName) throws TeamRepositoryException{
		// Full items are loaded only to be counted. The query uses exact name equality and leaves
		// out archived items, so a name held only by an archived configuration does not count.
		IItem[] items = findAllConfigurationsWithName(projectArea, newName);
		if(items.length > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a JSON serialized version of a stored resource description
	 * @param configHandle The configuration to serialize
	 * @return JSON serialized configuration
	 * @throws TeamRepositoryException
	 */
	@Override
	public String getJsonSerializedConfig(AssetConfigurationHandle configHandle) throws TeamRepositoryException {
		// The complete item is fetched so its search-term list is loaded. The output id list is
		// null because only the JSON is needed.
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		AssetConfiguration config = (AssetConfiguration) rSvc.fetchItem(configHandle, IRepositoryItemService.COMPLETE);
		return buildSerializedJsonFromRepoRecords(config.getProjectArea(), config.getSearchTerms(), null, 
				rSvc, getService(ICatalogUpdateService.class), getService(IQueryService.class));
	}
	
	/**
	 * Replaces the configuration's search terms with ones built from jsonSerializedConfig, passed
	 * with isUpdate false and no resource description ids. The working copy is then saved in the
	 * current transaction.
	 */
	public void migrateJsonSerializedConfigToList(AssetConfigurationHandle item, String jsonSerializedConfig) throws TeamRepositoryException {
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		AssetConfiguration config = (AssetConfiguration) rSvc.fetchItem(item, IRepositoryItemService.COMPLETE).getWorkingCopy();
		createRepoItems(config.getProjectArea(), jsonSerializedConfig, false, null, config, rSvc, 
				getService(ICatalogUpdateService.class), null, getService(IQueryService.class),
				getService(ISearchTermService.class));
		rSvc.saveItemInTxn(config);
	}
	
	/**
	 * OpData loads or creates the item before execution. The item's project area selects where the
	 * process service runs the operation.
	 */
	private AssetConfigurationDTO runOp(Op operation, SavedConfigurationParameters param) throws TeamRepositoryException, PropertyConstraintException {
		OpData opData = new OpData(this, param);
		return getService(IProcessService.class).execute(opData.m_config.getProjectArea(), operation, opData); 
	}
	
	public AssetConfigurationDTO postUpdateConfiguration(SavedConfigurationParameters param) throws TeamRepositoryException, PropertyConstraintException {
		// The edited item is fetched again after EDIT_OP so its project area is available for the
		// TRS modified event.
		AssetConfigurationDTO ac = runOp(EDIT_OP, param);
		AssetConfigurationHandle configHandle = (AssetConfigurationHandle) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(ac.getId(), null);
		AssetConfiguration config = (AssetConfiguration) getService(IRepositoryItemService.class).fetchItem(configHandle, IRepositoryItemService.COMPLETE);
		getService(ITrsEventService.class).createItemModifiedEvent(configHandle, config.getProjectArea());
		return ac;
	}
	
	/**
	 * Archives each listed configuration inside one transaction and returns the archived UUID
	 * strings as a JSON array. An exception for any id propagates out of the runnable, so later
	 * ids are not processed.
	 */
	public String postDeleteConfigurations(final MultiUUIDParam param) throws TeamRepositoryException {
		final JSONArray deletedConfigs = new JSONArray();
		runInTransaction(false, new ITransactionRunnable<Object>() {

			@Override
			public Object run() throws TeamRepositoryException {
				for (UUID id : param.uuid) {
					AssetConfigurationHandle configHandle = (AssetConfigurationHandle) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(id, null);
					deleteConfiguration(configHandle);
					deletedConfigs.add(id.getUuidValue());
				}
				return null;
			}});
		return deletedConfigs.toString();
	}
	
	/**
	 * DeleteOpData fetches the working copy, which gives the project area. DELETE_OP runs there,
	 * and a TRS archived event follows.
	 */
	public void deleteConfiguration(AssetConfigurationHandle configHandle) throws TeamRepositoryException {
		DeleteOpData opData = new DeleteOpData(configHandle);
		IProjectAreaHandle projectArea = opData.m_workingCopy.getProjectArea();
		getService(IProcessService.class).execute(projectArea, DELETE_OP, opData);
		ITrsEventService trsService = getService(ITrsEventService.class);
		trsService.createItemArchivedEvent(configHandle, projectArea);
	}
	
	/**
	 * Returns LIMITED DTOs for the non-archived configurations of the project area.
	 */
	public AssetConfigurationDTO[] getAll(ProjectAreaWrapper projectArea) throws TeamRepositoryException {
		IProjectAreaHandle pa = RestUtils.getProjectAreaHandle(projectArea.projectAreaItemId);
		return getAllSmallAndFast(pa, GET_CONFIG_FIELDS.LIMITED, null);
	}
	
	/**
	 * Returns DTOs with only name and id for the non-archived configurations of the project area.
	 */
	public AssetConfigurationDTO[] getAllMinimal(ProjectAreaWrapper projectArea) throws TeamRepositoryException {
		IProjectAreaHandle pa = RestUtils.getProjectAreaHandle(projectArea.projectAreaItemId);
		return getAllSmallAndFast(pa, GET_CONFIG_FIELDS.MINIMAL, null);
	}
	
	/**
	 * Returns full DTOs through the query path, limited to the wrapper's channelId when that is
	 * set.
	 */
	public AssetConfigurationDTO[] getAllWithDetails(ProjectAreaWrapper projectArea) throws TeamRepositoryException {
		return getAll(projectArea, null);
	}

	public RestoreHandler<AssetConfiguration> getRestoreHandler() {
		// The raw cast adapts the handler instance to the generic return type.
		return (RestoreHandler) new AssetConfigurationRestoreHandler(this);
	}

	public PurgeHandler<AssetConfiguration> getPurgeHandler() {
		return (PurgeHandler) new AssetConfigurationPurgeHandler(this);
	}
	
	/**
	 * Hands the visitor one information artifact for each non-archived configuration, with no
	 * project-area condition.
	 */
	public void forEachIndexableArtifact(final IVisitor visitor) throws TeamRepositoryException {
		final IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		IItemQuery q = IItemQuery.FACTORY.newInstance(MODEL);
		q.filter(MODEL.deleted()._isFalse());
		q.distinct();

		QueryUtils.forEachMatchingItem(q, IQueryService.EMPTY_PARAMETERS, getService(IQueryService.class), rSvc,
				new AbstractItemCallback<AssetConfiguration>() {
			@Override
			public boolean register(AssetConfiguration item) throws TeamRepositoryException {
				visitor.visit(new TestEnvironmentInformationArtifact(item, rSvc));
				return true;
			}
		});
	}
	
	/**
	 * Builds light DTOs straight from the items, without rebuilding the configuration JSON. With
	 * null params the underlying query returns only non-archived items.
	 */
	private final AssetConfigurationDTO[] getAllSmallAndFast(IProjectAreaHandle projectArea, GET_CONFIG_FIELDS fields, SearchQueryParamsCommon params) throws TeamRepositoryException {
		IRepositoryItemService repoSrv = getService(IRepositoryItemService.class);
		IItem[] assets = findAllConfigurationItems(projectArea, null, params);
		AssetConfigurationDTO[] dtos = new AssetConfigurationDTO[assets.length];

		for (int x = 0; x < assets.length; x++) {
			AssetConfiguration config = (AssetConfiguration) assets[x];
			AssetConfigurationDTO dto = RestFactory.eINSTANCE.createAssetConfigurationDTO();
			dto.setName(config.getName());
			dto.setId(config.getItemId());
			
			if (GET_CONFIG_FIELDS.LIMITED == fields) {
				boolean isDeleted = config.isDeleted();
				boolean isPurged = config.isPurged();
				// Archive and purge metadata is filled in only for archived or purged items. The
				// modification time is written as an epoch-millisecond string, and the modifier is
				// resolved by fetching the contributor item.
				if (isDeleted || isPurged) {
					dto.setIsDeleted(isDeleted);
					dto.setPurged(isPurged);
					Date modified = config.modified();
					if (modified != null)
						dto.setModified(Long.toString(modified.getTime()));
					IContributorHandle modifiedBy = config.getModifiedBy();
					if (modifiedBy != null)
						dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(
								(IContributor) (repoSrv.fetchItem(modifiedBy, IRepositoryItemService.COMPLETE))));
				} 
				// Purged items keep only name, id and the state flags, with no FGC info, summary
				// or channels.
				if (! isPurged) {
					dto.setFgc(getService(IQualityManagerConfigurationExecutionService.class).getFGCInfoDTO(config));
					dto.setSummary(config.getSummary());

					List<ChannelHandle> channelHandles = config.getChannels();
					for (ChannelHandle channelH : channelHandles)
					{
						Channel channel = (Channel) repoSrv.fetchItem(channelH, null);
						// Archived channels are left out, so setIsDeleted below always receives
						// false.
						if (!channel.isDeleted())
						{
							ChannelDTO channelDto = RestFactory.eINSTANCE.createChannelDTO();
							channelDto.setId(channel.getItemId());
							channelDto.setIsDeleted(channel.isDeleted());
							channelDto.setName(channel.getName());
							channelDto.setStateId(channel.getStateId());
							List<ChannelDTO> dtoList = dto.getChannels();
							dtoList.add(channelDto);
						}
					}
				}
			}

			dtos[x] = dto;
		}
		return dtos;
	}
	
	/**
	 * Returns handles of configurations in the project area modified at or after from, optionally
	 * including archived ones, and leaving out items in notInConfig. from must not be null because
	 * its time is read directly.
	 */
	public IItemHandle[] findAllConfigurationsByModifiedSince(IProjectAreaHandle projectAreaHandle,
			IConfiguration notInConfig, Date from, boolean includeArchived) throws TeamRepositoryException {
		SearchQueryParamsCommon params = new SearchQueryParamsCommon();
		params.modified = from.getTime();
		params.includeArchived = includeArchived;
		return findAllConfigurations(projectAreaHandle, notInConfig, params);
	}
	
	/**
	 * Returns full items for the non-archived configurations in the project area whose name equals
	 * name, read across all result pages.
	 */
	private IItem[] findAllConfigurationsWithName(IProjectAreaHandle projectArea, String name) throws TeamRepositoryException{
		IItemQueryPage page = findAllConfigurationsPagesWithName(projectArea, name);
		IQueryService qSrv = getService(IQueryService.class);
		IRepositoryItemService rSrv = getService(IRepositoryItemService.class);
		List<IItem> items = CommonUtils.getAllItemsForPages(page, rSrv, qSrv);
		return items.toArray(new IItem[items.size()]);
	}
	
	private IItemQueryPage findAllConfigurationsPagesWithName(IProjectAreaHandle projectArea, String newName) throws TeamRepositoryException{
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(MODEL);		
		// The parameter list must follow the order in which arguments are created: project area
		// first, then name.
		IPredicate predicate = MODEL.projectArea()._eq(itemQuery.newItemHandleArg());
		predicate = predicate._and(MODEL.deleted()._isFalse());
		List<Object> parameters = new ArrayList<Object>();
		parameters.add(projectArea);
		
		predicate = predicate._and(MODEL.name()._eq(itemQuery.newStringArg()));
		parameters.add(newName);
		
		itemQuery.filter(predicate);
		itemQuery.distinct();

		IQueryService qSrv = getService(IQueryService.class);
		return qSrv.queryItems(itemQuery, parameters.toArray(new Object[parameters.size()]), 512);
	}
	
	/**
	 * Builds the query shared by the search and list methods. When params is null, only
	 * non-archived items match and notInConfig is ignored. Otherwise one archive filter is chosen
	 * in priority order: isPurged, then isArchived, then non-archived unless includeArchived is
	 * set.
	 */
	private IItemQueryPage findAllConfigurationsPages(IProjectAreaHandle projectArea, IConfiguration notInConfig, 
			SearchQueryParamsCommon params) throws TeamRepositoryException {
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(MODEL);		
		IPredicate predicate = MODEL.projectArea()._eq(itemQuery.newItemHandleArg());
		List<Object> parameters = new ArrayList<Object>();
		parameters.add(projectArea);
		if (params != null) {
			if (params.isPurged)
				predicate = predicate._and(MODEL.purged()._isTrue());
			else if (params.isArchived)
				predicate = predicate._and(MODEL.deleted()._isTrue())._and(MODEL.purged()._isFalse());
			else if (! params.includeArchived)
				predicate = predicate._and(MODEL.deleted()._isFalse());
			// Example: the name "web" becomes the pattern "%web%", matched case-insensitively
			// anywhere in the name. A blank or whitespace-only name adds no filter.
			if (params.name != null && ! params.name.trim().isEmpty()) {
				predicate = predicate._and(MODEL.name()._ignoreCaseLike(itemQuery.newStringArg()));
				parameters.add(new StringBuilder(PERCENT).append(params.name).append(PERCENT).toString());
			}
			// -1 means no date filter; any other value becomes an inclusive Timestamp lower bound
			// in epoch milliseconds.
			if (params.modified != -1L) {
				predicate = predicate._and(MODEL.modified()._gtOrEq(itemQuery.newDateTimeArg()));
				parameters.add(new Timestamp(params.modified));
			}
			
			if (notInConfig != null) {
				// Leaves out items that belong to the given configuration.
				predicate = predicate._and(MODEL._inConfiguration(itemQuery.newItemHandleArg())._not());
				parameters.add(notInConfig);
			}
		} else {
			predicate = predicate._and(MODEL.deleted()._isFalse());
		}
		
		itemQuery.filter(predicate);
		itemQuery.distinct();

		IQueryService qSrv = getService(IQueryService.class);
		return qSrv.queryItems(itemQuery, parameters.toArray(new Object[parameters.size()]), 512);
	}
	
	/**
	 * Returns handles only, collected across all result pages.
	 */
	private IItemHandle[] findAllConfigurations(IProjectAreaHandle projectArea, IConfiguration notInConfig, 
			SearchQueryParamsCommon params) throws TeamRepositoryException {
		final IItemQueryPage page = findAllConfigurationsPages(projectArea, notInConfig, params);
		IQueryService qSrv = getService(IQueryService.class);
		List<IItemHandle> handles = CommonUtils.getAllItemHandlesForPages(page, qSrv);
		return handles.toArray(new IItemHandle[handles.size()]);
	}
	
	/**
	 * Returns full items, collected across all result pages.
	 */
	private IItem[] findAllConfigurationItems(IProjectAreaHandle projectArea, IConfiguration notInConfig, 
			SearchQueryParamsCommon params) throws TeamRepositoryException {
		final IItemQueryPage page = findAllConfigurationsPages(projectArea, notInConfig, params);
		IQueryService qSrv = getService(IQueryService.class);
		IRepositoryItemService rSrv = getService(IRepositoryItemService.class);
		List<IItem> items = CommonUtils.getAllItemsForPages(page, rSrv, qSrv);
		return items.toArray(new IItem[items.size()]);
	}	

	/**
	 * Returns full DTOs for the non-archived configurations of the project area, optionally
	 * limited to those linked to the wrapper's channelId. The project area is added to params
	 * first, before the in-list helper adds its own parameters, to match argument order.
	 */
	private final AssetConfigurationDTO[] getAll(ProjectAreaWrapper param, String[] fetchFields) throws TeamRepositoryException {
		IQueryService qSrv = getService(IQueryService.class);
		IRepositoryItemService repoSrv = getService(IRepositoryItemService.class);
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(MODEL);		
		IPredicate predicate = MODEL.deleted()._isFalse()._and(MODEL.projectArea()._eq(itemQuery.newItemHandleArg()));
		
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(RestUtils.getProjectAreaHandle(param.projectAreaItemId));
		
		if (param.channelId != null) {
			UUID [] channels = new UUID[1];
			channels[0] = UUID.valueOf(param.channelId);
			IPredicate tmpPredicate = CommonUtils.getBoundInListUUIDPredicate(MODEL.channels().itemId(), channels, params, itemQuery);
			predicate = predicate._and(tmpPredicate);
		}
		
		itemQuery.distinct();
		itemQuery.filter(predicate);
		
		return queryConfigWithParams(qSrv, repoSrv, 
				getService(ICatalogUpdateService.class), getService(IMappingContentService.class), 
				getService(IQualityManagerConfigurationExecutionService.class), itemQuery, params.toArray(), fetchFields);
	}
	
	/**
	 * Reads every page of 512 handles, fetches that page's items with fetchFields, and turns each
	 * item into a full DTO. Every DTO rebuilds its configuration JSON and fetches its channels, so
	 * the cost grows with both the number of items and the number of terms.
	 */
	private AssetConfigurationDTO[] queryConfigWithParams(IQueryService qSrv, IRepositoryItemService repoSrv, 
			ICatalogUpdateService catSrv, IMappingContentService mpCnSvc, 
			IQualityManagerConfigurationExecutionService qmceSvc, 
			IItemQuery itemQuery, Object[] queryParams, String[] fetchFields) throws TeamRepositoryException {
		ArrayList<AssetConfigurationDTO> dtos = new ArrayList<AssetConfigurationDTO>();
		
		IItemQueryPage page = qSrv.queryItems(itemQuery, queryParams == null ? IQueryService.EMPTY_PARAMETERS : queryParams, 512);
		
		while (true) {
			IItemHandle[] currConfigHandle = page.handlesAsArray();
			IItem[] configItems = repoSrv.fetchItems(currConfigHandle, fetchFields);
			for (IItem configItem : configItems) {
				dtos.add(buildAssetConfigurationDTO((AssetConfiguration) configItem, repoSrv, catSrv, qSrv, mpCnSvc, qmceSvc));
			}
			
			if (!page.hasNext()) {
				break;
			}
			page = (IItemQueryPage) qSrv.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
		}
		
		return dtos.toArray(new AssetConfigurationDTO[dtos.size()]);
	}
	
	/**
	 * Returns the full DTO when the item is fetched and, if optProjectArea is given, belongs to
	 * it. A missing item and an item from another project area both raise the same
	 * IllegalArgumentException.
	 */
	private AssetConfigurationDTO fetchConfigWithParams(AssetConfigurationHandle handle, String[] params, IProjectAreaHandle optProjectArea) throws TeamRepositoryException {
		IRepositoryItemService repoSrv = getService(IRepositoryItemService.class);
		AssetConfiguration config = (AssetConfiguration) repoSrv.fetchItem(handle, params);
		if (config != null && (optProjectArea == null || optProjectArea.sameItemId(config.getProjectArea()))) {
			return buildAssetConfigurationDTO(config, repoSrv, getService(ICatalogUpdateService.class), 
					getService(IQueryService.class), getService(IMappingContentService.class),
					getService(IQualityManagerConfigurationExecutionService.class));
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Writes request values into the working copy in this order: search terms and hash when
	 * configuration JSON is sent, then description, name, summary and channels. It then assigns
	 * ids and saves under the generator lock, and finally syncs with the channel when requested.
	 */
	private AssetConfiguration storeConfigurationValues(boolean isUpdate, AssetConfiguration config, 
			SavedConfigurationParameters param, IProjectAreaHandle projectArea, ICatalogUpdateService catSrv,
			IRepositoryItemService repoSrv, IMappingContentService mpCnSvc) throws TeamRepositoryException, PropertyConstraintException {
		// All later setters need a writable copy.
		if (!config.isWorkingCopy()) {
			config = (AssetConfiguration) config.getWorkingCopy();
		}

		if (param.configuration != null) {
			CrudConfiguration configTree = createRepoItems(projectArea, param.configuration, isUpdate, param.resourceDescriptionIds, 
					config, repoSrv, catSrv, getService(IResourceCollectionService.class), 
					getService(IQueryService.class), getService(ISearchTermService.class));
			// The stored hash drives the first-stage lookup in getMatchingConfiguration.
			config.setConfigHashCode(configTree.hashCode());
		}
		config.setDescription(mpCnSvc.rewriteContent(param.description, "UTF-8", false)); //$NON-NLS-1$
		config.setName(param.name);
		config.setSummary(param.summary);
		// A null channelIds leaves the channels unchanged; an empty array clears them.
		if (param.channelIds != null)
		{
			config.getChannels().clear();
			for (UUID channelId : param.channelIds)
			{
				config.getChannels().add((ChannelHandle) ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(channelId, null));
			}
		}
		AssetConfiguration returnVal = null;
		// The generator lock is held across id assignment and the save.
		synchronized(g_idGenerator) {
			// Only items without an internal id get one, so already-numbered items keep theirs. An
			// update of an unnumbered item receives an internal id but no external id.
			if (config.getInternalId() == 0) {
				int internalId = g_idGenerator.getNextId(getService(IQueryService.class));
				config.setInternalId(internalId);
				if(!isUpdate){
					// A supplied external id is checked by ArtifactExternalIdConstraint, and the
					// value returned by assertExternalId is stored. Otherwise the id is generated,
					// so internal id 42 gives "TE42".
					if (RestUtils.isParameterSet(param.externalId)) {
						final UUID itemId = config.getItemId();
						ArtifactExternalIdConstraint configExternalIdConstraint = new ArtifactExternalIdConstraint(
								getService(IRepositoryItemService.class),getService(ITransactionService.class), 
								config.getItemType()) {
							
							@Override
							public String getExternalId(IItemHandle handle) throws TeamRepositoryException {
								AssetConfiguration duplicatedConfig = (AssetConfiguration)getService(IRepositoryItemService.class).
										fetchItem(handle, IRepositoryItemService.COMPLETE);;
							return duplicatedConfig.getExternalId();
							}
							
							@Override
							public IItemHandle[] findInRepository(boolean includeArchived) throws TeamRepositoryException {
								// The item's own id is excluded so it does not count as its own
								// duplicate.
								return findDuplicateConfigWithExternalIdInAllConfigurations(projectArea, itemId, param.externalId);	
							}
							
						};
						String externalId = configExternalIdConstraint.assertExternalId(param.externalId);
						config.setExternalId(externalId);						
					}else{
					config.setExternalId(generateExternalId(internalId));
					}
				}
			}
			try {
				// If StaleDataUtil.process returns without throwing, returnVal stays null and the
				// Op yields a null DTO.
				returnVal = saveAssetConfiguration(config);
			} catch (StaleDataException e) {
				StaleDataUtil.process(config.getItemType(), e, repoSrv);
			}
		}
		// Channel sync runs only when it is requested and no explicit channel list was sent.
		if (param.synchWithChannel && param.channelIds == null) {
			ISavedConfigurationRestService configSvc = this;
			IQueryService qSvc = getService(IQueryService.class);
			ServiceUtils.synchChannelConfiguration(repoSrv, configSvc, catSrv, qSvc, projectArea, returnVal.getItemId(), null, false);
		}
		return returnVal;
	}
	
	/**
	 * Saves through TransactionUtils, then indexes the saved state for full-text search in a
	 * separate runInTransaction call. The index is built from the saved item, not from the working
	 * copy.
	 */
	private AssetConfiguration saveAssetConfiguration(final AssetConfiguration assetConfiguration) throws TeamRepositoryException {
		IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);

		AssetConfiguration savedAssetConfiguration = (AssetConfiguration) TransactionUtils.saveItem(repositoryItemService, assetConfiguration);

		final ArrayList<IInformationArtifact> infoArtifacts = new ArrayList<IInformationArtifact>(1);
		infoArtifacts.add(new TestEnvironmentInformationArtifact(savedAssetConfiguration, repositoryItemService));

		runInTransaction(true, new ITransactionRunnable<Object>() {
			@Override
			public Object run() throws TeamRepositoryException {
				IFullTextService svc = getService(IFullTextService.class);
				svc.index(infoArtifacts, true);
				return null;
			}} );

		return savedAssetConfiguration;
		
	}
	
	private String generateExternalId(int internalId) {
		// Example: internal id 42 gives "TE42".
		return new StringBuilder(EXTERNAL_ID_PREFIX).append(Integer.toString(internalId)).toString();		
	}
	
	/**
	 * Queries by project area and by either the external id string or the parsed integer internal
	 * id, optionally only among non-archived items. The page size is 1 because only the first
	 * match is used.
	 */
	private AssetConfigurationHandle getById(IProjectAreaHandle projectArea, boolean externalId, String id, boolean getIfDeleted) throws TeamRepositoryException {
		final IQueryService queryService = (IQueryService)getService(IQueryService.class);
		final AssetConfigurationQueryModel model = AssetConfigurationQueryModel.ROOT;
		final IItemQuery configQuery = IItemQuery.FACTORY.newInstance(model);

		Object[] queryParams = null;
		// This is only a capacity hint; the list grows as parameters are added.
		final ArrayList<Object> paramList = new ArrayList<Object>(getIfDeleted ? 2 : 3);
		
		IPredicate predicate = model.projectArea()._eq(configQuery.newItemHandleArg());
		paramList.add(projectArea);
		final Object idObject;
		final IPredicate idPredicate;
		if (externalId) {
			idPredicate = MODEL.externalId()._eq(configQuery.newStringArg());
			idObject = id;
		} else {
			idPredicate = MODEL.internalId()._eq(configQuery.newIntegerArg());
			idObject = Integer.parseInt(id);
		}
		predicate = predicate._and(idPredicate);
		paramList.add(idObject);

		if (!getIfDeleted) {
			// The deleted filter uses a bound boolean argument set to FALSE, so the third
			// parameter exists only when getIfDeleted is false.
			predicate = predicate._and(MODEL.deleted()._eq(configQuery.newBooleanArg()));
			paramList.add(Boolean.FALSE);
		}
		configQuery.filter(predicate);
		configQuery.distinct();
		queryParams = paramList.toArray();

		final IItemQueryPage queryPage = queryService.queryItems(configQuery, queryParams, 1);

		// A result size of 0 means no stored match.
		AssetConfigurationHandle returnHandle = (queryPage.getResultSize() == 0) ? null : (AssetConfigurationHandle) queryPage.getItemHandles().get(0);
		if (returnHandle == null && externalId) {
			// We did not find it in the DB. We may have it in cache within the current transaction
			IRepositoryItemService repoService = getService(IRepositoryItemService.class);
			ITransactionService transactionService = getService(ITransactionService.class);
			IItemType itemType = IRegistry.INSTANCE.getItemType(LmPackage.eINSTANCE.getAssetConfiguration().getName(), "com.ibm.rational.test.lm"); //$NON-NLS-1$
			TransactionItemRepository configCacheRepo = TransactionItemRepository.make(repoService, transactionService, itemType);
			// Pending saves are scanned only inside a write transaction. The scan checks only the
			// external id and keeps the last match it finds.
			if (configCacheRepo.isInContextOfWriteTransaction()) {
				for (IItemHandle handle : configCacheRepo.findItemsPendingSave()) {
					AssetConfiguration c = (AssetConfiguration)repoService.fetchItem(handle, IRepositoryItemService.COMPLETE);
					if (id.equals(c.getExternalId())) {
						returnHandle = (AssetConfigurationHandle)c;
					}
				}
			}
		}
		return returnHandle;
	}
	
	/**
	 * Builds a query over all streams with three arguments, created in this order: project area
	 * handle, external id string and the UUID to exclude. Unlike the other queries here, it has no
	 * distinct call and no deleted filter.
	 */
	private IItemQuery createDuplicateAssetByExternalIdQuery_allConfigurations() {
		AssetConfigurationQueryModel model = AssetConfigurationQueryModel.ROOT;
		IItemQuery configQuery = IItemQuery.FACTORY.newInstance(model);

		IPredicate projectAreaPredicate = model.projectArea()._eq(configQuery.newItemHandleArg());
		IPredicate predicate = model.externalId()._eq(configQuery.newStringArg());
		predicate = predicate._and(model.itemId()._eq(configQuery.newUUIDArg())._not()); 

		configQuery.setQueryAgainstAllStreams(true);
		configQuery.filter(predicate._and(projectAreaPredicate));
		return configQuery;
	}
	
	/**
	 * Rebuilds configuration JSON from stored search terms, fetched in MAX_ITEMS slices. Each term
	 * contributes the first part of the CrudConfiguration parsed from it, so term order becomes
	 * part order. When optOutputList is given, it receives the term ids in that same order. An
	 * empty list produces the JSON of an empty CrudConfiguration.
	 */
	private static String buildSerializedJsonFromRepoRecords(IProjectAreaHandle projectArea, 
			List<ISearchTermHandle> inputList, List<UUID> optOutputList, 
			IRepositoryItemService rSvc, ICatalogUpdateService catSvc, IQueryService qSvc) 
					throws TeamRepositoryException {
		//Iterate over the search terms and assemble into a local CrudConfiguration object:
		CrudConfiguration overallConfig = new CrudConfiguration();
		int listSize = inputList.size();
		int toIndex, length, i;
		
		for (int cursor = 0; cursor < listSize; cursor = toIndex) {
			toIndex = Math.min(cursor + MAX_ITEMS, listSize);
			length = toIndex - cursor;
			// subList selects the slice [cursor, toIndex), so termHandles[i] matches items[i].
			ISearchTermHandle[] termHandles = inputList.subList(cursor, toIndex).toArray(new ISearchTermHandle[length]);
			IItem[] items = rSvc.fetchItems(termHandles, IRepositoryItemService.COMPLETE);
			for (i = 0; i < length; ++i) {
				if (optOutputList != null) {
					optOutputList.add(termHandles[i].getItemId());
				}
				ISearchTerm term = (ISearchTerm) items[i];
				CrudConfiguration innerConfig = ConfigUtils.configFromSearchTerm((SearchTerm)term, rSvc);
				overallConfig.addConfigurationPart(innerConfig.getConfigurationPart(0));
			}
		}
		return ConfigUtils.configToJSONString(catSvc, qSvc, rSvc, projectArea, overallConfig);
	}
		
	/**
	 * Parses the JSON and saves a brand-new search term for each part. It reports each replaced
	 * old term with its successor and each dropped old term with null, then replaces the item's
	 * term list. configItem must be writable because its list is changed in place. The parsed
	 * configuration is returned for hashing.
	 */
	private static CrudConfiguration createRepoItems(IProjectAreaHandle projectArea, 
			String jsonSerializedConfig, boolean isUpdate, UUID[] resourceDescriptionIds, 
			AssetConfiguration configItem, 
			IRepositoryItemService rSvc, ICatalogUpdateService catSvc, IResourceCollectionService rcSvc, 
			IQueryService qSvc, ISearchTermService stSvc) throws TeamRepositoryException {
		//First we parse the jsonSerializedConfig:
		CrudConfiguration config = (CrudConfiguration) ConfigUtils.configFromJSONString(catSvc, qSvc, rSvc, projectArea, jsonSerializedConfig);
		//Then we iterate over the config parts and create a list of resource description handles:
		int numParts = config.getConfigurationPartCount();
		HashSet<UUID> updatedIds = new HashSet<UUID>();
		ArrayList<ISearchTermHandle> newListOfTerms = new ArrayList<ISearchTermHandle>(); 
		List<ISearchTermHandle> configsSearchTerms = ((AssetConfiguration)configItem).getSearchTerms();
		if(isUpdate) {
			// Stays an update only if at least one existing term is referenced
			for(ISearchTermHandle term : configsSearchTerms) {
				isUpdate = rcSvc.isResourceDescriptionReferenced(term);
				if(isUpdate) {
					break;
				}
			}

		} 
		// While still an update, resourceDescriptionIds must be non-null and hold exactly one id
		// per part, in part order; 3 parts with 2 ids throws. With no existing terms, the loop
		// above does not run and isUpdate stays as passed.
		if (isUpdate && numParts != resourceDescriptionIds.length)
		{ //someone is publishing new service requirements against an existing resource description.  bad.
			throw new IllegalArgumentException();
		}
		UUID[] stId = new UUID[numParts];
		ConfigurationPartMetadata[] part = new ConfigurationPartMetadata[numParts];
		IItemHandle[] handle= new IItemHandle[numParts];
		for (int i = 0; i < numParts; ++i) {
			// Parts without an existing id use the NEW_LRD_ID marker, whose handle is still
			// included in the fetch below.
			stId[i] = isUpdate ? resourceDescriptionIds[i] : NEW_LRD_ID;
			part[i] = config.getConfigurationPart(i);
			handle[i] = ISearchTerm.ITEM_TYPE.createItemHandle(stId[i], null);
		}
		IItem[] items = new IItem[numParts];
		int toIndex, length;
		// Existing terms are fetched in MAX_ITEMS slices, and each slice is copied into items at
		// its own offset so items[i] lines up with part[i].
		for (int cursor = 0; cursor < numParts; cursor = toIndex) {
			toIndex = Math.min(cursor + MAX_ITEMS, numParts);
			length = toIndex - cursor;
			IItemHandle[] subHandle = new IItemHandle[length];
			System.arraycopy(handle, cursor, subHandle, 0, length);
			IItem[] subItems = rSvc.fetchItems(subHandle, IRepositoryItemService.COMPLETE);
			System.arraycopy(subItems, 0, items, cursor, length);
		}
		for (int i = 0; i < numParts; ++i) {
			// Each part always becomes a new term saved through the search-term service; old terms
			// are not edited.
			ISearchTerm term = (ISearchTerm) ISearchTerm.ITEM_TYPE.createItem();
			ConfigUtils.configPartToSearchTerm((SearchTerm) term, (ConfigurationPart) part[i], qSvc, rSvc, projectArea);
			ISearchTerm updatedTerm = stSvc.save(term);
			newListOfTerms.add((ISearchTermHandle)updatedTerm);

			// Only parts tied to a real old term report the old-to-new link and record the old id
			// in updatedIds.
			if (!NEW_LRD_ID.equals(stId[i])){
				SearchTerm oldSearchTerm = (SearchTerm)items[i].getWorkingCopy();
				updatedIds.add(oldSearchTerm.getItemId());
				rcSvc.notifyUpdatededResourceDescription(oldSearchTerm, updatedTerm);	
			}
		}
		
		// Every previous term not matched to a new one is reported with null as its replacement.
		for (ISearchTermHandle preExistingHandle : configsSearchTerms){
			if (!updatedIds.contains(preExistingHandle.getItemId())){
				rcSvc.notifyUpdatededResourceDescription(preExistingHandle, null);
			}
		}
		// Changing the list in place alters the configuration item, which the caller saves later.
		configsSearchTerms.clear();
		configsSearchTerms.addAll(newListOfTerms);

		return config;
	}
	
	/**
	 * Creates a DTO that represents the asset configuration item
	 * @param savedConfig the current working state of the configuration 
	 * @throws TeamRepositoryException
	 */
	private static AssetConfigurationDTO buildAssetConfigurationDTO(AssetConfiguration savedConfig, IRepositoryItemService rSvc, 
			ICatalogUpdateService catSvc, IQueryService qSvc, IMappingContentService mpCnSvc, 
			IQualityManagerConfigurationExecutionService qmceSvc) throws TeamRepositoryException {
		AssetConfigurationDTO ret = RestFactory.eINSTANCE.createAssetConfigurationDTO();
		// The DTO's resource description id list is passed in as the output list, so it receives
		// the term ids in the same order as the parts in the JSON.
		ret.setConfiguration(buildSerializedJsonFromRepoRecords(savedConfig.getProjectArea(), savedConfig.getSearchTerms(), 
				ret.getResourceDescriptionIds(), rSvc, catSvc, qSvc));
		ret.setDescription(mpCnSvc.rewriteContent(savedConfig.getDescription(), "UTF-8", true)); //$NON-NLS-1$
		ret.setId(savedConfig.getItemId());
		ret.setStateId(CommonUtils.resolveStateId(savedConfig, rSvc));
		ret.setName(savedConfig.getName());
		ret.setSummary(savedConfig.getSummary());
		ret.setIsDeleted(savedConfig.isDeleted());
		List<ChannelHandle> channelHandles = savedConfig.getChannels();
		for (ChannelHandle channelH : channelHandles)
		{
			Channel channel = (Channel) rSvc.fetchItem(channelH, null);
			// Archived channels are left out of the DTO.
			if (!channel.isDeleted())
			{
				ChannelDTO dto = RestFactory.eINSTANCE.createChannelDTO();
				dto.setId(channel.getItemId());
				dto.setIsDeleted(channel.isDeleted());
				dto.setName(channel.getName());
				dto.setStateId(channel.getStateId());
				ret.getChannels().add(dto);
			}
		}
		ret.setFgc(qmceSvc.getFGCInfoDTO(savedConfig));
		return ret;
	}
	
	/**
	 * Logs the error under MESSAGE_BUNDLE with the name, then throws a TeamRepositoryException
	 * with the localized client message; it never returns a string.
	 */
	private String getUniquessNameContraintErrorMessage(String name) throws TeamRepositoryException {
		String errMessage;
		
		LogUtils.error(MESSAGE_BUNDLE, "NAME_UNIQUENESS_CONFIGURATION_ERROR", new Object[] {name}); //$NON-NLS-1$
		errMessage = Messages.getClientString("NAME_UNIQUENESS_CONFIGURATION_ERROR", new Object[] {name}); //$NON-NLS-1$
		throw new TeamRepositoryException(errMessage);
	}
	
	/**
	 * Bundles the services and the target item for Op.execute. Being static, it reaches services
	 * through m_svc.
	 */
	private static final class OpData {
		private final IRepositoryItemService m_repoSvc;
		private final ICatalogUpdateService m_catSvc;
		private final IQueryService m_qSvc;
		private final IMappingContentService m_mpCnSvc;
		private final IQualityManagerConfigurationExecutionService m_qmceSvc;
		private final SavedConfigurationParameters m_param;
		private final SavedConfigurationRestService m_svc;

		private final AssetConfiguration m_config;

		public OpData(SavedConfigurationRestService svc, SavedConfigurationParameters param) throws TeamRepositoryException {
			m_svc = svc;
			m_param = param;
			m_repoSvc = m_svc.getService(IRepositoryItemService.class);
			m_catSvc = m_svc.getService(ICatalogUpdateService.class);
			m_qSvc = m_svc.getService(IQueryService.class);
			m_mpCnSvc = m_svc.getService(IMappingContentService.class);
			m_qmceSvc = m_svc.getService(IQualityManagerConfigurationExecutionService.class);

			// With an id, the exact state named by id and stateId is fetched and a working copy
			// taken. Without one, a fresh non-deleted item is created in the request's project
			// area.
			if (m_param.id != null) {
				AssetConfigurationHandle handle = (AssetConfigurationHandle) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(m_param.id, m_param.stateId);
				m_config = (AssetConfiguration) m_repoSvc.fetchState(handle, null).getWorkingCopy();
			} else {
				m_config = (AssetConfiguration) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItem();
				m_config.setDeleted(false);
				m_config.setProjectArea(RestUtils.getProjectAreaHandle(m_param.projectAreaItemId));
			}
		}
	}
	
	/**
	 * Non-static, so getService resolves against the enclosing service. The constructor fetches
	 * the item and keeps a working copy for DELETE_OP to change.
	 */
	private final class DeleteOpData {
		private final AssetConfiguration m_workingCopy;
		private final IRepositoryItemService m_repoSvc;
		private final IFullTextService m_ftSvc;
		
		public DeleteOpData(AssetConfigurationHandle handle) throws TeamRepositoryException {
			m_repoSvc = getService(IRepositoryItemService.class);
			m_ftSvc = getService(IFullTextService.class);
			
			m_workingCopy = (AssetConfiguration) m_repoSvc.fetchItem(handle, null).getWorkingCopy();
		}
	}
}

/*
 * Stores, reads, searches and archives saved test environment configurations, which are repository
 * items holding a name, summary, description, channels and a list of search terms. Create and edit
 * requests go through process operations: OpData loads or creates the working copy, and Op runs
 * storeConfigurationValues, which turns the client's JSON configuration into saved search terms,
 * assigns internal and external ids, saves the item and indexes it for full-text search. Reads
 * page through repository queries, fetch the items and turn each into an AssetConfigurationDTO.
 * For a full DTO, buildSerializedJsonFromRepoRecords rebuilds the JSON from the stored search
 * terms. The static id generator is set up in activate and shared by all saves, which lock on it
 * while ids are assigned.
 */
package com.ibm.rational.test.lm.catalog.service.configuration;

import static com.ibm.rational.test.lm.common.util.ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE;

import com.ibm.rational.test.lm.catalog.common.ISavedConfigurationRestService;
import com.ibm.rational.test.lm.catalog.configuration.ConfigurationPart;
import com.ibm.rational.test.lm.catalog.configuration.ConfigurationPartMetadata;
import com.ibm.rational.test.lm.catalog.configuration.crud.CrudConfiguration;
import com.ibm.rational.test.lm.catalog.service.utils.ServiceUtils;
import com.ibm.rational.test.lm.common.ISearchQueryCommon.SearchQueryParamsCommon;
import com.ibm.rational.test.lm.common.ISearchQueryCommon.SearchResultFilter;
import com.ibm.rational.test.lm.common.MultiUUIDParam;
import com.ibm.rational.test.lm.common.ProjectAreaWrapper;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.query.BaseAssetConfigurationQueryModel;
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
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.rest.UuidParameter;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.deployment.model.SearchTerm;
import com.ibm.rqm.process.deployment.ISearchTermService;
import com.ibm.rqm.process.migration.IFulltextArtifactService;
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
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * REST service for saved configurations; every repository, query and catalog service it needs is
 * looked up through getService at call time rather than held in fields, except the static id
 * generator.
 */
public class SavedConfigurationRestService extends AbstractService implements ISavedConfigurationRestService {

    /** We use at most this many items per fetch. */
    private static final int MAX_ITEMS = 2048;

    /**
     * Selects how much getAllSmallAndFast copies into each DTO: MINIMAL gives only name and id,
     * LIMITED adds summary, live channels and, for archived or purged items, deletion and
     * modification details.
     */
    private enum GET_CONFIG_FIELDS {
        LIMITED, MINIMAL
    }
    
    /**
     * Process operation shared by create and edit; the flag decides whether createRepoItems may
     * treat incoming resource description ids as existing terms.
     */
    private static final class Op extends Operation<AssetConfigurationDTO, OpData> {
 
        /**
         * True for the edit operation; passed straight through to storeConfigurationValues as
         * isUpdate.
         */
        private final boolean m_isUpdate;
        
        /**
         * A null action yields a null action array; the operation id is the same for create, edit
         * and the archive operation.
         */
        protected Op(String action, boolean isUpdate) {
            super("com.ibm.rqm.testenvironment.save", action == null ? null : new String[] { action }, null);//$NON-NLS-1$
            
            m_isUpdate = isUpdate;
        }

        /**
         * Runs inside the process service: stores the request values on the working copy prepared
         * by OpData, then rebuilds a full DTO from the saved item using the services OpData
         * captured.
         */
        @Override
        protected final AssetConfigurationDTO execute(OpData opData) throws TeamRepositoryException, PropertyConstraintException {
            final AssetConfiguration config = opData.m_svc.storeConfigurationValues(
                    m_isUpdate,
                    opData.m_config,
                    opData.m_param,
                    opData.m_config.getProjectArea(),
                    opData.m_catSvc,
                    opData.m_repoSvc,
                    opData.m_mpCnSvc);
            
            // storeConfigurationValues returns null when the save hits stale data and
            // StaleDataUtil.process does not throw, so the caller then gets a null DTO instead of
            // a build attempt.
            return config == null ?
                    null :
                    buildAssetConfigurationDTO(
                            config,
                            opData.m_repoSvc,
                            opData.m_catSvc,
                            opData.m_qSvc,
                            opData.m_mpCnSvc);
        }
    }
    
    private static final String [] limitedParams = { "name", "summary", "configHashCode", "projectArea" };
    
    /**
     * Set in activate and destroyed in deactivate; it is static, so all instances share it, and
     * storeConfigurationValues uses it as the lock around id assignment and saving.
     */
    private static IdGenerator g_idGenerator;

    /** The external identifier starts with 'TE' followed by the internal identifier. */
    private static final String EXTERNAL_ID_PREFIX = "TE";//$NON-NLS-1$

    /**
     * Wrapped around a name filter to make a case-insensitive substring pattern, for example name
     * "db" becomes "%db%".
     */
    private static final String PERCENT = "%";//$NON-NLS-1$

    /**
     * The superclass is activated first so that this service can be handed to the id generator,
     * which hands out values for the internalId property of configuration items.
     */
    @Override
    protected void activate() {
        super.activate();

        g_idGenerator = new IdGenerator(
                this,
                AssetConfigurationQueryModel.ROOT,
                "internalId");//$NON-NLS-1$
    }
    
    @Override
    protected void deactivate() {
        // Guards against deactivate running when activate never created the generator.
        if (g_idGenerator != null) {
            g_idGenerator.destroy();
        }
        
        super.deactivate();
    }
    
    /**
     * Root query model for configuration items, used by the queries that build predicates from
     * MODEL.
     */
    private static final AssetConfigurationQueryModel MODEL =
            BaseAssetConfigurationQueryModel.AssetConfigurationQueryModel.ROOT;

    /**
     * The two Op instances differ only in action name and in whether the request counts as an
     * update.
     */
    private static final Op CREATE_OP = new Op("create", false);//$NON-NLS-1$
    private static final Op EDIT_OP = new Op("edit", true);//$NON-NLS-1$
    
    /**
     * Archive operation: it does not remove the item, it drops its full-text index entry and saves
     * the working copy with the deleted flag set, so queries filtering on deleted() no longer
     * return it.
     */
    private static final Operation<Object, DeleteOpData> DELETE_OP =
            new Operation<Object, DeleteOpData>("com.ibm.rqm.testenvironment.save", new String[] { "archive" }, "deleteConfiguration") {//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                @Override
                protected Object execute(DeleteOpData opData) throws TeamRepositoryException {
                    final AssetConfiguration deletedItem = opData.m_workingCopy;
                    final IRepositoryItemService rSvc = opData.m_repoSvc;

                    // First delete the index...
                    final TestEnvironmentInformationArtifact infoArtifact = new TestEnvironmentInformationArtifact(deletedItem, rSvc);

                    // The index entry is removed before the flag is saved, so a failure in
                    // deleteIndex leaves the item unarchived rather than archived with a stale
                    // index entry.
                    infoArtifact.deleteIndex(opData.m_ftSvc);

                    // Only then, mark the configuration as archived!
                    deletedItem.setDeleted(true);
                    
                    // saveItemInTxn saves the working copy prepared by DeleteOpData; the operation
                    // returns no value.
                    rSvc.saveItemInTxn(deletedItem);
                    
                    return null;
                }
            };
            
    /**
     * Finds configurations in a project area that hold the same configuration tree as the JSON in
     * param.configuration, first by the stored hash code and then by full equality.
     */
    public AssetConfigurationDTO[] getMatchingConfiguration (SavedConfigurationParameters param)
    		throws TeamRepositoryException {
    		
    		IQueryService qSrv =  (IQueryService) getService(IQueryService.class);
    		IRepositoryItemService repoSrv = (IRepositoryItemService) getService(IRepositoryItemService.class);
    		
    		 final IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(MODEL);
    	     // Two bound arguments, hash code then project area, which must match the order of
    	     // queryParams below.
    	     IPredicate pred = MODEL.configHashCode()._eq(itemQuery.newLongArg());
    	     pred = pred._and(MODEL.projectArea()._eq(itemQuery.newItemHandleArg()));
    	     itemQuery.filter(pred);
    	     itemQuery.distinct();   
    	     
    	 	IProjectAreaHandle projectArea = RestUtils.getProjectAreaHandle(param.projectAreaItemId);
    	     
    	 	ICatalogUpdateService catSvc = (ICatalogUpdateService) getService(ICatalogUpdateService.class);
    	 	// Parsing the request JSON gives the tree whose hashCode matches the configHashCode
    	 	// stored by storeConfigurationValues for the same tree.
    	 	CrudConfiguration config = (CrudConfiguration)  ConfigUtils.configFromJSONString(catSvc, qSrv, repoSrv, projectArea, param.configuration);
    	 	
    	    // The int hash code is boxed for the long argument; equal trees give equal hashes, but
    	    // equal hashes do not prove equal trees, hence the equality check below.
    	    final Object[] queryParams = new Object[] {
    	        config.hashCode(),
    	        projectArea
    	    };
    	   
    	     AssetConfigurationDTO[] fetched = queryConfigWithParams(
    	    		 qSrv,
    	    		 repoSrv,
    	    		 (ICatalogUpdateService) getService(ICatalogUpdateService.class),
    	    		 (IMappingContentService) getService(IMappingContentService.class),
    	    		 itemQuery,
    	    		 queryParams,
    	    		 null);
    	     	
    	    // The query includes archived items, because this query has no deleted() filter.
    	    List<AssetConfigurationDTO> retList = new ArrayList<AssetConfigurationDTO>(fetched.length);

    	     for (int i=0;i < fetched.length; i++) {
				
    	    	 CrudConfiguration cur = (CrudConfiguration)  ConfigUtils.configFromJSONString(catSvc, qSrv, repoSrv, projectArea, fetched[i].getConfiguration());
    	    	 // Each stored configuration is parsed back from its DTO JSON and compared with
    	    	 // equals, so a configuration that only shares the hash value is dropped.
    	    	 if (config.equals(cur)) {
    	    		 retList.add(fetched[i]);
    	    	 }
    	    }
    
    	    return retList.toArray(new AssetConfigurationDTO[retList.size()]);
    }

    
    /**
     * Collects handles of every non-archived configuration in a project area, using the caller's
     * query service; it returns handles only and fetches no items.
     */
    @Override
    public List<IItemHandle> getAllAssetConfigurations(IProjectAreaHandle projectArea, IQueryService qSrv) throws TeamRepositoryException {
        
        final AssetConfigurationQueryModel model = BaseAssetConfigurationQueryModel.AssetConfigurationQueryModel.ROOT;
        List<IItemHandle> envList = new ArrayList<IItemHandle>();
        final IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate pred = model.projectArea()._eq(itemQuery.newItemHandleArg());
        pred = pred._and(model.deleted()._isFalse());
        itemQuery.filter(pred);
        itemQuery.distinct();
        Object[] queryParams = { projectArea };

        // The parameter array is never null here, so the full one-element array is always passed;
        // pages hold up to 512 handles.
        IItemQueryPage page = qSrv.queryItems(
                itemQuery,
                queryParams == null ? IQueryService.EMPTY_PARAMETERS: queryParams,
                512);

        // Loop adds each page's handles and ends when the service reports no further page, so an
        // empty result returns an empty list after one pass.
        do {
            for (final IItemHandle envH: page.handlesAsArray()) {
                envList.add(envH);
            }
            
            if (!page.hasNext()) {
                return envList;
            }

            // The next page is fetched by the token and start position of the previous one, with
            // the same page size of 512.
            page = (IItemQueryPage) qSrv.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
        } while (true);
    }
    
    /**
     * Same paging as getAllAssetConfigurations but matches non-archived configurations whose
     * channel list contains the given channel, in any project area.
     */
    @Override
    public List<IItemHandle> getAssetConfigurations(ChannelHandle channelH) throws TeamRepositoryException {
        IQueryService qSrv =  (IQueryService) getService(IQueryService.class);

        final AssetConfigurationQueryModel model = BaseAssetConfigurationQueryModel.AssetConfigurationQueryModel.ROOT;
        List<IItemHandle> envList = new ArrayList<IItemHandle>();
        final IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // _contains matches when the channel handle is anywhere in the configuration's channels
        // list.
        IPredicate pred = model.channels()._contains(itemQuery.newItemHandleArg());
        pred = pred._and(model.deleted()._isFalse());
        itemQuery.filter(pred);
        itemQuery.distinct();
        Object[] queryParams = { channelH };

        IItemQueryPage page = qSrv.queryItems(
                itemQuery,
                queryParams == null ? IQueryService.EMPTY_PARAMETERS: queryParams,
                512);

        do {
            for (final IItemHandle envH: page.handlesAsArray()) {
                envList.add(envH);
            }
            
            if (!page.hasNext()) {
                return envList;
            }

            page = (IItemQueryPage) qSrv.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
        } while (true);
    }
    
    @Override
    public List<IItemHandle> getChannels(AssetConfigurationHandle configH) throws TeamRepositoryException {
        // A null handle returns null rather than an empty list.
        if (configH == null) {
            return null;
        }
        
        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        // Fetches with a null property list and returns the item's own channel list, including
        // channels that have since been archived.
        final AssetConfiguration config = (AssetConfiguration) rSvc.fetchItem(configH, null);
        
        return config.getChannels();
    }

    /**
     * Builds a full DTO for the given UUID without checking the project area.
     */
    @Override
    public AssetConfigurationDTO getRetrieveConfiguration(UuidParameter param) throws TeamRepositoryException {
        return fetchConfigWithParams((AssetConfigurationHandle) ASSET_CONFIG_ITEM_TYPE.createItemHandle(param.uuid, null), null, null);
    }
    
    /**
     * Both id lookups go through getById; the boolean picks the externalId string column or the
     * internalId integer column.
     */
    @Override
    public AssetConfigurationHandle getByExternalId(IProjectAreaHandle projectArea, String externalId, boolean getIfDeleted) throws TeamRepositoryException {
        return getById(projectArea, true, externalId, getIfDeleted);
    }
    
    @Override
    public AssetConfigurationHandle getByInternalId(IProjectAreaHandle projectArea, String internalId, boolean getIfDeleted) throws TeamRepositoryException {
        return getById(projectArea, false, internalId, getIfDeleted);
    }

    /**
     * Resolves param.id through QueryUtils, using a query on internalId with one integer argument,
     * and then builds the DTO only if the item belongs to the requested project area.
     */
    @Override
    public AssetConfigurationDTO getRetrieveConfigurationWithDetails(IdParameters param) throws TeamRepositoryException {
        final AssetConfigurationQueryModel m = AssetConfigurationQueryModel.ROOT;
        
        final IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
        final IPredicate p = m.internalId()._eq(q.newIntegerArg());
        
        final AssetConfigurationHandle h = (AssetConfigurationHandle) QueryUtils.getHandleFromUuidOrIntegerId(
                param.id,
                ASSET_CONFIG_ITEM_TYPE,
                q,
                p,
                null,
                (IQueryService) getService(IQueryService.class));
        
        // fetchConfigWithParams throws IllegalArgumentException when the configuration belongs to
        // another project area.
        return fetchConfigWithParams(h, null, RestUtils.getProjectAreaHandle(param.projectAreaItemId));
    }
    
    /**
     * Search is done in memory: every configuration matching the query filters is fetched at
     * LIMITED detail, then SearchResultFilter applies the remaining params to that array.
     */
    @Override
    public SearchResultDTO getSearchTestEnvironment(SearchQueryParamsCommon params) throws TeamRepositoryException {

        final IProjectAreaHandle projectArea = RestUtils.getProjectAreaHandle(params.projectAreaItemId);
        // The same params also narrow the repository query in findAllConfigurationsPages (state,
        // name and modified date).
        final AssetConfigurationDTO[] allConfigs = getAllSmallAndFast(projectArea, GET_CONFIG_FIELDS.LIMITED, params);

        return SearchResultFilter.filter(allConfigs, params);
    }

    /**
     * Builds full DTOs for a list of configuration UUIDs, fetching them from the repository in
     * chunks of at most MAX_ITEMS.
     */
    @Override
    public AssetConfigurationDTO[] postConfigurationsWithDetails(MultiUUIDParam param) throws TeamRepositoryException {
        final IRepositoryItemService repoSrv = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final ICatalogUpdateService catSvc = (ICatalogUpdateService) getService(ICatalogUpdateService.class);
        final IQueryService qSvc = (IQueryService) getService(IQueryService.class);
        final IMappingContentService mpCnSvc = (IMappingContentService) getService(IMappingContentService.class);
        
        int toIndex;
        final ArrayList<AssetConfigurationDTO> dtos = new ArrayList<AssetConfigurationDTO>(param.uuid.length);
        final UUID[] configId = param.uuid;
        final int listSize = configId.length;
        // cursor jumps to toIndex each pass; with 5000 ids the chunks are 0-2048, 2048-4096 and
        // 4096-5000, the last of length 904.
        for (int cursor = 0; cursor < listSize; cursor = toIndex) {
            toIndex = Math.min(cursor + MAX_ITEMS, listSize);
            final int length = toIndex - cursor;
            
            final AssetConfigurationHandle [] h = new AssetConfigurationHandle[length];
            
            for (int i = 0; i < length; ++i) {
                // configId[i + cursor] maps the chunk slot back to its place in the full id array,
                // so DTOs come out in request order.
                h[i] = (AssetConfigurationHandle) ASSET_CONFIG_ITEM_TYPE.createItemHandle(configId[i+cursor], null);
            }
            
            // All properties are fetched because buildAssetConfigurationDTO reads search terms,
            // description, channels and the state id.
            final IItem[] configItems = repoSrv.fetchItems(h, IRepositoryItemService.COMPLETE);
            
            for (final IItem configItem: configItems) {
                dtos.add(
                        buildAssetConfigurationDTO(
                                (AssetConfiguration) configItem,
                                repoSrv,
                                catSvc,
                                qSvc,
                                mpCnSvc));
                
            }
        }
        
        return dtos.toArray(new AssetConfigurationDTO[dtos.size()]);
    }

    /**
     * Runs the create operation; OpData builds a new unsaved item when param.id is null.
     */
    @Override
    public AssetConfigurationDTO postCreateConfiguration(SavedConfigurationParameters param) throws TeamRepositoryException, PropertyConstraintException {
        return runOp(CREATE_OP, param);
    }
    
    //<SERIALIZED CONFIG BRIDGING METHODS>
    
    /**
     * 
     * Gets the full serialized configuration and prepares to return it back to the client
     * with a string representation.
     * 
     * @param configHandle
     * @return String that is a complete serialized JSON representation of the configuration
     * @throws TeamRepositoryException
     */
    @Override
    public String getJsonSerializedConfig (AssetConfigurationHandle configHandle) throws TeamRepositoryException {      
    
        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        // COMPLETE fetch so that the project area and full search term list are present.
        final AssetConfiguration config = (AssetConfiguration) rSvc.fetchItem(configHandle, IRepositoryItemService.COMPLETE);
        
        // Passing null as the output list means no search term ids are collected, only the JSON
        // string is built.
        return buildSerializedJsonFromRepoRecords(
                config.getProjectArea(),
                config.getSearchTerms(),
                null,
                rSvc,
                (ICatalogUpdateService) getService(ICatalogUpdateService.class),
                (IQueryService) getService(IQueryService.class));
    }
    
    /**
     * 
     * Will take the incoming JSON serialized string form the client, create Resource Description Items
     * and store their handles on the passed in AssetConfiguration object.
     * 
     * @param item (the handle of the AssetConfiguration item that is being updated)
     * @param jsonSerializedConfig (the full JSON representation of the configuration NOT YET BROKEN)
     * @throws TeamRepositoryException
     */
    @Override
    public void migrateJsonSerializedConfigToList (AssetConfigurationHandle item,
            String jsonSerializedConfig) throws TeamRepositoryException {

        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);        
        // The saved item is not edited directly; a working copy is fetched so that createRepoItems
        // can replace its search term list before the save below.
        final AssetConfiguration config = (AssetConfiguration) rSvc.fetchItem(item, IRepositoryItemService.COMPLETE).getWorkingCopy();

        // isUpdate is false here, so every part becomes a new search term and every old term is
        // reported as removed; the null resource collection service means these calls rely on
        // createRepoItems not using it in that path.
        createRepoItems(
                config.getProjectArea(),
                jsonSerializedConfig,
                false,
                null,
                config,
                rSvc,
                (ICatalogUpdateService) getService(ICatalogUpdateService.class),
                null,
                (IQueryService) getService(IQueryService.class),
                (ISearchTermService) getService(ISearchTermService.class));        
        // The save must follow createRepoItems, since that method only changes the working copy's
        // term list in memory.
        rSvc.saveItemInTxn(config);

    }
    
    //</SERIALIZED CONFIG BRIDGING METHODS>
    
    private AssetConfigurationDTO runOp(Op operation, SavedConfigurationParameters param) throws TeamRepositoryException, PropertyConstraintException {
        // OpData fetches or creates the item before the operation runs, so its project area is
        // known when the process service is called.
        final OpData opData = new OpData(this, param);
        // The process service receives the operation and the OpData; the result is cast back to a
        // DTO and may be null.
        return (AssetConfigurationDTO) ((IProcessService) getService(IProcessService.class)).execute(opData.m_config.getProjectArea(), operation, opData);
    }

    /**
     * Runs the edit operation; OpData fetches the item at param.stateId, which ties the edit to
     * the state the client last read.
     */
    @Override
    public AssetConfigurationDTO postUpdateConfiguration(SavedConfigurationParameters param) throws TeamRepositoryException, PropertyConstraintException {
        return runOp(EDIT_OP, param);
    }

    @Override
    public void postDeleteConfigurations(final MultiUUIDParam param) throws TeamRepositoryException {
        // All deletes in the request run inside one runInTransaction call, each through the
        // archive operation in turn.
        runInTransaction(false, new ITransactionRunnable<Object>() {
            @Override
            public Object run() throws TeamRepositoryException {
                for (final UUID id: param.uuid) {
                    deleteConfiguration((AssetConfigurationHandle) ASSET_CONFIG_ITEM_TYPE.createItemHandle(id, null));
                }
                
                return null;
            }
            
        });
    }
    
    @Override
    public void deleteConfiguration(AssetConfigurationHandle configHandle) throws TeamRepositoryException {
        // DeleteOpData fetches the working copy first, and its project area picks which process
        // rules apply to DELETE_OP.
        final DeleteOpData opData = new DeleteOpData(configHandle);
        ((IProcessService) getService(IProcessService.class)).execute(opData.m_workingCopy.getProjectArea(), DELETE_OP, opData);
    }

    /**
     * Returns non-archived configurations at LIMITED detail, without rebuilding their JSON
     * configuration.
     */
    @Override
    public AssetConfigurationDTO[] getAll(ProjectAreaWrapper projectArea) throws TeamRepositoryException {
        
        final IProjectAreaHandle pa = RestUtils.getProjectAreaHandle(projectArea.projectAreaItemId);
        
        return getAllSmallAndFast(pa, GET_CONFIG_FIELDS.LIMITED, null);
    }

    /**
     * Returns non-archived configurations with only name and id set.
     */
    @Override
    public AssetConfigurationDTO[] getAllMinimal(ProjectAreaWrapper projectArea) throws TeamRepositoryException {

        final IProjectAreaHandle pa = RestUtils.getProjectAreaHandle(projectArea.projectAreaItemId);

     return getAllSmallAndFast(pa, GET_CONFIG_FIELDS.MINIMAL, null);
    }

    /**
     * Full DTOs for every non-archived configuration in the project area; null fetch fields means
     * whole items are fetched.
     */
    @Override
    public AssetConfigurationDTO[] getAllWithDetails(ProjectAreaWrapper projectArea) throws TeamRepositoryException {
        return getAll(
                projectArea,
                null);
    }

    @Override
    public void forEachIndexableArtifact(final IFulltextArtifactService.IVisitor visitor) throws TeamRepositoryException {
        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        // No project area filter, so every non-archived configuration in the repository is
        // visited.
        final IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(MODEL);
        q.filter(MODEL.deleted()._isFalse());
        q.distinct();
        
        // QueryUtils walks all matching items and calls register for each; each one is wrapped as
        // a full-text artifact and handed to the visitor.
        QueryUtils.forEachMatchingItem(
                q,
                IQueryService.EMPTY_PARAMETERS,
                (IQueryService) getService(IQueryService.class),
                rSvc,
                new AbstractItemCallback<AssetConfiguration>() {
                    @Override
                    public boolean register(AssetConfiguration item) throws TeamRepositoryException {
                        visitor.visit(new TestEnvironmentInformationArtifact(item, rSvc));
                        
                        return true;
                    }
                });
    }

    /**
     * Builds lightweight DTOs from items that findAllConfigurationItems has already fetched; it
     * avoids rebuilding the JSON configuration, which is the costly part of
     * buildAssetConfigurationDTO.
     */
    private final AssetConfigurationDTO[] getAllSmallAndFast(final IProjectAreaHandle projectArea, final GET_CONFIG_FIELDS fields, final SearchQueryParamsCommon params)
            throws TeamRepositoryException {
        
        final IRepositoryItemService repoSrv = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        // params may be null, in which case only non-archived items of the project area are
        // returned.
        final IItem[] assets = findAllConfigurationItems(projectArea, params);
        
        // The DTO array is sized to the fetched items, so indexes match one to one.
        final AssetConfigurationDTO [] dtos = new AssetConfigurationDTO [assets.length];
        
        for (int x = 0; x < assets.length; ++x) {
        	final AssetConfiguration config = (AssetConfiguration) assets[x];
            final AssetConfigurationDTO dto = RestFactory.eINSTANCE.createAssetConfigurationDTO();

            // Name and id are set at every detail level; MINIMAL stops here.
            dto.setName(config.getName());
            dto.setId(config.getItemId());
            
            if (GET_CONFIG_FIELDS.LIMITED == fields) {
                final boolean isDeleted = config.isDeleted();
                final boolean isPurged = config.isPurged();
                
                // Deletion, modification time and modifier are filled only for archived or purged
                // items; for live ones these fields keep their defaults.
                if (isDeleted || isPurged) {
                    dto.setIsDeleted(isDeleted);
                    dto.setPurged(isPurged);
                    
                    final Date modified = config.modified();
                    
                    if (modified != null) {
                        // The modification time is sent as milliseconds since the epoch in string
                        // form.
                        dto.setModified(Long.toString(modified.getTime()));
                    }
                    
                    final IContributorHandle modifiedBy = config.getModifiedBy();
                    
                    if (modifiedBy != null)
                        dto.setModifiedBy(
                                ContributorDTOManager.getInstance().getContributorDTO(
                                        (IContributor) repoSrv.fetchItem(modifiedBy, IRepositoryItemService.COMPLETE)));
                }
                
                // Purged items get no summary or channels, while archived but not purged items
                // still do.
                if (!isPurged) {
                    dto.setSummary(config.getSummary());
                    final List<ChannelHandle> channelHandles = config.getChannels();

                    // Each channel is fetched one at a time and archived channels are left out, so
                    // the DTO can list fewer channels than the item holds.
                    for (final ChannelHandle channelH: channelHandles) {
                        final Channel channel = (Channel) repoSrv.fetchItem(channelH, null);
                        
                        if (!channel.isDeleted()) {
                            final ChannelDTO channelDto = RestFactory.eINSTANCE.createChannelDTO();
                            
                            channelDto.setId(channel.getItemId());
                            channelDto.setIsDeleted(channel.isDeleted());
                            channelDto.setName(channel.getName());
                            channelDto.setStateId(channel.getStateId());
                            
                            dto.getChannels().add(channelDto);
                        }
                    }
                }
            }
            
            dtos[x] = dto;
        }
        
        return dtos;
    }
    
    /**
     * 
     * @param projectAreaHandle
     * @param from - date
     * @param includeArchived
     * @return all handles modified after a date
     * @throws TeamRepositoryException
     */
    public IItemHandle[] findAllConfigurationsByModifiedSince(IProjectAreaHandle projectAreaHandle, final Date from, boolean includeArchived) throws TeamRepositoryException {
        // Builds a params object with only the modified date and archive flag set and reuses the
        // general search query to return handles.
        SearchQueryParamsCommon searchQueryParams = new SearchQueryParamsCommon();
        // from must not be null; the date becomes milliseconds and is matched with
        // greater-or-equal, so items modified exactly at from are included.
        searchQueryParams.modified = from.getTime();
        searchQueryParams.includeArchived = includeArchived;
        return findAllConfigurations(projectAreaHandle, searchQueryParams); 
    }
    
    /**
     * Builds and runs the project area query shared by the search and list methods, returning the
     * first page of up to 512 handles.
     */
    private IItemQueryPage findAllConfigurationsPages(IProjectAreaHandle projectArea, final SearchQueryParamsCommon params) throws TeamRepositoryException {
        final IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(MODEL);
        // Each new...Arg call adds a placeholder, and each parameters.add below must follow in the
        // same order.
        IPredicate predicate = MODEL.projectArea()._eq(itemQuery.newItemHandleArg());
        List<Object> parameters = new ArrayList<Object>();
        parameters.add(projectArea);
        
        if (params != null) {
            // State filters take precedence in order: purged only, then archived but not purged,
            // then live only unless includeArchived is set; with includeArchived and neither flag,
            // every state is returned.
            if (params.isPurged) {
                predicate = predicate._and(MODEL.purged()._isTrue());
            } else if (params.isArchived) {
                predicate = predicate._and(MODEL.deleted()._isTrue())._and(MODEL.purged()._isFalse());
            } else if (!params.includeArchived) {
                predicate = predicate._and(MODEL.deleted()._isFalse());
            }
            
            // Blank or all-space names add no filter; otherwise the untrimmed name is wrapped in
            // percent signs for a case-insensitive substring match.
            if (params.name != null && !params.name.trim().isEmpty()) {
                predicate = predicate._and(MODEL.name()._ignoreCaseLike(itemQuery.newStringArg()));
                parameters.add(new StringBuilder(PERCENT).append(params.name).append(PERCENT).toString());
                
            }
            // A modified value of -1 means no date filter; any other value is taken as
            // milliseconds for a timestamp lower bound.
            if (params.modified != -1) {
                predicate = predicate._and(MODEL.modified()._gtOrEq(itemQuery.newDateTimeArg()));
                parameters.add(new Timestamp(params.modified));
            }
        } else { 
            // With no params at all, only non-archived items are returned.
            predicate = predicate._and(MODEL.deleted()._isFalse());
        }
        
        itemQuery.filter(predicate);
        itemQuery.distinct();
        
        IQueryService qSrv =  (IQueryService) getService(IQueryService.class);
        
        // The argument list grows only with the filters added above, so it always lines up with
        // the placeholders.
        return qSrv.queryItems(itemQuery,
                parameters.toArray(new Object[parameters.size()]),
                512);
    }

    /**
     * Follows every page of the shared query and returns all matching handles.
     */
    private IItemHandle[] findAllConfigurations(IProjectAreaHandle projectArea, final SearchQueryParamsCommon params) throws TeamRepositoryException {
        IItemQueryPage page = findAllConfigurationsPages(projectArea, params);
        IQueryService qSrv =  (IQueryService) getService(IQueryService.class);
        final List<IItemHandle> handles = CommonUtils.getAllItemHandlesForPages(page, qSrv);
        
        return handles.toArray(new IItemHandle[handles.size()]);
    }

    /**
     * Same as findAllConfigurations but also fetches the items behind the handles.
     */
    private IItem[] findAllConfigurationItems(IProjectAreaHandle projectArea, final SearchQueryParamsCommon params) throws TeamRepositoryException {
        IItemQueryPage page = findAllConfigurationsPages(projectArea, params);
        IQueryService qSrv =  (IQueryService) getService(IQueryService.class);
        IRepositoryItemService rSrv =  (IRepositoryItemService) getService(IRepositoryItemService.class);
        final List<IItem> items = CommonUtils.getAllItemsForPages(page, rSrv, qSrv);
        
        return items.toArray(new IItem[items.size()]);
    }

    /**
     * Queries non-archived configurations of the project area, optionally narrowed to one channel,
     * and builds full DTOs with the given fetch fields.
     */
    private final AssetConfigurationDTO[] getAll(ProjectAreaWrapper param, String[] fetchFields) throws TeamRepositoryException {
        final IQueryService qSrv =  (IQueryService) getService(IQueryService.class);
        final IRepositoryItemService repoSrv =  (IRepositoryItemService) getService(IRepositoryItemService.class);

        final IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(MODEL);
        
        // The project area placeholder is the first argument, so it is added to params first.
        IPredicate predicate = MODEL.deleted()._isFalse()._and(MODEL.projectArea()._eq(itemQuery.newItemHandleArg()));
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(RestUtils.getProjectAreaHandle(param.projectAreaItemId));
        
        // channelId is a UUID string; UUID.valueOf parses it, and the bound in-list helper adds
        // its own arguments to params after the project area.
        if (param.channelId != null) {
          
            UUID[] channels = new UUID[1];
            channels[0] = UUID.valueOf(param.channelId);
            IPredicate tmpPredicate = CommonUtils.getBoundInListUUIDPredicate(MODEL.channels().itemId(), channels, params, itemQuery);   
            predicate = predicate._and(tmpPredicate);
      
        }

        // distinct keeps a configuration from appearing once per matching channel row.
        itemQuery.distinct();
        itemQuery.filter(predicate);   
        
        return queryConfigWithParams(
                qSrv,
                repoSrv,
                (ICatalogUpdateService) getService(ICatalogUpdateService.class),
                (IMappingContentService) getService(IMappingContentService.class),
                itemQuery,
                params.toArray(),
                fetchFields);
    }
    
    /**
     * 
     * @param qSrv
     * @param repoSrv
     * @param catSrv
     * @param mpCnSvc
     * @param itemQuery
     * @param queryParams
     * @param fetchFields - fields to fetch, LIMITED, etc..
     * @return array of AssetConfigurationDTO
     * @throws TeamRepositoryException
     */
    private AssetConfigurationDTO [] queryConfigWithParams(
    		final IQueryService qSrv,
    		final IRepositoryItemService repoSrv,
            final ICatalogUpdateService catSrv,
            final IMappingContentService mpCnSvc,
            final IItemQuery itemQuery,
            final Object [] queryParams,
            final String [] fetchFields)
            throws TeamRepositoryException {
        // Runs the query page by page, fetching and converting each page's items before asking for
        // the next page.
        final ArrayList<AssetConfigurationDTO> dtos = new ArrayList<AssetConfigurationDTO>();

           
        // A null argument array is replaced by the empty parameter constant.
        IItemQueryPage page = qSrv.queryItems(itemQuery,
                queryParams == null ? IQueryService.EMPTY_PARAMETERS : queryParams,
                512);
        do {
            final IItemHandle [] currConfigHandle = page.handlesAsArray();
            // fetchFields limits the properties fetched; buildAssetConfigurationDTO still reads
            // search terms, description and channels, so callers here pass null for full items.
            final IItem[] configItems = repoSrv.fetchItems(currConfigHandle, fetchFields);
            
            for (final IItem configItem: configItems) {
                dtos.add(
                        buildAssetConfigurationDTO(
                                (AssetConfiguration) configItem,
                                repoSrv,
                                catSrv,
                                qSrv,
                                mpCnSvc));
            }
            
            // Returns once the last page is processed; an empty first page gives an empty array.
            if (!page.hasNext()) {
                return dtos.toArray(new AssetConfigurationDTO[dtos.size()]);
            }
            
            page = (IItemQueryPage) qSrv.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
        } while(true);
    }
    
    
 
    /**
     * 
     * @param handle - AssetConfigurationHandle
     * @param params - Optional, fields to fetch from DB for this config
     * @param optProjectArea - Optional, if specified, will check it against to project area attached to configuration
     * @return An AssetConfigurationDTO for a given handle
     * @throws TeamRepositoryException
     */
    private AssetConfigurationDTO fetchConfigWithParams(AssetConfigurationHandle handle, String [] params, IProjectAreaHandle optProjectArea) throws TeamRepositoryException {
        final IRepositoryItemService repoSrv = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // params null fetches the item with all properties.
        final AssetConfiguration config = (AssetConfiguration) repoSrv.fetchItem(handle, params);
        
        // Missing items and, when optProjectArea is given, items from another project area both
        // raise IllegalArgumentException with no message.
        if (config == null || (optProjectArea != null && !optProjectArea.sameItemId(config.getProjectArea()))) {
            throw new IllegalArgumentException();
        }
        
        return buildAssetConfigurationDTO(
                config,
                repoSrv,
                (ICatalogUpdateService) getService(ICatalogUpdateService.class), 
                (IQueryService) getService(IQueryService.class),
                (IMappingContentService) getService(IMappingContentService.class));
    }
       
    /**
     * Copies request values onto the configuration, rebuilds its search terms when a configuration
     * is supplied, assigns ids for new items, saves and indexes, and optionally syncs with
     * channels; returns the saved item or null on stale data.
     */
    private AssetConfiguration storeConfigurationValues(boolean isUpdate,
            AssetConfiguration config,
            SavedConfigurationParameters param,
            IProjectAreaHandle projectArea,
            ICatalogUpdateService catSrv,
            IRepositoryItemService repoSrv,
            IMappingContentService mpCnSvc) throws TeamRepositoryException, PropertyConstraintException {
        
        // Items from OpData are already working copies; this check makes the method accept a
        // non-working item too.
        if (!config.isWorkingCopy()) {
            config = (AssetConfiguration)config.getWorkingCopy();
        }
        
        // A null configuration leaves the stored search terms and hash code as they are.
        if (param.configuration != null) {
            CrudConfiguration configTree = createRepoItems(
                    projectArea,
                    param.configuration,
                    isUpdate,
                    param.resourceDescriptionIds,
                    config,
                    repoSrv, 
                    catSrv,
                    (IResourceCollectionService) getService(IResourceCollectionService.class),
                    (IQueryService) getService(IQueryService.class),
                    (ISearchTermService) getService(ISearchTermService.class));
            // The hash of the parsed tree is stored so that getMatchingConfiguration can find
            // equal trees with one indexed query.
            config.setConfigHashCode(configTree.hashCode());
        }
                
        // The description is passed through the mapping content service with the flag false on
        // save; buildAssetConfigurationDTO passes true on read.
        config.setDescription(
                mpCnSvc.rewriteContent(
                        param.description,
                        "UTF-8",//$NON-NLS-1$
                        false));
        
        // Name and summary are always overwritten, including with null when the request omits
        // them.
        config.setName(param.name);
        config.setSummary(param.summary);
        
        // Null channelIds keeps the current channels; a non-null array, even an empty one,
        // replaces them entirely.
        if (param.channelIds != null) {
            config.getChannels().clear();
            
            for (final UUID channelId: param.channelIds) {
                config.getChannels().add(ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(channelId, null));
            }
        }
        
        AssetConfiguration returnVal = null;
        
        // Holding the shared generator lock while assigning the id and saving means two new items
        // cannot save at the same time from this service.
        synchronized (g_idGenerator) {
            // An internal id of 0 means none has been assigned yet
            if (config.getInternalId() == 0) {
                // Only new items reach this branch; edited items keep their ids.
                final int internalId = g_idGenerator.getNextId((IQueryService) getService(IQueryService.class));

                config.setInternalId(internalId);

                // A client-supplied external id is used as given; otherwise it is derived from the
                // internal id, for example 42 gives "TE42".
                if (param.externalId != null) {
                    config.setExternalId(param.externalId);
                } else {
                    config.setExternalId(generateExternalId(internalId));
                }
            }
            
            // Saving inside the lock keeps id assignment and the save of that id together.
            try {
                returnVal = saveAssetConfiguration(config);
            } catch (final StaleDataException e) {
                // On stale data the exception is handed to StaleDataUtil with the item type, and
                // returnVal stays null unless that call throws.
                StaleDataUtil.process(config.getItemType(), e, repoSrv);
            }
        }

        // Channel sync runs only when the caller asked for it and did not supply channels itself,
        // and it uses the saved item's id.
        if (param.synchWithChannel && param.channelIds == null) {
        		
            final ISavedConfigurationRestService configSvc = this;
            final IQueryService qSvc = (IQueryService) getService(IQueryService.class);

            ServiceUtils.synchChannelConfiguration(
                    repoSrv,
                    configSvc,
                    catSrv,
                    qSvc,
                    projectArea,
                    returnVal.getItemId(),
                    null,
                    false);
        }
        
        return returnVal;
    }
    
    private AssetConfiguration saveAssetConfiguration(AssetConfiguration assetConfiguration) throws TeamRepositoryException {
        final IRepositoryItemService repositoryItemService = (IRepositoryItemService) this.getService(IRepositoryItemService.class);

        // The item is saved first through TransactionUtils; the full-text entry is built from the
        // saved copy so that it reflects stored values.
        final AssetConfiguration savedAssetConfiguration = (AssetConfiguration) TransactionUtils.saveItem(repositoryItemService, assetConfiguration);
       
        final ArrayList<IInformationArtifact> infoArtifacts = new ArrayList<IInformationArtifact>(1);
        
        infoArtifacts.add(
                new TestEnvironmentInformationArtifact(savedAssetConfiguration, repositoryItemService));

        // Indexing runs in its own runInTransaction call after the save has returned.
        runInTransaction(true, new ITransactionRunnable<Object>() {
            public Object run() throws TeamRepositoryException {
                ((IFullTextService) SavedConfigurationRestService.this.getService(IFullTextService.class)).index(infoArtifacts, true);
                return null;
            }
        });
        
        return savedAssetConfiguration;
    }
    
    /**
     * Prefixes the decimal internal id with EXTERNAL_ID_PREFIX, for example 7 becomes "TE7".
     */
    private String generateExternalId(int internalId) {
        return new StringBuilder(EXTERNAL_ID_PREFIX).append(Integer.toString(internalId)).toString();
    }
    
    /**
     * Looks up one configuration in a project area by external or internal id and returns its
     * handle, or null when nothing matches.
     */
    private AssetConfigurationHandle getById(final IProjectAreaHandle projectArea, boolean externalId, String id, boolean getIfDeleted) throws TeamRepositoryException {
        final IQueryService queryService = (IQueryService) getService(IQueryService.class);
        final AssetConfigurationQueryModel model = AssetConfigurationQueryModel.ROOT;
        final IItemQuery configQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        final ArrayList<Object> queryParams = new ArrayList<Object>(getIfDeleted ? 2 : 3);
        
        IPredicate predicate = model.projectArea()._eq(configQuery.newItemHandleArg());
        queryParams.add(projectArea);
        
        final IPredicate idPredicate;
        final Object idObject;
        
        // External ids are matched as strings; internal ids are parsed with Integer.parseInt, so a
        // non-numeric internal id throws NumberFormatException.
        if (externalId) {
            idPredicate = model.externalId()._eq(configQuery.newStringArg());
            idObject = id;
        } else {
            idPredicate = model.internalId()._eq(configQuery.newIntegerArg());
            idObject = Integer.parseInt(id);
        }
        
        predicate = predicate._and(idPredicate);
        queryParams.add(idObject);

        // Unless getIfDeleted is set, the deleted flag is bound as an argument and required to be
        // false.
        if (!getIfDeleted) {
            predicate = predicate._and(model.deleted()._eq(configQuery.newBooleanArg()));
            queryParams.add(false);
        }
        
        configQuery.filter(predicate);
        configQuery.distinct();

        // Page size 1, since only the first match is used.
        final IItemQueryPage queryPage = queryService.queryItems(configQuery, queryParams.toArray(), 1);

        // If several items share an id, the first handle returned by the query wins.
        return queryPage.getResultSize() == 0 ?
                null :
                (AssetConfigurationHandle) queryPage.getItemHandles().get(0);
    }
    
    /**
     * Rebuilds one configuration tree from stored search terms, taking the first part of each
     * term's configuration, and serializes it to JSON; when optOutputList is given, the term ids
     * are appended to it in the same order.
     */
    private static String buildSerializedJsonFromRepoRecords(IProjectAreaHandle projectArea,
            List<ISearchTermHandle> inputList, List<UUID> optOutputList, IRepositoryItemService rSvc, ICatalogUpdateService catSvc, IQueryService qSvc)
            throws TeamRepositoryException {
 
        // Starts empty, so an empty term list serializes an empty configuration.
        final CrudConfiguration overallConfig = new CrudConfiguration();
        
        int toIndex;
        final int listSize = inputList.size();
        // Terms are fetched in chunks of MAX_ITEMS; with 3000 terms, one fetch gets 2048 and a
        // second gets 952.
        for (int cursor = 0; cursor < listSize; cursor = toIndex) {
            toIndex = Math.min(cursor + MAX_ITEMS, listSize);
            final int length = toIndex - cursor;
            
            // subList(cursor, toIndex) picks out this chunk, and items[i] below lines up with
            // termHandles[i].
            ISearchTermHandle [] termHandles = inputList.subList(cursor, toIndex).toArray(new ISearchTermHandle[length]);
            IItem[] items = rSvc.fetchItems(termHandles, IRepositoryItemService.COMPLETE);
            for (int i = 0; i < length; ++i) {
                // Ids are recorded in part order, which is the order createRepoItems expects for
                // resourceDescriptionIds on a later update.
                if (optOutputList != null) {
                    optOutputList.add(termHandles[i].getItemId());
                }
                
                // The fetched items are cast to SearchTerm, so the list must hold only search term
                // handles.
                final SearchTerm term = (SearchTerm) items[i];

                final CrudConfiguration innerConfig = ConfigUtils.configFromSearchTerm(term, rSvc);
                
                // Only the first part of each search term's configuration is used
                overallConfig.addConfigurationPart(innerConfig.getConfigurationPart(0));
            }
        }
        
        // The combined tree is serialized with the project area's catalog context.
        return ConfigUtils.configToJSONString(
                catSvc,
                qSvc,
                rSvc,
                projectArea,
                overallConfig);
    }
    
    /**
     * Parses the JSON configuration, saves one new search term per configuration part, sends
     * update or removal notices for the old terms, and replaces configItem's term list with the
     * new handles; the caller must save configItem afterwards.
     */
    private static CrudConfiguration createRepoItems(IProjectAreaHandle projectArea, String jsonSerializedConfig, boolean isUpdate, 
            UUID [] resourceDescriptionIds, AssetConfiguration configItem,
            IRepositoryItemService rSvc, ICatalogUpdateService catSvc,
            IResourceCollectionService rcSvc, IQueryService qSvc,
            ISearchTermService stSvc) throws TeamRepositoryException {
        // Parse failures surface here, before any search term is saved.
        final CrudConfiguration config = (CrudConfiguration) ConfigUtils.configFromJSONString(
                catSvc,
                qSvc,
                rSvc,
                projectArea,
                jsonSerializedConfig);
        
        final int numParts = config.getConfigurationPartCount();
        final HashSet<UUID> updatedIds = new HashSet<UUID>();
        ArrayList<ISearchTermHandle> newListOfTerms = new ArrayList<ISearchTermHandle>();
        
        // These are the item's current terms; they are read before the list is cleared, because
        // the removal notices below need them.
        List<ISearchTermHandle> configsSearchTerms = configItem.getSearchTerms();
        
        // Check to see if any of the Search Terms are referenced by a Local Requirement Descriptions (LRD)
        if (isUpdate) {
            // for each term we look at see if a LRD references it
            // because we assume all configuration parts have a LRD associated with it we just need to find 1
            for (ISearchTermHandle term : configsSearchTerms) {
                // The loop ends with isUpdate true as soon as any current term is referenced, and
                // false if none is; with no current terms the loop does not run and isUpdate keeps
                // the caller's value.
                if (rcSvc.isResourceDescriptionReferenced(term)) {
                    isUpdate = true;
                    break;
                } else {
                    isUpdate = false;
                }
            }
        }
        
        // let's do a quick sanity check to ensure that the number of configuration parts
        // is equal to the number of incoming resource description IDs, otherwise we can't match
        // them up.
        if(isUpdate && numParts != resourceDescriptionIds.length) {
            // On an update the client must send exactly one resource description id per part, in
            // part order, or no term is saved.
            throw new IllegalArgumentException(); 
        }
        
        // Create or retrieve the list of Resource Description IDs depending on isUpdate
        final UUID[] stId = new UUID [numParts];
        // part, handle and stId are parallel arrays indexed by part number.
        final ConfigurationPartMetadata [] part = new ConfigurationPartMetadata[numParts];
        final IItemHandle[] handle = new IItemHandle[numParts];
        for (int i=0;i<numParts;++i) {
            // On an update each part keeps the id the client sent; otherwise every part gets
            // NEW_LRD_ID and takes the new-term path below.
            stId[i] = isUpdate ? resourceDescriptionIds[i] : NEW_LRD_ID;
            part[i] = config.getConfigurationPart(i);
            handle[i] = ISearchTerm.ITEM_TYPE.createItemHandle(stId[i], null);
        }
        
        // Fetch the Resource Descriptions in chunks of MAX_ITEMS
        IItem[] items = new IItem[numParts];
        // Same MAX_ITEMS chunking as elsewhere; each chunk is copied into items at the same
        // offset, so items[i] matches part i.
        int toIndex;
        final int listSize = numParts;
        for (int cursor = 0; cursor < listSize; cursor = toIndex) {
            toIndex = Math.min(cursor + MAX_ITEMS, listSize);
            final int length = toIndex - cursor;
            final IItem[] subItems;
            final IItemHandle[] subHandle;
            subHandle = new IItemHandle[length];
            System.arraycopy(handle, cursor, subHandle, 0, length);
            subItems = rSvc.fetchItems(subHandle, IRepositoryItemService.COMPLETE);
            System.arraycopy(subItems, 0, items, cursor, length);
        }
        
        // Process the Resource Descriptions and send notifications
        for (int i=0;i<numParts;++i) {
            // A new term item is created for every part, even when one existed before; the old
            // term is only used for the update notice.
            final SearchTerm term = (SearchTerm) ISearchTerm.ITEM_TYPE.createItem();
            // Fills the new term from the configuration part, resolving references in the project
            // area.
            ConfigUtils.configPartToSearchTerm(
                    term,
                    (ConfigurationPart) part[i],
                    qSvc,
                    rSvc,
                    projectArea);

            // The returned handle from the save is kept, since it is what goes into the
            // configuration's new list.
            final ISearchTerm updatedTerm = stSvc.save(term);

            newListOfTerms.add(updatedTerm);

            // Parts with a real id record that id and send an update notice from the old term to
            // the new one; parts with NEW_LRD_ID send none.
            if (!NEW_LRD_ID.equals(stId[i])) {
                final SearchTerm oldSearchTerm = (SearchTerm) items[i].getWorkingCopy();
                
                updatedIds.add(oldSearchTerm.getItemId());
                rcSvc.notifyUpdatededResourceDescription(oldSearchTerm, updatedTerm);
            }
        }
    
        // Find all of the Resource Descriptions that were removed from this configuration and send notifications
        // Note: a null new handle means we removed the Resource Description
        for (ISearchTermHandle preExistingHandle : configsSearchTerms) {
            // Any current term whose id no part reused is reported with a null replacement; for
            // example current terms A, B and C with incoming ids A and C report B as removed.
            if (!updatedIds.contains(preExistingHandle.getItemId())) {
                rcSvc.notifyUpdatededResourceDescription(preExistingHandle, null);
            }
        }
        
        // The list is cleared and refilled in part order, so the saved configuration's term order
        // matches the JSON's part order.
        configsSearchTerms.clear();
        configsSearchTerms.addAll(newListOfTerms);       

        return config;
    }
    
    /**
     * Holds the services and the item for one create or edit operation; it is built before the
     * process service runs so the item's project area is known.
     */
    private static final class OpData {
        private final IRepositoryItemService m_repoSvc;
        private final ICatalogUpdateService m_catSvc;
        private final IQueryService m_qSvc;
        private final IMappingContentService m_mpCnSvc;
        private final SavedConfigurationParameters m_param;
        private final AssetConfiguration m_config;
        private final SavedConfigurationRestService m_svc;
                
        public OpData(SavedConfigurationRestService svc, SavedConfigurationParameters param) throws TeamRepositoryException {
            m_svc = svc;
            m_param = param;

            m_repoSvc = (IRepositoryItemService) svc.getService(IRepositoryItemService.class);
            m_catSvc = (ICatalogUpdateService) svc.getService(ICatalogUpdateService.class);
            m_qSvc = (IQueryService) svc.getService(IQueryService.class);
            m_mpCnSvc = (IMappingContentService) svc.getService(IMappingContentService.class);

            // With an id, the item is fetched at the state given by stateId and turned into a
            // working copy; without one, a new item is created.
            if (m_param.id != null) {
                final AssetConfigurationHandle handle = (AssetConfigurationHandle) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(m_param.id, m_param.stateId);
                m_config = (AssetConfiguration) m_repoSvc.fetchState(handle, null).getWorkingCopy();
            } else {
                // New items start not deleted and in the request's project area; ids are assigned
                // later in storeConfigurationValues.
                m_config = (AssetConfiguration) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItem();
                m_config.setDeleted(false);
                m_config.setProjectArea(RestUtils.getProjectAreaHandle(m_param.projectAreaItemId));
            }
        }
    }
    
    /**
     * Inner class so that it can look up services through the enclosing service; it captures the
     * working copy that DELETE_OP will archive.
     */
    private final class DeleteOpData {
        private final AssetConfiguration m_workingCopy;
        private final IRepositoryItemService m_repoSvc;
        private final IFullTextService m_ftSvc;
        
        public DeleteOpData(AssetConfigurationHandle handle) throws TeamRepositoryException {
            m_repoSvc = (IRepositoryItemService) SavedConfigurationRestService.this.getService(IRepositoryItemService.class);
            m_ftSvc = (IFullTextService) getService(IFullTextService.class);
            // The item is fetched with a null property list and made a working copy here, outside
            // the operation, so its project area can select the process rules.
            m_workingCopy = (AssetConfiguration) m_repoSvc.fetchItem(handle, null).getWorkingCopy();
        }
    }
    
    /**
     * Builds a complete DTO: rebuilds the JSON from the search terms, fills resource description
     * ids in the same pass, rewrites the description for reading, and adds the channels that are
     * not archived.
     */
    private static AssetConfigurationDTO buildAssetConfigurationDTO(AssetConfiguration savedConfig,
            IRepositoryItemService rSvc, ICatalogUpdateService catSvc, IQueryService qSvc, IMappingContentService mpCnSvc)
                    throws TeamRepositoryException {
        final AssetConfigurationDTO ret = RestFactory.eINSTANCE.createAssetConfigurationDTO();
        
        // ret.getResourceDescriptionIds() is passed as the output list, so the DTO's ids end up in
        // the same order as the parts of its configuration.
        ret.setConfiguration(
                buildSerializedJsonFromRepoRecords(
                        savedConfig.getProjectArea(),
                        savedConfig.getSearchTerms(),
                        ret.getResourceDescriptionIds(),
                        rSvc,
                        catSvc,
                        qSvc));        
        // The flag true here is the read-side counterpart of the false used when storing the
        // description.
        ret.setDescription(
                mpCnSvc.rewriteContent(
                        savedConfig.getDescription(),
                        "UTF-8",//$NON-NLS-1$
                        true));
        ret.setId(savedConfig.getItemId());
        // The state id is resolved through CommonUtils rather than read off the item.
        ret.setStateId(CommonUtils.resolveStateId(savedConfig, rSvc));
        ret.setName(savedConfig.getName());
        ret.setSummary(savedConfig.getSummary());
        ret.setIsDeleted(savedConfig.isDeleted());
        
        final List<ChannelHandle> channelHandles = savedConfig.getChannels();

        // Each channel is fetched one by one; archived channels are skipped, so the DTO's
        // isDeleted is always false for the channels it lists.
        for (final ChannelHandle channelH: channelHandles) {
            final Channel channel = (Channel) rSvc.fetchItem(channelH, null);
            
            if (!channel.isDeleted()) {
                final ChannelDTO dto = RestFactory.eINSTANCE.createChannelDTO();
                
                dto.setId(channel.getItemId());
                dto.setIsDeleted(channel.isDeleted());
                dto.setName(channel.getName());
                dto.setStateId(channel.getStateId());
                
                ret.getChannels().add(dto);
            }
        }
        
        return ret;
    }


	/**
	 * Returns a new restore handler bound to this service on every call; the raw cast adapts it to
	 * the generic return type.
	 */
	@Override
	public RestoreHandler<AssetConfiguration> getRestoreHandler() {
		return (RestoreHandler) new AssetConfigurationRestoreHandler(this);
	}


	/**
	 * Returns a new purge handler bound to this service on every call, with the same raw cast.
	 */
	@Override
	public PurgeHandler<AssetConfiguration> getPurgeHandler() {
		return (PurgeHandler) new AssetConfigurationPurgeHandler(this);
	}
}

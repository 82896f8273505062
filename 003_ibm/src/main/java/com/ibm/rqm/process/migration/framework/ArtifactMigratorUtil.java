package com.ibm.rqm.process.migration.framework;

import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.QueryDataHelper;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService.ItemHistoryRecord;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repository.service.vvc.query.IBaseConfigurationQueryModel.IConfigurationQueryModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A number of helper functions for use by migrators 
 */
public class ArtifactMigratorUtil {

	/**
	 * Logger name required for tracing
	 */
	public static final Log ASYNC_MIGRATION_LOGGER = LogFactory.getLog("com.ibm.rqm.asynchronous.migration.framework"); //$NON-NLS-1$

	/**
	 *  A lazily initialized holder for queries that do not change.
	 */
	private static class QueryHelperSingleton {

		/**
		 * Built once, on the first getAllStreams call, because the holder class loads lazily; the
		 * isMultiFGCEnabled check is therefore read only at that moment.
		 */
		private static final IItemQuery ALL_STREAMS = createAllStreamsQuery();

		private static IItemQuery createAllStreamsQuery() {
			IConfigurationQueryModel queryModel = IConfigurationQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
			IPredicate predicate = null;
			
			// The type code compared depends on whether multi-FGC is enabled; archived
			// configurations are left out and results come oldest first.
			if (CommonUtils.isMultiFGCEnabled()) {
				predicate = queryModel.type()._eq(4);
			} else {
				predicate = queryModel.type()._eq(0);
			}
			 
			predicate = predicate._and(queryModel.archived()._isFalse());
			query.filter(predicate);
			query.orderByAsc(queryModel.creationTime());
			return query;
		}

		
		public static IConfiguration[] getAllStreams(IRepositoryItemService repositoryItemService,
                IQueryService queryService) throws TeamRepositoryException {
            // Fetches pages of 2048 and gathers every page, so the whole result is held in memory.
            IItemQueryPage page = queryService.queryItems(ALL_STREAMS, new Object[0], 2048);
            List<IItem> results = CommonUtils.getAllItemsForPages(page, repositoryItemService, queryService);
            return results.toArray(new IConfiguration[results.size()]);
		}
	}
	
	/**
	 * Query the repository for an array of all streams.
	 */
	public static IConfiguration[] getAllStreams(IRepositoryItemService repositoryItemService,
			IQueryService queryService) throws TeamRepositoryException {
		return QueryHelperSingleton.getAllStreams(repositoryItemService, queryService);
	}

    /**
     * Get all of the states for the current item in the supplied configuration, starting from
     * the current state of the item until (and not including) the endState UUID provided.
     * 
     * Normally, this should walk through item history list.
     * However, in the special case of the Primordial stream, the item history list
     * will be truncated to not go back "beyond" the migration.
     * In this case, follow the predecessor states until you get to the endState UUID.
     * 
     * 
     * @param endState where to stop building list of states. If not found in history
     * then follow the history from the primordial stream until the endState is found or the end of history is found.
     * 
     * @throws IllegalArgumentException if the end state not found.
     */
    public static List<IConfigurationAwareItemHandle> getAllStatesFromCurrentBackwardsUntil(IConfigurationAwareItemHandle itemHandle, UUID endState,
            IConfiguration configuration, IQueryService queryService,
            IRepositoryItemService repositoryItemService, IConfigurationAwareRepositoryItemService itemService)
    throws TeamRepositoryException {

        boolean endStateFound = false;

        List<IConfigurationAwareItemHandle> foundStates = new ArrayList<IConfigurationAwareItemHandle>();

        Map<IConfigurationHandle, List<ItemHistoryRecord<IConfigurationAwareItemHandle>>> mapHistory =
            itemService.getItemHistory(itemHandle, new IConfigurationHandle[] { configuration });

        // The history list is assumed to be present for this configuration; a missing entry throws
        // NullPointerException in the loop.
        List<ItemHistoryRecord<IConfigurationAwareItemHandle>> historyList = mapHistory.get(configuration);

        //First step, gather up all the states starting with current, and stopping when finding a state with UUID equal to endState
        for (ItemHistoryRecord<IConfigurationAwareItemHandle> historyRecord : historyList) {
            if (historyRecord.stateHandle.getStateId().equals(endState)) {
                endStateFound = true;
                break;
            } 
            foundStates.add(historyRecord.stateHandle);
        }

        if (!endStateFound) {
            // Predecessors are followed only for the primordial stream; in any other stream a
            // missing endState goes straight to the exception.
            if (ArtifactMigratorUtil.isPrimordialStream(configuration, queryService, repositoryItemService)) {
                // Update didn't happen in this stream, and this stream is primordial - we hit the truncated history, so go backward in time via predecessors in a special way.

                ItemHistoryRecord<IConfigurationAwareItemHandle> lastHistoryRecord = historyList.get(historyList.size() -1 );
                IAuditableHandle previousState = (IAuditableHandle) lastHistoryRecord.stateHandle;

                do {
                    previousState = getPredecessor(previousState, repositoryItemService);
                    // A null predecessor means the start of history, which leads to the exception
                    // below.
                    if (previousState == null) {
                        break;
                    }
                    if (previousState.getStateId().equals(endState)) {
                        endStateFound = true;
                        break;
                    }
                    foundStates.add((IConfigurationAwareItemHandle)previousState);

                } while (previousState != null);

            }

        }

        // Thrown whether endState was missed in the history or in the predecessor chain.
        if (!endStateFound) {
            throw new IllegalArgumentException("A previous state " + endState + " was not found in item history " + itemHandle + " in configuration " + configuration.getItemHandle()); 
        }

        return foundStates;

    }

    private static IAuditableHandle getPredecessor(IAuditableHandle startingState, IRepositoryItemService itemService) throws TeamRepositoryException {
        IAuditable auditable = itemService.fetchState(startingState, IRepositoryItemService.COMPLETE);
        return (IAuditableHandle) auditable.getPredecessorState();
    }


	/**
	 * True when the project-wide ConfigurationDefault row (no contributor) of the stream's project
	 * area refers to this stream.
	 */
	public static boolean isPrimordialStream(IConfiguration stream, final IQueryService queryService, IRepositoryItemService repositoryItemService) throws TeamRepositoryException {

		final AtomicBoolean isPrimordial = new AtomicBoolean(false);
		
		IProjectAreaHandle projectHandle = getProjectFromConfiguration(stream, repositoryItemService);

		ItemType configDefaultType = ItemUtil.itemTypeFor("ConfigurationDefault", "com.ibm.rqm.configmanagement"); //$NON-NLS-1$ //$NON-NLS-2$
		IDynamicQueryModel queryModel = (IDynamicQueryModel)ItemUtil.getQueryModel(configDefaultType);
		IDynamicQueryModel projectAreaQueryModel = (IDynamicQueryModel) queryModel.getReference("projectArea"); //$NON-NLS-1$
		IDynamicQueryModel configurationQueryModel = (IDynamicQueryModel) queryModel.getReference("configuration"); //$NON-NLS-1$

		QueryDataHelper queryHelper = new QueryDataHelper(queryService, queryModel);

		queryHelper._and(((IUUIDField)projectAreaQueryModel.getField("itemId"))._eq(queryHelper.query().newUUIDArg())); //$NON-NLS-1$
		queryHelper.addParameter(projectHandle.getItemId());
		queryHelper._and(((IUUIDField)configurationQueryModel.getField("itemId"))._eq(queryHelper.query().newUUIDArg())); //$NON-NLS-1$
		queryHelper.addParameter(stream.getItemId());
		queryHelper._and(queryModel.getReference("contributor").getField("itemId")._isNull()); //$NON-NLS-1$ //$NON-NLS-2$

		// One row is enough to answer the question, so the query stops after it.
		queryHelper.query().setResultLimit(1);

		queryHelper.executeDataQuery(projectAreaQueryModel.getField("itemId"), new QueryDataHelper.DataQueryCollector() { //$NON-NLS-1$

			@Override
			public void handleRow(IDataRow row) throws TeamRepositoryException {
				// The collector runs inside the query, so the result goes through a final holder
				// rather than a local variable.
				isPrimordial.set(true);
			}

		});

		return isPrimordial.get();

	}

	/**
	 * Confirm that all the states of the migrated item are current in at least one of the active baselines.
	 */
	public static boolean allStatesCurrentWithinAnyBaselines(IQualityManagerConfigurationExecutionService configurationService,
	        List<IConfigurationAwareItemHandle> statesOfMigratedItem, List<IConfiguration> baselines, IConfigurationAwareRepositoryItemService itemService) throws TeamRepositoryException {

	    for (IConfigurationAwareItemHandle migratedItemState : statesOfMigratedItem) {

	        boolean includedInMigratedBaseline = false;

	        // is migrated state was current in any baseline:
	        for (IConfiguration baseline : baselines) {
	            if (isStateCurrentStateInBaseline(configurationService, baseline, migratedItemState)) {
	                includedInMigratedBaseline = true;
	                break;
	            }
	        }

	        if (!includedInMigratedBaseline) {
	            return false;
	        }
	    }

	    return true;
	}

	public static boolean isStateCurrentStateInBaseline(IQualityManagerConfigurationExecutionService configurationService, IConfiguration baseline,
	        IConfigurationAwareItemHandle stateHandle) throws TeamRepositoryException {

	    // Assumes fetchItem returns an item; a null result throws NullPointerException on the next
	    // line.
	    IItem currentInBaseline = configurationService.fetchItem(baseline, stateHandle);

	    return stateHandle.getStateId().equals(currentInBaseline.getStateId());
	}

	/**
	 * Find the project associated with this configuration.
	 */
	public static IProjectAreaHandle getProjectFromConfiguration(IConfiguration stream, IRepositoryItemService itemService) throws TeamRepositoryException {
		// Loads the whole component only to read its project area id.
		IComponent component = (IComponent) itemService.fetchItem(stream.getComponent(), IRepositoryItemService.COMPLETE);
		return (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(component.getProjectAreaId(), null);
	}



}

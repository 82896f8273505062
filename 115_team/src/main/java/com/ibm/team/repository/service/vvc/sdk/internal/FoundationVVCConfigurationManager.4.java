package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.vvc.DeliveredChangeUpdatesTaskInput;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverOperationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseComponentQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.LocalConfigurationManagementParticipant;
import com.ibm.team.repository.service.vvc.MigrationVersionInfo;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EObject;

public class FoundationVVCConfigurationManager extends AbstractService implements
		IInternalConfigurationManagementService,
			ILocalConfigurationManagementService {

	public final static String PUBLIC_CLASS_NAME = ILocalConfigurationManagementService.class
	.getName() + ".";

	public final static String PRIVATE_CLASS_NAME = IInternalConfigurationManagementService.class
	.getName() + ".";

	Logger LOGGER = Logger.getLogger(FoundationVVCConfigurationManager.class);

	private LocalConfigurationManagementParticipant localConfigurationParticipant = null;
	private LocalConfigMgmtCacheManager cacheManager;

	/**
	 * Migration-only variant of updateConfiguration: it adds versions with a caller-supplied
	 * change set time and creator and never removes concepts.
	 */
	public void updateConfigurationHistorical2(String configurationId, String updateTitle,
			Map<String , MigrationVersionInfo > versionAdditions,
			ConceptFilters conceptFilter,
			Timestamp changeSetCreationTime, IContributorHandle changesetCreator) throws TeamRepositoryException {

		long start = startCounter();

		try {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Update historical configuration data: " + configurationId
						+ " updateTitle: " + updateTitle
						+ " versionAdditions:" + versionAdditions.size());

			// Rejected outside migration mode so that historical timestamps cannot be written on a
			// live server.
			if (!FoundationVVCConfigurationManager.isMigrationInProgress()) {
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			}

			if (configurationId == null)
				throw new TeamRepositoryException("configurationId must not be null");

			if (versionAdditions == null) {
				throw new TeamRepositoryException("either addedVersions or removedVersions must not be null");
			}

			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);

			if (configuration == null)
				throw new ItemNotFoundException("Configuration not found: "+configurationId);

			// Copied into a map typed by the wider version interface so it fits the internal
			// update signature.
			Map<String, IVersionInfo> versions = new HashMap<String, IVersionInfo>();
			versions.putAll(versionAdditions);

			internalUpdateConfiguration(configurationId, versions, null , conceptFilter, updateTitle,
					changeSetCreationTime, changesetCreator);

		} finally {
			// The counter is updated in finally, so failed calls are timed as well; the name
			// recorded drops the trailing "2".
			updateCounter(PUBLIC_CLASS_NAME+"updateConfigurationHistorical", start);
		}
	}

	/**
	 * At least one of addedVersions or removedConcepts must be non-null; the other may be null.
	 */
	public void updateConfiguration(String configurationId, String updateTitle,
			Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts,
			ConceptFilters conceptFilter) throws TeamRepositoryException {

		long start = startCounter();

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Update Configuration: " + configurationId
					+ " updateTitle: " + updateTitle);

		if (configurationId == null)
			throw new TeamRepositoryException("configurationId must not be null");

		if (addedVersions == null && removedConcepts == null) {
			throw new TeamRepositoryException("either addedVersions or removedVersions must not be null");
		}

		Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);

		if (configuration == null)
			throw new ItemNotFoundException("Configuration not found: "+configurationId);

		internalUpdateConfiguration(configurationId, addedVersions, removedConcepts, conceptFilter, updateTitle);

		// Unlike the historical variant, the counter is skipped when any check or the update
		// throws.
		updateCounter(PUBLIC_CLASS_NAME+"updateConfiguration", start);
	}


	public boolean isStreamNameUnique(String streamName, String parentComponentId) throws TeamRepositoryException {

		long start = startCounter();

		if (streamName == null)
			throw new TeamRepositoryException("streamName is null");
		
		if (parentComponentId == null)
			throw new TeamRepositoryException("parentComponentId is null");
		
		boolean result = false;

		Component component = cacheManager.getComponentFromCache(parentComponentId);
		if (component == null)
			throw new ItemNotFoundException("Component does not exist:"+parentComponentId);

		// 0 is the stream configuration type value
		result = isConfigurationUnique(streamName, 0, component);

		updateCounter(PUBLIC_CLASS_NAME+"isStreamNameUnique", start);

		return result;
	}

	public boolean isComponentNameUnique(String componentName) throws TeamRepositoryException {

		long start = startCounter();

		if (componentName == null)
			throw new TeamRepositoryException("componentName is null");
		
		boolean found = isComponentUnique(componentName);
		
		updateCounter(PUBLIC_CLASS_NAME+"isComponentNameUnique", start);
		
		return found;
	}

	public boolean isBaselineNameUnique(String baselineName, String parentComponentId) throws TeamRepositoryException {

		long start = startCounter();

		if (baselineName == null)
			throw new TeamRepositoryException("streamName is null");
		
		if (parentComponentId == null)
			throw new TeamRepositoryException("parentComponentId is null");
		
		boolean result = false;

		Component component = cacheManager.getComponentFromCache(parentComponentId);
		if (component == null)
			throw new ItemNotFoundException("Component does not exist:"+parentComponentId);

		// 1 is the baseline configuration type value
		result = isConfigurationUnique(baselineName, 1, component);

		updateCounter(PUBLIC_CLASS_NAME+"isBaselineNameUnique", start);

		return result;
	}

	/**
	 * True when no configuration of this name and type exists in the component. Only one row is
	 * fetched because existence is all that matters.
	 */
	private boolean isConfigurationUnique(final String name, final int configType, final Component component) throws TeamRepositoryException {
		IDataQuery query = getDataQueryConfigurationByTitleAndComponentAndType();

		Object[] queryParams = new Object[] { name, configType, component};
		query.setResultLimit(1);

		IDataQueryResult queryResult = (IDataQueryResult) getServerQueryService()
			.queryData(query, queryParams);

		boolean result = false;

		try {
			// Any single matching row means the name is taken.
			result = (!queryResult.hasNext());
		} finally {
			queryResult.close();
		}

		return result;
	}
	
	/**
	 * Component names are checked across all components, not within one project area.
	 */
	private boolean isComponentUnique(final String name) throws TeamRepositoryException {
		IDataQuery query = getDataQueryComponentByTitle();

		Object[] queryParams = new Object[] { name};
		query.setResultLimit(1);

		IDataQueryResult queryResult = (IDataQueryResult) getServerQueryService()
			.queryData(query, queryParams);

		boolean result = false;

		try {
			result = (!queryResult.hasNext());
		} finally {
			queryResult.close();
		}

		return result;
	}

	private IDataQuery getDataQueryConfigurationByTitleAndComponentAndType() {

		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

		IPredicate filter = model.name()._eq(query.newStringArg())._and(
				model.type()._eq(query.newEnumArg()))._and(
						model.component()._eq(query.newItemHandleArg()));

		query.filter(filter);
		query
		.select(new ISelectionElement[] { model
				.id() });
		return query;
	}

	private IDataQuery getDataQueryComponentByTitle() {

		BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

		IPredicate filter = model.name()._eq(query.newStringArg());

		query.filter(filter);
		query
		.select(new ISelectionElement[] { model
				.id() });
		return query;
	}

	private void internalCreateConfiguration(Configuration newConfiguration, String parentConfigurationId,
			String componentId, String configurationTypeString, String title, String description)
	throws TeamRepositoryException {

		if (configurationTypeString == null)
			throw new TeamRepositoryException("configurationTypeString may not be null");

		// Type values: 0 stream, 1 baseline, 2 change set; 3 may not be created here
		ConfigurationType configurationType = ConfigurationType.get(configurationTypeString);
		if (configurationType == null) {
			throw new TeamRepositoryException("Illegal value for configurationTypeString:  "+configurationTypeString);
		}
		else if (configurationType.getValue() == 3)
		{
			throw new TeamRepositoryException("May not create a configuration of type "+configurationType.getLiteral());
		}

		if (parentConfigurationId == null && componentId == null)
			throw new TeamRepositoryException("parentConfigurationId may be null only if component id is not null.");
		
		// Only a stream (type 0) may be rooted directly on a component; every other type needs a
		// parent.
		if (parentConfigurationId == null && configurationType.getValue() != 0) {
			throw new TeamRepositoryException("parentConfigurationId may be null only if configurationType is CONFIG_TYPE_WORKSPACE");
		}

		if ( cacheManager.getConfigurationFromCache(newConfiguration.getId()) != null )
			throw new TeamRepositoryException("configurationId already exists: "+newConfiguration.getId());

		// The timestamp is taken before the parent checks, so it is used only when the caller did
		// not preset a creation time.
		Timestamp creationTimestamp = getNextTimestamp();

		Configuration parent = null;

		if (parentConfigurationId != null) {
			parent = cacheManager.getConfigurationFromCache(parentConfigurationId);
			// The parent is read from the cache without a null check, so an unknown
			// parentConfigurationId fails with a NullPointerException rather than
			// ItemNotFoundException.
			if (configurationType.getValue() == 0 && !parent.isBaseline()) {
				throw new TeamRepositoryException("Streams can only inherit from baselines");
			}
			if (configurationType.getValue() == 1 && !parent.isStream()) {
				throw new TeamRepositoryException("Baselines can only inherit from streams");
			}
			if (configurationType.getValue() == 2 && !parent.isStream()) {
				throw new TeamRepositoryException("Change sets can only inherit from streams");
			}
			// An archived parent is allowed only when the new configuration is itself archived.
			if (parent.isArchived() && !newConfiguration.isArchived()) {
				throw new TeamRepositoryException("Cannot create a new configuration with an archived parent");
			}
		}

		if (parent != null) { 
			newConfiguration.setParent(parent);
			newConfiguration.setComponent(parent.getComponent());
			if (configurationType.getValue() == 1) {
				// A new baseline copies its stream's dependents; if the stream has none, the
				// dependents of the stream's own full parent are copied instead. Nothing is copied
				// when both lists are empty or that parent is not cached.
				List<Configuration> parentDependents = parent.getDependents();
				if (parentDependents != null && !parentDependents.isEmpty()) {
					newConfiguration.getDependents().addAll(parentDependents);
				} else {
					// Reassigning parent here also changes the parent passed on below; since only
					// baselines reach this branch and only streams start delivered-change updates,
					// that later step is unaffected.
					parent = cacheManager.getConfigurationFromCache(parent.getFullParent());
					if (parent != null) {
						parentDependents = parent.getDependents();
						if (parentDependents != null && !parentDependents.isEmpty()) {
							newConfiguration.getDependents().addAll(parentDependents);
						}
					}
				}
			}
		} else {
			ComponentHandle componentHandle = cacheManager.getComponentFromCache(componentId);
			if (componentHandle == null) {
				throw new TeamRepositoryException("The component "+componentId+" does not exist");

			}
			newConfiguration.setComponent(componentHandle);
		}

		newConfiguration.setContextId(IContext.PUBLIC);

		if (newConfiguration.getCreationTime() == null) {
			newConfiguration.setCreationTime(creationTimestamp);
		}
		if (newConfiguration.getCreator() == null) {
			newConfiguration.setCreator(getAuthenticatedContributor());
		}
		newConfiguration.setType(configurationType);

		if (title != null) {
			newConfiguration.setName(title);
		}
		if (description != null) {
			newConfiguration.setDescription(description);
		}
		// Baselines are fixed once created, so they are saved as immutable.
		if (configurationType.getValue() == 1) {
			newConfiguration.setImmutable(true);
		}
		Configuration updatedConfig = (Configuration) getRepositoryItemService().saveItem(newConfiguration);

		// The cache is refreshed with the saved item, not the argument, so later cache reads see
		// the state the repository returned.
		cacheManager.handleReplaceConfiguration(updatedConfig);
		// Only a stream created from a baseline starts delivered-change processing; a root stream
		// has no parent and starts none.
		if (updatedConfig.isStream() && parent != null) {
			initiateDeliveredChangeUpdates(updatedConfig, parent);
		}
	}

	/**
	 * Records the creation of a stream as a completed deliver from its parent baseline, then
	 * queues an asynchronous task that runs after the outermost transaction ends. The asserts
	 * state the required caller contract: a stream whose parent is the given baseline.
	 */
	private void initiateDeliveredChangeUpdates(Configuration newStream, Configuration parentBaseline)
			throws TeamRepositoryException {
		assert newStream != null;
		assert newStream.isStream();
		assert parentBaseline != null;
		assert parentBaseline.isBaseline();
		assert newStream.getParent().getItemId().equals(parentBaseline.getItemId());

		DeliverSession session = (DeliverSession)IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getDeliverSession().getName(), "com.ibm.team.vvc").createItem();

		// The session takes the stream's creation time so that it lines up with the stream it
		// describes.
		session.setCreationTime(newStream.getCreationTime());
		session.setContextId(IContext.PUBLIC);
		session.setType(DeliverOperationType.DELIVER_LITERAL);
		session.setSource(parentBaseline);
		session.setTarget(newStream);
		session.setTitle(newStream.getName());

		session.setState(DeliverSessionState.DELIVERED_LITERAL);

		// The session must be saved before its item id is put into the task input.
		getRepositoryItemService().saveItem(session);

		DeliveredChangeUpdatesTaskInput taskInput = new DeliveredChangeUpdatesTaskInput(session.getItemId().getUuidValue());
		getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", "DeliveredChangeUpdatesAsyncTask", new EObject[] { taskInput });
	}

	public String getConfigurationTitle(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		String title = null;

		if (configurationId == null)
			throw new TeamRepositoryException("Illegal value for configurationId: null");

		Configuration config = cacheManager.getConfigurationFromCache(configurationId);

		if (config != null) {
			title = config.getName();
		} else {
			throw new ItemNotFoundException("configurationId does not exist: "+configurationId);
		}

		updateCounter(PUBLIC_CLASS_NAME+"getConfigurationTitle", start);

		return title;
	}

	public String getComponent(String configurationId) throws TeamRepositoryException {
		long start = startCounter();

		String componentId = null;

		if (configurationId == null)
			throw new TeamRepositoryException("Illegal value for configurationId: null");

		Configuration config = cacheManager.getConfigurationFromCache(configurationId);

		if (config != null) {
			Component component = cacheManager.getComponentFromCache(config.getComponent());
			if (component != null) {
				componentId = component.getId();
			} else {
				throw new TeamRepositoryException("No component associated with the configuration: "+configurationId);
			}
		} else {
			throw new ItemNotFoundException("configurationId does not exist: "+configurationId);
		}
		updateCounter(PUBLIC_CLASS_NAME+"getComponent", start);
		return componentId;
	}


	/**
	 * Returns null when no component has this id, and throws when more than one does.
	 */
	public Component getInternalComponent(String componentId) throws TeamRepositoryException {
		long start = startCounter();
		if (componentId == null) {
			throw new IllegalArgumentException("componentId must not be null");
		}

		IComponentHandle result = null;

		BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		query.filter(model.id()._eq(query.newStringArg()));

		IItemQueryResult queryResult =getServerQueryService().queryItems(query, new String[] { componentId} );
		try {
			if (queryResult.hasNext()) {
				result = (IComponentHandle) queryResult.nextHandle();
			}
			// A second row after the first means the id is not unique.
			if (queryResult.hasNext()) {
				throw new TeamRepositoryException("Too many components found for "+componentId);
			}
		}
		finally
		{
			queryResult.close();
		}

		updateCounter(PRIVATE_CLASS_NAME+"getInternalComponent", start);

		// The handle is fetched in full only after the query result is closed.
		return (result != null) ? (Component) getRepositoryItemService().fetchItem(result, IRepositoryItemService.COMPLETE) : null;
	}

	public UUID getAssociatedContext(String componentId) throws TeamRepositoryException {
		long start = startCounter();

		UUID associatedContext = null;

		if (componentId == null)
			throw new TeamRepositoryException("Illegal value for componentId: null ");

		Component component = cacheManager.getComponentFromCache(componentId);

		if (component != null) {
			associatedContext = component.getProjectAreaId();
		} else {
			throw new TeamRepositoryException("No component associated with the componentId: "+componentId);
		}
		updateCounter(PUBLIC_CLASS_NAME+"getAssociatedContext", start);

		return associatedContext;
	}

	/**
	 * A null context selects components that belong to no project area.
	 */
	public Collection<String> getAllComponents ( UUID associatedContext ) throws TeamRepositoryException {

		long start = startCounter();

		Collection<String> components = null;

		if ( associatedContext != null ){
			components = cacheManager.getComponentsFromCache(associatedContext);
		} else {
			components = getAllComponentsWithoutContext();
		}

		updateCounter(PUBLIC_CLASS_NAME+"getAllComponents", start);

		return components;
	}

	private Collection<String> getAllComponentsWithoutContext ( ) throws TeamRepositoryException {

		BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;

		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

		query.filter(model.projectAreaId()._isNull());

		query.select(model.id());

		Collection<String> components = new ArrayList<String>();

		IDataQueryResult queryResult = (IDataQueryResult) getServerQueryService()
		.queryData(query, new Object[0]);
		try {
			while (queryResult.hasNext()) {
				IDataRow row = queryResult.nextDataRow();
				String componentId = (String) row.getString(0);
				components.add(componentId);
			}
		} finally {
			queryResult.close();
		}
		// An empty result comes back as null rather than an empty collection, so callers must
		// check for null.
		return components.size() == 0 ? null : components;
	}


	public void registerParticipant(LocalConfigurationManagementParticipant participant)
	throws TeamRepositoryException {
		long start = startCounter();

		if (participant == null)
			throw new TeamRepositoryException("Illegal value for participant: null");

		// Only one participant is held; a later registration replaces the earlier one.
		localConfigurationParticipant = participant;
		updateCounter(PUBLIC_CLASS_NAME+"registerParticipant", start);
	}

	public LocalConfigurationManagementParticipant getParticipant()
	throws TeamRepositoryException {
		long start = startCounter();

		LocalConfigurationManagementParticipant result = localConfigurationParticipant;

		updateCounter(PRIVATE_CLASS_NAME+"getParticipant", start);

		return result;
	}

	/**
	 * Selects current versions in a configuration created at or after the given time, returning
	 * concept, version, storage and the deleted flag per row.
	 */
	private IDataQuery getDataQueryVersionsByConfigurationAndModified() {

		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;

		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

		query.filter(model.configuration()._eq(query.newItemHandleArg())
				._and(model.creationTime()._gtOrEq(query.newDateTimeArg()))
				._and(model.current()._isTrue()));

		query
		.select(new ISelectionElement[] { model.concept(), model.version(),
				model.storage() });

		query.select(model.deleted());

		return query;
	}

}

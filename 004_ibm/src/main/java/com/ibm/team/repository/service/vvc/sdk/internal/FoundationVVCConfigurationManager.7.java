package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.cm.internal.IDeliveredChangeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.DeliveredChangeUpdatesTaskInput;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverOperationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseComponentQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.LocalConfigurationManagementParticipant;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.emf.ecore.EObject;

@Service(
	requiredServices = {
	    ICounterService.class,
		IRepositoryItemService.class,
		IServerQueryService.class,
		ITransactionService.class, 
		IInternalTransactionService.class,
		IContributorService.class,
		IServerDescriptionService.class,
		IItemCleanupService.class, 
		IJPIMappingService.class, 
		IConfigurationManagementService.class, 
		IComponentMetadataProviderManagerService.class,
		IDeliveredChangeService.class,
		IInternalRepositoryItemService.class },	
	configProperties = { @ConfigProperty(
			name = "repairHistoricVersionMode423843",
			type = "BOOLEAN",
			defaultValue = "false",
			accessPolicy = AccessPolicy.RESTRICTED,
			updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED,
			required = false,
			displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
			description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description")
	}
)
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {
	
	private LocalConfigurationManagementParticipant localConfigurationParticipant;
	private LocalConfigMgmtCacheManager cacheManager; 
	private AtomicReference<Boolean> testMode = new AtomicReference<Boolean>(null);

		// Returns the trimmed title when no configuration of this type in this component has that
		// name; otherwise returns "title (n)" with the smallest free n >= 1, or "(n)" for a blank
		// title. All three arguments must be non-null.
		@Override
		public String getUniqueTitle(String title, ConfigurationType type, IComponentHandle component)
				throws TeamRepositoryException {
			final long start = startCounter();
			try {
				if (title == null)
					throw new IllegalArgumentException("title is null");
				if (type == null)
					throw new IllegalArgumentException("type is null");
				if (component == null)
					throw new IllegalArgumentException("component is null");
		
				// Both the uniqueness check and the suffix search use the trimmed title, so "  A "
				// and "A" are treated as the same name.
				title = title.trim();
				if (isConfigurationUnique(title, type.getValue(), component)) 
					return title;
		
				// Try to find a suffix that does not match any configuration in the component
				StringBuilder builder = new StringBuilder();
				Pattern pattern = null;
				if (title.length() > 0) {
					// Check for existing suffix in title (server-side)
					builder.append('%');
					for (int i = 0; i < title.length(); i++) {
						char c = title.charAt(i);
						// '%' and '_' are LIKE wildcards; they are prefixed with the escape
						// character '\\' that is passed to _like below, so a title such as
						// "50%_off" matches only literally.
						if (c == '%' || c == '_') builder.append('\\'); // escape char
						builder.append(c);
					}
					// Pattern.quote keeps regex metacharacters in the title literal. Surrounding
					// blanks and blanks inside the parentheses are allowed, so "Main ( 3 )" counts
					// as suffix 3.
					pattern = Pattern.compile(new StringBuilder(" *").append(Pattern.quote(title)).append(" *\\(( *\\d+ *)\\) *").toString());
				} else {
					// No title: only look for parenthesized numbers
					pattern = Pattern.compile(" *\\(( *\\d+ *)\\) *");
				}
		
				// The LIKE pattern ends in "%(%)" so the query returns only names containing a
				// parenthesized part after the (escaped) title; the regex then keeps only names
				// that are exactly title plus a number in parentheses. For title "Main" the
				// pattern is "%Main%(%)", which also matches "Old Main (x)", but the regex rejects
				// that name.
				builder.append("%(%)");
				String like = builder.toString();
		
				int candidate = 1;
		
				final BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
				final IDataQuery query = IDataQuery.FACTORY
						.newInstance(model);
				final IPredicate filter = model.component()._eq(
						query.newItemHandleArg())._and(
								model.type()._eq(query.newEnumArg()))._and(
										model.name()._like(query.newStringArg(), '\\'));
				query.filter(filter);
				query.select(new ISelectionElement[]{ model.name() });		
		
				Set<Integer> suffixValueSet = null;
				final IDataQueryResult result = getServerQueryService().queryData(query,
						new Object[] { component, type, like });
				// The result is closed in finally so the query cursor is released even when
				// parsing a name throws.
				try {
		            while (result.hasNext()) {
						final String name = result.nextDataRow().getString(0);
						final Matcher matcher = pattern.matcher(name);
		                if (matcher.matches()) {
							// The captured group may contain blanks around the number
							final int suffixValue = Integer.parseInt(matcher.group(1).trim());
							// Only remember suffixes that could collide with a candidate
							if (suffixValue >= candidate) { 
								if (suffixValueSet == null)
									suffixValueSet = new HashSet<Integer>();
								suffixValueSet.add(suffixValue);
							}
		                }
		            }
				} finally {
		            result.close();
		        }
				
		        // If candidate is in suffixValueSet, find next candidate until a gap is found
		        if (suffixValueSet != null) {
		            // Gap search over the sorted suffixes. With existing suffixes {1, 2, 4},
		            // candidate goes 1 -> 2 -> 3, then 4 > 3 stops the loop and 3 is used. With
		            // {2, 3}, the first value 2 is already above 1, so 1 is returned.
		            final List<Integer> existingList = new ArrayList<Integer>(suffixValueSet);
		            Collections.sort(existingList);
		            for (Integer existing : existingList) {
		                if (existing > candidate) {
		                    break; // We found a "gap", candidate is final
		                }
		                candidate += 1;
		            }
		            
		        }
			
		        // A blank title yields only the bare number, for example "(1)", rather than a
		        // leading space.
		        if (title.length() == 0) { // no title
		            return String.format("(%d)", candidate);
		        } else { // needs title+number
		            return String.format("%s (%d)", title, candidate);
		        }
		    } finally {
				updateInternalCounter("getUniqueTitle", start);
			}
		}
		
		// Records a DELIVERED session from the parent baseline into a newly created stream, then
		// queues the asynchronous task that builds the delivered change records. The asserts
		// require the stream's parent to be exactly this baseline.
		private void initiateDeliveredChangeUpdates(Configuration newStream, Configuration parentBaseline) throws TeamRepositoryException {		
			assert newStream != null;
			assert newStream.isStream();
			assert parentBaseline != null;
			assert parentBaseline.isBaseline();
			assert newStream.getParent().getItemId().equals(parentBaseline.getItemId());
			DeliverSession deliverSession = (DeliverSession)DeliverSessionHandle.ITEM_TYPE.createItem();
			// The session time is copied from the stream, so the delivery is dated to stream
			// creation rather than to the current time.
			deliverSession.setCreationTime(newStream.getCreationTime());
			// Use the public context
			deliverSession.setContextId(IContext.PUBLIC);
			deliverSession.setType(DeliverOperationType.DELIVER_LITERAL);
			// Use this baseline as a source
			deliverSession.setSource(parentBaseline);
			// Use this stream as the target
			deliverSession.setTarget(newStream);
			// Record stream title
			deliverSession.setTitle(newStream.getName());
			deliverSession.setState(DeliverSessionState.DELIVERED_LITERAL);
			// The session must be saved before its handle is taken for the task input; the task
			// runs after the outermost transaction, so it sees the committed session.
			getRepositoryItemService().saveItem(deliverSession);
		
			// Queue an asynchronous task that creates the delivered change records after the outermost transaction.
			DeliveredChangeUpdatesTaskInput deliverInput = new DeliveredChangeUpdatesTaskInput((DeliverSessionHandle)deliverSession.getItemHandle());
			
			getInternalTransactionService().queuePostOutermostTransactionTask(
				"com.ibm.team.repository.vvc",		
				"DeliveredChangeUpdatesAsyncTask", 
				new EObject[]{deliverInput});	
		}
		
	public String getConfigurationTitle(String configurationId) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (configurationId == null)
				throw new IllegalArgumentException("configurationId must not be null");
			
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration == null) {
				throw new ItemNotFoundException("configurationId does not exist: " + configurationId);
			}
			return configuration.getName();
		} finally {
			updateExternalCounter("getConfigurationTitle",start);
		}
	}

	public String getComponent(String configurationId) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (configurationId == null) {
				throw new TeamRepositoryException ("configurationId is null");
			}
			
			// The lookup below is done from the component handle, so a configuration whose
			// component was removed ends in ItemNotFoundException instead of a null id.
			Configuration iConfiguration = getConfigurationFromCache(configurationId, "configuration", true, null, null);			
			IComponentHandle component = (IComponentHandle) iConfiguration.getComponent();
			if(component == null)
				throw new TeamRepositoryException("configuration has no component: " + iConfiguration);
			Component iComponent = cacheManager.getComponentFromCache(component);
			if (iComponent == null ) {
				throw new ItemNotFoundException("component does not exist: "  + component); //$NON-NLS-1$
			}
			return iComponent.getId();
		} finally {
			updateExternalCounter("getComponent",start);
		}
	}
		
	// Returns null when no component has this id, and throws if more than one matches, since ids
	// are expected to be unique.
	@Override
	public Component getInternalComponent(String componentId) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (componentId == null)
				throw new IllegalArgumentException("componentId must not be null");
			
			IComponentHandle handle = null;
			final BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
			final IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			query.filter(model.id()._eq(query.newStringArg()));
			IItemQueryResult result = getServerQueryService().queryItems(query, new String[]{componentId});
			try {
				if (result.hasNext()) {
					handle = (IComponentHandle) result.nextHandle();
				}
				// A second row means the id is ambiguous; this check fails the call rather than
				// picking one row arbitrarily.
				if (result.hasNext()) {
					throw new TeamRepositoryException("Too many components found for " + componentId);
				}
			} finally {
				result.close();
			}
			return handle == null ? null : (Component)getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		} finally {
			updateInternalCounter("getInternalComponent",start);
		}
	}
	
	// An empty project-area list means "all components", but only on a unit test server; on any
	// other server it returns an empty list. inProjectAreas must not be null.
	@Override
	public List<IComponentHandle> queryComponents(List<UUID> inProjectAreas,
			String partialName, boolean isArchived, ComponentOrderBy orderBy, OrderByDirection direction)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			final BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
			final IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			final List<Object> args = new ArrayList<Object>(3);
			IPredicate filter = model.archived()._eq(query.newBooleanArg());
			args.add(isArchived);
	
			if (partialName != null) {
				filter = filter._and(model.name()._ignoreCaseLike(query.newStringArg(), '\\'));
				// The partial name is escaped and wrapped in '%', so it matches as a
				// case-insensitive substring.
				String likeName = new StringBuilder().append('%').append(escapeLike(partialName)).append('%').toString();
				args.add(likeName);
			}
			if (inProjectAreas.isEmpty()) {
				// Don't let non-test servers see *all* the components at once
				if (!isUnitTestServer()) {
					return Collections.emptyList();
				}
			} else if (inProjectAreas.size() == 1) {
				filter = filter._and(model.projectAreaId()._eq(query.newUUIDArg()));
				args.add(inProjectAreas.get(0));
			} else {
				UUID[] projectArray = inProjectAreas.toArray(new UUID[inProjectAreas.size()]);
				// Several project areas are passed as literal values inside the predicate, so they
				// are not added to args; the args order must still follow the order in which
				// argument placeholders were created.
				filter = filter._and(model.projectAreaId()._in(projectArray));
			}
			
			// direction is dereferenced only when orderBy is set, so it may be null only if
			// orderBy is null.
			if (orderBy != null) {
				switch (orderBy) {
				case NAME:
					direction.orderByUsingLocale(query, model.name())	;
					break;
				case MODIFIED:
					direction.orderBy(query, model.modified());
					break;
				default:
					throw new IllegalArgumentException();
				}
			}
	
			query.filter(filter);	
			
			IItemQueryResult queryResult = getServerQueryService().queryItems(query, args.toArray());
			IItemHandle[] items = queryResult.toHandleArray();
			List<IComponentHandle> components = new ArrayList<IComponentHandle>(items.length);
			for (IItemHandle item : items) {
				components.add((IComponentHandle)item);
			}
			return components;
		} finally {
			updateInternalCounter("queryComponents",start);
		}
	}

	// The system property is read once and cached; a later change to it has no effect. A race here
	// at most causes the same value to be read twice.
	private boolean isUnitTestServer() {
		Boolean value = testMode.get();
		if (value == null) {
			value = Boolean.getBoolean("com.ibm.team.repository.testMode");
			testMode.set(value);
		}
		return value;
	}

	@Override
	public List<IComponent> fetchComponents(Collection<? extends IComponentHandle> handles) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			IItemHandle[] handleArray = (IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]);
			IItem[] items = getRepositoryItemService().fetchItems(handleArray, 
					IRepositoryItemService.COMPLETE);
			List<IComponent> components = new ArrayList<IComponent>(items.length);
			for (IItem item : items) {
				components.add((IComponent)item);
			}
			return components;
		} finally {
			updateInternalCounter("fetchComponents",start);
		}
	}

	// A null projectArea applies no project-area filter, so every component with the given
	// archived state is returned.
	public List<IComponent> fetchComponents(UUID projectArea, String partialName, final boolean isArchived) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			final BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
			final IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			final List<Object> args = new ArrayList<Object>(3);
			IPredicate filter = model.archived()._eq(query.newBooleanArg());
			args.add(isArchived);
	
			if (partialName != null) {
				filter = filter._and(model.name()._ignoreCaseLike(query.newStringArg(), '\\'));
				String likeName = new StringBuilder().append('%').append(escapeLike(partialName)).append('%').toString();
				args.add(likeName);
			}		
			
			if (projectArea != null) {
				filter = filter._and(model.projectAreaId()._eq(query.newUUIDArg()));
				args.add(projectArea);
			}
			
			query.filter(filter);	
			
			IItemQueryResult queryResult = getServerQueryService().queryItems(query, args.toArray());
			IItem[] items = getRepositoryItemService().fetchItems(queryResult.toHandleArray(), 
					IRepositoryItemService.COMPLETE);
			List<IComponent> components = new ArrayList<IComponent>(items.length);
			for (IItem item : items) {
				components.add((IComponent)item);
			}
			return components;
		} finally {
			updateInternalCounter("queryComponents",start);
		}		
	}

	public UUID getAssociatedContext(String componentId) throws TeamRepositoryException {
		final long start = startCounter();
		try { 
			if(componentId == null) {
				throw new TeamRepositoryException("componentId is null");
			}
			Component iComponent = cacheManager.getComponentFromCache(componentId);
			if(iComponent == null) {
				throw new ItemNotFoundException ("No component associated with the componentId: "+ componentId);
			}
			return iComponent.getProjectAreaId();
		} finally {
			updateExternalCounter("getAssociatedContext",start);			
		}
	}
	
	// The component is read before the transaction and used as the base for the working copy.
	// Cache entries are invalidated only after a successful, non-read-only commit, so a
	// rolled-back change leaves the caches as they were.
	public void setAssociatedContext(String componentId, final UUID associatedContext)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (componentId == null) {
				throw new TeamRepositoryException("componentId is null");
			}
			final Component component = getInternalComponent(componentId);
			if (component == null)
				throw new ItemNotFoundException("Component does not exist: " + componentId);
			final UUID oldAssociatedContext = component.getProjectAreaId();
			debug("Changing context of component %s from %s to %s", component, oldAssociatedContext, associatedContext);
			runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					Component workingCopy = (Component)component.getWorkingCopy();
					workingCopy.setProjectAreaId(associatedContext);
					getRepositoryItemService().saveItem(workingCopy);
					// When both the old and the new context are null, no context cache can hold
					// this component, so no invalidation is queued.
					if (associatedContext != null || oldAssociatedContext != null) {
						getInternalTransactionService(). queuePostOutermostTransactionSyncExecutor(new IPostOutermostTransactionSyncExecutor() {
							public void transactionFailed() {
							}
							public void transactionSucceeded(boolean wasReadOnly) {
								if (!wasReadOnly) {
									if (oldAssociatedContext != null) 
										cacheManager.invalidateContextCache(oldAssociatedContext);
									if (associatedContext != null) {
										cacheManager.invalidateContextCache(associatedContext);
									}
									cacheManager.invalidateComponent(component);
								}
							}
						});
					}
					return null;
				}
			});
		} finally {
			updateExternalCounter("setAssociatedContext",start);
		}
	}

	
	public IComponent getComponentByUri(String componentUri) throws TeamRepositoryException {
		if (componentUri == null)
			throw new IllegalArgumentException("componentUri must not be null");
			
		IComponent component = getInternalComponent(componentUri);
		if (component == null)
			throw new ItemNotFoundException(componentUri);
		return component; 
	}
	
			
	// A null context lists components that have no project area. Note that this can return null
	// rather than an empty collection when none exist.
	public Collection<String> getAllComponents(UUID associatedContext) throws TeamRepositoryException {
		final long start = startCounter();
		try { 
			Collection<String> components=null;
			if(associatedContext != null) {
				components = cacheManager.getComponentsFromCache(associatedContext); 
			} else {
				components =  getAllComponentsWithoutContext();
			}
			return components;
		} finally {			
			updateExternalCounter("getAllComponents",start);
		}
	}

	private Collection<String> getAllComponentsWithoutContext() throws TeamRepositoryException {		
		final BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT  ;
		final IDataQuery query = IDataQuery.FACTORY.newInstance(model);		
		query.filter(model.projectAreaId()._isNull());
		query.select(model.id());		
		Collection<String> components = new ArrayList<String> ();
		IDataQueryResult queryResult = getServerQueryService().queryData(query, new Object[0]) ;							
		try {
			while(queryResult.hasNext()){
				IDataRow row = queryResult.nextDataRow();
				String componentId = row.getString(0);
				components.add(componentId) ;		
			}
		} finally {
			queryResult.close();
		}
		// An empty result is reported as null, not as an empty collection.
		return components.size() == 0 ? null : (Collection<String>) components;
	}

	// Only one participant is kept; registering again replaces the previous one.
	public void registerParticipant(LocalConfigurationManagementParticipant participant) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (participant == null)
				throw new TeamRepositoryException("Illegal value for participant: null");
			localConfigurationParticipant = participant;
		} finally {
			updateExternalCounter("registerParticipant", start);
		}
	}
	@Override
	public LocalConfigurationManagementParticipant getParticipant() throws TeamRepositoryException {
		final long start = startCounter();
		try {
			return this.localConfigurationParticipant;
		} finally {
			updateInternalCounter("getParticipant", start);
		}
	}

}

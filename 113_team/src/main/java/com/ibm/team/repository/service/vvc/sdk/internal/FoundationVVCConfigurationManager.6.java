package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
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
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.DeliveredChangeUpdatesTaskInput;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverOperationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseComponentQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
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

/**
 * 
 * This service provides an API to maintain configuration information. The API supports CRUD operations 
 * on Configurations, Streams, Baselines, Change Sets, Concepts and Versions.
 * See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> 
 * and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.
 * 
 */
@Service(
        requiredServices = {
            ICounterService.class, 
            IInternalVVCConfigurationCacheService.class, 
            IVVCConfigurationCacheService.class, 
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
            IInternalRepositoryItemService.class
        }, 
        configProperties = {
        @ConfigProperty(name = "repairHistoricVersionMode423843",
            type = "BOOLEAN",
            defaultValue = "false",
            required = false,
            description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description",
            displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
            accessPolicy = AccessPolicy.RESTRICTED,
            updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED) })
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, " +
        "Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> " +
        "and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService
                                           implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {
    
    private LocalConfigurationManagementParticipant                           localConfigurationParticipant;
    private LocalConfigMgmtCacheManager                                       cacheManager;
    private AtomicReference<Boolean> testMode = new AtomicReference<Boolean>(null);
    
    public String getUniqueTitle(String title, ConfigurationType type, IComponentHandle component)
            throws TeamRepositoryException {
        
        // Every exit path, including an argument exception, records the elapsed time under
        // "getUniqueTitle" through the finally block.
        long counterStartTime = startCounter();
        try {
            
            if (title == null) {
                throw new IllegalArgumentException("title is null");
            }
            if (type == null) {
                throw new IllegalArgumentException("type is null");
            }
            if (component == null) {
                throw new IllegalArgumentException("component is null");
            }
            /*
             * Clean String
             */
            title = title.trim();
            /*
             * Check if provide title is unique with in all other configuration of type stream/baseline so
             * that it can be baseline or stream name.
             */
            boolean isTitleUnique = isConfigurationUnique(title, type.getValue(), component);
            // A trimmed title that is already unique for this component and type is returned
            // without a suffix and without running the suffix query.
            if (isTitleUnique) {
                /*
                 * If provide title is unique, return it as it is.
                 */
                return title;
            }
            
            /*
             * If provide title is not unique with in all other configuration, then append suffix '(N)' 
             * where, N is next positive integer and closest value to append in title.
             * For example:
             * Example 1: 
             * Let's say we have three baselines with name 'Baseline 2 (3)', 'Baseline 2 (4)' and 'Baseline 2 (5)'.
             * Now, if provide title is 'Baseline 2' and we have to make sure that title is unique then new 
             * title will be 'Baseline 2 (1)'.
             * Example 2: 
             * Let's say we have three baselines with name 'Baseline 2 (1)', 'Baseline 2 (2)' and 'Baseline 2 (3)'.
             * Now, if provide title is 'Baseline 2' and we have to make sure that title is unique then new 
             * title will be 'Baseline 2 (4)'.
             * Example 3: 
             * Let's say we have three configuration with name 'Baseline 2 (1)', 'Baseline 2' and 'Baseline 2 (10)'.
             * Now, if provide title is 'Baseline 2' and we have to make sure that title is unique then new 
             * title will be 'Baseline 2 (2)'.
             * Example 4: 
             * Let's say we do not have any configuration with name similar to 'Baseline 2'.
             * Now, if provide title is 'Baseline 2' and we have to make sure that title is unique then new 
             * title will be 'Baseline 2 (1)'.
             * Example 5: 
             * Let's say we have two configuration with name 'Baseline 2' and 'Baseline 2 (3)'.
             * Now, if provide title is 'Baseline 2' and we have to make sure that title is unique then new 
             * title will be 'Baseline 2 (1)'.
             * 
             * Here algorithm is to find the next value which can use as name. 
             * To do this, first we need to query all names which contain provide title and optional 
             * suffix. In case of empty title, all names which has optional suffix '(N)' retuned.
             * Once we have all resultset of non-unique configuration name then we compile each one 
             * of them as String with pattern ' *(title) *\( *(\d+) *\) *' to find suffix value and 
             * store that values in the Set which are form given pattern and containing suffix value 
             * equal or greater than '1'.
             * Once, we have Set of all suffix values, these values should be in sorted order.
             * Now traverse the Set of sorted suffix values from 1(initialize it) and find the first
             * value that is not in Set.
             * Finally return the string value of it as suffix in returning title.
             * 
             * Suffix values greater than 0 will be always positive. So pattern also filters out negative
             * suffix values.
             */
            /**
            * Escape special charcters of the title
            */
            StringBuilder queryTitle = new StringBuilder();
            // Build a LIKE argument and a regex for the same title: the database query narrows the
            // rows, and only names that the regex matches in full add a number. For example, the
            // title "50%_off" becomes "%50\%\_off%(%)", so '%' and '_' match themselves and '\' is
            // the escape character. Other characters are not escaped.
            Pattern pattern = null;
            // For an empty title the LIKE argument is just "%(%)", so every name of this component
            // and type that holds a parenthesis is fetched. Only names that are a bare "(N)" with
            // optional spaces can then match.
            if (title.length() > 0) {
                queryTitle.append('%');
                for (int i = 0; i < title.length(); i++) {
                    char c = title.charAt(i);
                    if (c == '%' || c == '_') {
                        queryTitle.append('\\');
                    }
                    queryTitle.append(c);
                }
                // Pattern.quote makes regex metacharacters in the title literal. The whole name
                // must match, so "Baseline 2 (3) copy" or "Other Baseline 2 (3)" add no number
                // even though the LIKE query returns them.
                pattern = Pattern.compile(" *" + Pattern.quote(title)+ " *\\(( *\\d+ *)\\) *");
            } else {
                pattern = Pattern.compile(" *\\(( *\\d+ *)\\) *");
            }
            // The trailing "%(%)" only asks for a '(' somewhere after the title. The closing part
            // of the pattern is not a literal ')', so the regex, not the query, enforces the "(N)"
            // suffix form.
            queryTitle.append("%(%)");
            String inputTitle = queryTitle.toString(); 
            // Numbering starts at 1, so a title with no numbered siblings always gets "(1)" and
            // never "(0)". A title that is taken only in its bare form also gets "(1)".
            int suggestedVal = 1;
            /*
             * Fetch all configurations name in which provide title is sub-string and have some numeric
             * suffix. Escape character is \. 
             */
            BaseConfigurationQueryModel.ConfigurationQueryModel queryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
            IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(queryModel);
            
            // The three filters consume their arguments in the order component, type, LIKE string,
            // which must match the argument array passed to queryData below.
            IPredicate filter = queryModel.component()._eq(query.newItemHandleArg())
                               ._and(queryModel.type()._eq(query.newEnumArg()))
                               ._and(queryModel.name()._like(query.newStringArg(), '\\'));
            query.filter(filter);
            query.select(new ISelectionElement[] {queryModel.name()});
            
            // The set stays null until a suffix of at least 1 is found, so the gap search below is
            // skipped when nothing matched.
            Set<Integer> names = null;
            IDataQueryResult queryResult = (IDataQueryResult)getServerQueryService().queryData( query, new Object[] {component, type, inputTitle});
            try {
                while ( queryResult.hasNext() ) {
                    String value = queryResult.nextDataRow().getString(0);
                    Matcher m = pattern.matcher(value);
                    // The group has only digits and spaces, so the parsed value is never negative.
                    // A run of digits past Integer.MAX_VALUE makes parseInt throw
                    // NumberFormatException out of this method.
                    if(m.matches()) {
                        // the captured group may carry spaces around the digits
                        int curVal = Integer.parseInt(m.group(1).trim());
                        // A suffix of 0 fails this check and is never stored, since suggestedVal
                        // is still 1 at this point. Duplicate suffixes collapse in the set.
                        if (curVal >= suggestedVal) {
                            if (names == null) {
                                names = new HashSet<Integer>();
                            }
                            names.add(curVal);
                        }
                    }
                }
            } finally {
                // The result is closed in finally, so the cursor is released even when a row fails
                // to parse.
                queryResult.close();
            }
            
            if (names != null) {
                // Sorting lets one forward pass find the smallest free number. For example, {1, 2,
                // 4} gives 3, {3, 4, 5} gives 1 at once, and {1, 2, 3} gives 4.
                List<Integer> namesList = new ArrayList<Integer>(names);
                Collections.sort(namesList);
                for (int name :namesList) {
                    // The first stored value above the running candidate proves a gap, so the
                    // candidate is free and the search stops.
                    if (name > suggestedVal) {
                        break;
                    }
                    suggestedVal = suggestedVal + 1;
                }
            }
            
            // An empty title yields just "(N)" without a leading space. Otherwise the result is
            // "title (N)", built from the trimmed title.
            if (title.length() == 0) {
                return String.format("(%d)", suggestedVal);
            }
            return String.format("%s (%d)", title, suggestedVal);
        } finally {
            updateInternalCounter("getUniqueTitle", counterStartTime);
        }
    }
    
    // Records a completed deliver from the parent baseline into a new stream, then queues
    // "DeliveredChangeUpdatesAsyncTask" to run after the outermost transaction, keyed by the saved
    // session's id. The asserts require a stream whose parent is that baseline.
    private void initiateDeliveredChangeUpdates(Configuration newStream, Configuration parentBaseline)
            throws TeamRepositoryException {
        assert newStream != null;
        assert newStream.isStream();
        assert parentBaseline != null;
        assert parentBaseline.isBaseline();
        assert newStream.getParent().getItemId().equals(parentBaseline.getItemId());
        
        DeliverSession deliverSession = (DeliverSession)IItemType.IRegistry.INSTANCE.getItemType(
                VvcmodelPackage.eINSTANCE.getDeliverSession().getName(), "com.ibm.team.vvc").createItem();
        
        // The session takes the stream's creation time, so the recorded deliver dates from when
        // the stream was created rather than from this call.
        deliverSession.setCreationTime(newStream.getCreationTime());
        deliverSession.setContextId(IContext.PUBLIC);
        deliverSession.setType(DeliverOperationType.DELIVER_LITERAL);
        deliverSession.setSource(parentBaseline);
        deliverSession.setTarget(newStream);
        deliverSession.setTitle(newStream.getName());
        deliverSession.setState(DeliverSessionState.DELIVERED_LITERAL);
        
        // The save must come first, because the task input below reads the session's item id.
        getRepositoryItemService().saveItem(deliverSession);
        
        DeliveredChangeUpdatesTaskInput taskInput =
                new DeliveredChangeUpdatesTaskInput(deliverSession.getItemId().getUuidValue());
        
        // The task is queued rather than run here, so it only runs after the outermost transaction
        // ends.
        getInternalTransactionService().queuePostOutermostTransactionTask(
                "com.ibm.team.repository.vvc", "DeliveredChangeUpdatesAsyncTask", new EObject[] {taskInput});
    }
    
    public String getConfigurationTitle(String configurationId) throws TeamRepositoryException {
        long counterStartTime = startCounter();

        try {
            if ( configurationId == null ) {
                throw new IllegalArgumentException("configurationId must not be null");
            }
            
            // The name is read from the cache manager. A null from the cache is reported as
            // ItemNotFoundException, not as a null return.
            Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null) {
                throw new ItemNotFoundException("configurationId does not exist: " + configurationId);
            }
            return configuration.getName();
        } finally {
            updateExternalCounter("getConfigurationTitle", counterStartTime);
        }
    }
    
    public String getComponent(String configurationId) throws TeamRepositoryException{
        long counterStartTime = startCounter();
        try {
            if(configurationId == null) {
                throw new TeamRepositoryException("configurationId is null");
            }
            // The configuration is loaded with the helper's flag set to true. A configuration that
            // has no component is reported as a TeamRepositoryException, while a component missing
            // from the cache is reported as ItemNotFoundException.
            Configuration configuration = getConfigurationFromCache(configurationId, "configuration", true, null, null);
            IComponentHandle componentHandle = configuration.getComponent();
            if(componentHandle == null) {
                throw new TeamRepositoryException("configuration has no component: "+configuration);
            }
            Component component = cacheManager.getComponentFromCache(componentHandle);
            if (component == null) {
                throw new ItemNotFoundException("component does not exist: "+componentHandle);
            }
            return component.getId();
        } finally {
            updateExternalCounter("getComponent", counterStartTime);
        }
    }

    // Looks a component up by its id with a database query that bypasses the cache. It returns
    // null when no component exists and throws when more than one has the same id. The returned
    // item is fetched in full.
    public Component getInternalComponent(String componentId) throws TeamRepositoryException {
        
        long counterStartTime = startCounter();
        try {
            if ( componentId == null ) {
                throw new IllegalArgumentException("componentId must not be null");
            }
            
            IComponentHandle componentHandle = null;
            
            BaseComponentQueryModel.ComponentQueryModel queryModel = BaseComponentQueryModel.ComponentQueryModel.ROOT;
            IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
            query.filter(queryModel.id()._eq(query.newStringArg()));
            
            IItemQueryResult queryResult = getServerQueryService().queryItems(query, new String[] { componentId });
            try {
                if ( queryResult.hasNext() ) componentHandle = (IComponentHandle)queryResult.nextHandle();
                // A second row means the id is not unique, and the method fails rather than
                // picking one of the components.
                if ( queryResult.hasNext() ) throw new TeamRepositoryException("Too many components found for " + componentId);
            } finally {
                queryResult.close();
            }
            return componentHandle == null ? null : (Component)getRepositoryItemService().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
            
        } finally {
            updateInternalCounter("getInternalComponent", counterStartTime);
        }
    }
    
    // Arguments are added in the same order as their placeholders: archived, then the optional
    // name pattern, then a single project area UUID. The multi-area case uses an _in predicate
    // with the values inline, so it adds no argument.
    public List<IComponentHandle> queryComponents(List<UUID> inProjectAreas, String partialName, boolean isArchived, ComponentOrderBy orderBy, OrderByDirection direction)
            throws TeamRepositoryException {
        
        long counterStartTime = startCounter();
        
        try {
            BaseComponentQueryModel.ComponentQueryModel queryModel = BaseComponentQueryModel.ComponentQueryModel.ROOT;
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
            List<Object> args = new ArrayList<Object>(3);
            IPredicate filter = queryModel.archived()._eq(query.newBooleanArg());
            args.add(isArchived);
            if (partialName != null) {
                filter = filter._and(queryModel.name()._ignoreCaseLike(query.newStringArg(), '\\'));
                // The partial name is escaped and wrapped in '%' on both sides, so it matches
                // anywhere in the name, ignoring case.
                String likeName = '%' + escapeLike(partialName) + '%';
                args.add(likeName);
            }
            
            // An empty list of project areas returns no components, except on a server run with
            // the system property com.ibm.team.repository.testMode. There the project area filter
            // is dropped and every area is searched.
            if (inProjectAreas.isEmpty()) {
                if (isUnitTestServer()) {
                    // no change to query
                } else {
                    return Collections.emptyList();
                }
            } else if (inProjectAreas.size() == 1) {
                filter = filter._and(queryModel.projectAreaId()._eq(query.newUUIDArg()));
                args.add(inProjectAreas.get(0));
            } else {
                UUID[] projectArray = inProjectAreas.toArray(new UUID[inProjectAreas.size()]);
                filter = filter._and(queryModel.projectAreaId()._in(projectArray));
            }
                
            if(orderBy != null) {
                switch (orderBy) {
                case NAME:
                    // A non-null orderBy needs a non-null direction, otherwise this throws
                    // NullPointerException.
                    direction.orderByUsingLocale(query, queryModel.name());
                    break;
                case MODIFIED:
                    direction.orderBy(query, queryModel.modified());
                    break;
                default:
                    throw new IllegalArgumentException();
                }
            }
                                   
                query.filter(filter);
            
            IItemQueryResult queryResult = getServerQueryService().queryItems(query, args.toArray());
            IItemHandle[] handles = queryResult.toHandleArray();
            List<IComponentHandle> results = new ArrayList<IComponentHandle>(handles.length);
            for (IItemHandle handle : handles) {
                results.add((IComponentHandle)handle);
            }
            return results;
            
        } finally {
            updateInternalCounter("queryComponents", counterStartTime);
        }
    }
    
    // The system property is read once and cached. Changing the property later has no effect while
    // this service instance lives. Two threads may both read it on first use, which gives the same
    // value.
    private boolean isUnitTestServer() {
        Boolean value = testMode.get();
        if (value == null) {
            String val = "com.ibm.team.repository.testMode";
            value = Boolean.getBoolean(val);
            testMode.set(value);
        }
        
        return value;
    }
    
    public List<IComponent> fetchComponents(Collection<? extends IComponentHandle> componentHandles) throws TeamRepositoryException {
        long counterStartTime = startCounter();
        try {
            // A null collection throws NullPointerException. Each result is cast to IComponent, so
            // every handle must refer to a component.
            IItemHandle[] componentHandleArray = componentHandles.toArray(new IItemHandle[componentHandles.size()]);            
            IItem[] components = getRepositoryItemService().fetchItems(componentHandleArray, IRepositoryItemService.COMPLETE);

            List<IComponent> results = new ArrayList<IComponent>(components.length);
            for (IItem item : components) {
                results.add((IComponent)item);
            }
            return results;
        } finally {
            updateInternalCounter("fetchComponents", counterStartTime);
        }
    }
    
    // A null projectArea searches all areas, unlike queryComponents where an empty list returns
    // nothing. The handles found are fetched in full in one call.
    public List<IComponent> fetchComponents(UUID projectArea, String partialName, boolean isArchived) throws TeamRepositoryException {
        long counterStartTime = startCounter();
        
        try {
            BaseComponentQueryModel.ComponentQueryModel queryModel = BaseComponentQueryModel.ComponentQueryModel.ROOT;
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
            List<Object> args = new ArrayList<Object>(3);
            IPredicate filter = queryModel.archived()._eq(query.newBooleanArg());
            args.add(isArchived);
            
            if (partialName != null) {
                filter = filter._and(queryModel.name()._ignoreCaseLike(query.newStringArg(), '\\'));
                String likeName = '%' + escapeLike(partialName) + '%';
                args.add(likeName);
            }
            
            if (projectArea != null) {
                filter = filter._and(queryModel.projectAreaId()._eq(query.newUUIDArg()));
                args.add(projectArea);
            }
                    
            query.filter(filter);
            
            IItemQueryResult queryResult = getServerQueryService().queryItems(query, args.toArray());
            IItem[] components = getRepositoryItemService().fetchItems(queryResult.toHandleArray(), IRepositoryItemService.COMPLETE);
            List<IComponent> results = new ArrayList<IComponent>(components.length);
            for (IItem component : components) {
                results.add((IComponent)component);
            }
            return results;
            
        } finally {
            // The time is recorded under the name "queryComponents", so it is counted together
            // with the other query method.
            updateInternalCounter("queryComponents", counterStartTime);
        }
    }
    
    public UUID getAssociatedContext(String componentId) throws TeamRepositoryException {
        long counterStartTime = startCounter();
        try {
            if (componentId == null) {
                throw new TeamRepositoryException("componentId is null");
            }
            
            // The project area comes from the cached component. A component with no area returns
            // null, while a missing component throws.
            Component component = cacheManager.getComponentFromCache(componentId);
            if (component == null) {
                throw new ItemNotFoundException("No component associated with the componentId: " + componentId);
            }
            return component.getProjectAreaId();
        } finally {
            updateExternalCounter("getAssociatedContext", counterStartTime);
        }
    }

    public void setAssociatedContext(String componentId, final UUID associatedContext) throws TeamRepositoryException {
        long counterStartTime = startCounter();
        try {
            if (componentId == null) {
                throw new TeamRepositoryException("componentId is null");
            }
    
            // The component is loaded from the database rather than the cache, so the working copy
            // is based on the current stored state.
            final Component component = getInternalComponent(componentId);
            if (component == null) {
                throw new ItemNotFoundException("Component does not exist: " + componentId);
            }
    
            final UUID oldAssociatedContext = component.getProjectAreaId();
            debug("Changing context of component %s from %s to %s", component, oldAssociatedContext, associatedContext);
    
            // The update runs through runInTransaction with 5 as its first argument.
            runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
                public Void run() throws TeamRepositoryException {
                    Component workingCopy = (Component) component.getWorkingCopy();
                    workingCopy.setProjectAreaId(associatedContext);
                    getRepositoryItemService().saveItem(workingCopy);
                    // When both the old and new context are null, nothing in the context caches
                    // changes, so no invalidation is queued.
                    if (associatedContext != null || oldAssociatedContext != null) {
                        getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(
                                new IPostOutermostTransactionSyncExecutor() {
    
                            public void transactionFailed() {
                                // ignore
                            }
    
                            // The caches are cleared only after a committed outermost transaction
                            // that wrote data. A failed or read-only transaction leaves the caches
                            // alone, so readers never see a change that was not stored.
                            public void transactionSucceeded(boolean wasReadOnly) {
                                if (!wasReadOnly) {
                                    // The component is dropped from both the old and the new
                                    // context listing, and its own cache entry is invalidated too.
                                    if (oldAssociatedContext != null)
                                        cacheManager.invalidateContextCache(oldAssociatedContext);
                                    if (associatedContext != null)
                                        cacheManager.invalidateContextCache(associatedContext);
                                    cacheManager.invalidateComponent(component);
                                }
                            }
                        });
                    }
                    return null;
                }
            });
        } finally {
            updateExternalCounter("setAssociatedContext", counterStartTime);
        }
    }
    
    public IComponent getComponentByUri(String componentUri) throws TeamRepositoryException { 
        if (componentUri == null) {
            throw new IllegalArgumentException("componentUri must not be null");
        }
        
        // The URI is passed as the component id for the lookup. A null result becomes
        // ItemNotFoundException.
        IComponent component = getInternalComponent(componentUri);
        if (component == null ) {
            throw new ItemNotFoundException( componentUri );
        }
        return component;
    }
    
    public Collection<String> getAllComponents(UUID associatedContext) throws TeamRepositoryException {
        long counterStartTime = startCounter();
        try {
            Collection<String> componentList = null;
            // Components with a context are read from the cache. Components with no context are
            // read by a database query that returns null, not an empty list, when none exist.
            if (associatedContext != null) {
                componentList = cacheManager.getComponentsFromCache(associatedContext);
            } else {
                componentList = getAllComponentsWithoutContext();
            }
            return componentList;
        } finally {
            updateExternalCounter("getAllComponents", counterStartTime);
        }
        
    }
    
    private Collection<String> getAllComponentsWithoutContext() throws TeamRepositoryException {
        BaseComponentQueryModel.ComponentQueryModel componentQueryModel = BaseComponentQueryModel.ComponentQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY
                .newInstance(BaseComponentQueryModel.ComponentQueryModel.ROOT);

        query.filter(componentQueryModel.projectAreaId()._isNull());
        query.select(componentQueryModel.id());
        Collection<String> componentsList  = new ArrayList<String>();
        IDataQueryResult dbQueryResult = (IDataQueryResult)getServerQueryService().queryData(query, new Object[0]);
        try {
            while (dbQueryResult.hasNext()) {
                IDataRow dataRow = dbQueryResult.nextDataRow();
                String componentId = dataRow.getString(0);
                componentsList.add(componentId);
            }
        } finally {
            dbQueryResult.close();
        }
        // A caller of getAllComponents(null) must handle a null result.
        return componentsList.size() == 0 ? null : componentsList;
    }
        
    public void registerParticipant(LocalConfigurationManagementParticipant participant) throws TeamRepositoryException {
        long counterStartTime = startCounter();
        try {
            
            if ( participant == null ) {
                throw new TeamRepositoryException("Illegal value for participant: null");
            }
            // Only one participant is kept. A later registration replaces the earlier one, and
            // null is rejected.
            localConfigurationParticipant = participant;
        } finally {
            updateExternalCounter("registerParticipant", counterStartTime);
        }
    }
    
    public LocalConfigurationManagementParticipant getParticipant() throws TeamRepositoryException {
        long counterStartTime = startCounter();
        try {
            // This returns null until a participant has been registered.
            return localConfigurationParticipant;
        } finally {
            updateInternalCounter("getParticipant", counterStartTime);
        }
    }
}

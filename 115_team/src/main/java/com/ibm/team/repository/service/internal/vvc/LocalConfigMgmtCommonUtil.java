/*
 * Provides static helpers that fetch items in bounded batches and build "field in list"
 * predicates, plus an instance search over configurations that uses the item and query services
 * given to the constructor. searchInConfigurations builds an item query whose input arguments are
 * created in a fixed order: name, then one enum per type, then component. It then builds a
 * parameter array in that same order, runs the query, fetches the complete items for the matching
 * handles and returns each Configuration's id. The query builder and the parameter builder must
 * test types and componentUUID identically, or the argument count and the parameter count stop
 * matching.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 *         Stand alone implementation
 */
public class LocalConfigMgmtCommonUtil {

	/**
	 * Lists of this size or more are handed to _inLargeList as an iterator instead of getting one
	 * input argument per value.
	 */
	private static final int MAX_IN_CLAUSE_VALUES = 1000;
	
    private final IRepositoryItemService itemService;
    private final IServerQueryService queryService;
    /**
     * Handle arrays up to this length are fetched in one fetchItems call; longer ones go through a
     * fetch iterator.
     */
    private static final int MAXIMUM_IFETCH_SIZE = 2048;
    public static IItem[] fetchItems(IRepositoryItemService repositoryItemService, IItemHandle[] handlesToFetch, String[] properties) throws TeamRepositoryException {
       if (handlesToFetch.length <= MAXIMUM_IFETCH_SIZE) {
          return  repositoryItemService.fetchItems(handlesToFetch, properties);
       }
       // With 5000 handles the iterator path is taken and its items are stored in iteration order
       // into an array of 5000 slots.
       IItem[] answer = new IItem[handlesToFetch.length];
       IItemServiceIterator ifetchIterator = 
          ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(repositoryItemService, handlesToFetch, properties);
       int j=0;
       while (ifetchIterator.hasNext()) { answer[j++] = ifetchIterator.next();}
       return answer;
    }

    
   /**
    * An instance logger used only for the debug output in searchInConfigurations.
    */
   Logger LOGGER = Logger.getLogger(LocalConfigMgmtCommonUtil.class);
   public LocalConfigMgmtCommonUtil(IRepositoryItemService repositoryItemService, IServerQueryService serverQueryService) {
	   itemService = repositoryItemService;
	   queryService = serverQueryService;
   }
   
    private IRepositoryItemService getRepositoryItemService() {
       return itemService;
    }

    private IServerQueryService getServerQueryService() {
       return queryService;
    }

    /**
     * Query which identifies all configurations having the a substring of their name that matches the given string
     * excluding the archived configurations unless the given parameter is true.
     * 
     * @param includeArchived
     *            An indicator for including archived configurations.
     * @param types
     * @return The query
     */
    private IItemQuery getItemQueryConfigurationBySearchTermAndType(Collection<String> types,
                                                             final boolean includeArchived, String componentUUID) {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        // The search term is passed through unchanged as this case-insensitive like argument, so
        // any pattern characters must already be in it.
        IPredicate searchPredicate = model.name()._ignoreCaseLike(query.newStringArg());

        // Exclude archived unless requested otherwise
        if (!includeArchived) {
            searchPredicate = searchPredicate._and(model.archived()._isFalse());
        }

        if (types != null && !types.isEmpty()) {
            // One enum argument is created per type and the comparisons are ORed, for example
            // three types give type = a OR type = b OR type = c with three arguments.
            IPredicate typesPredicate = model.type()._eq(query.newEnumArg());
            for (int i = 0; i < types.size() - 1; i++)
                typesPredicate = typesPredicate._or(model.type()._eq(query.newEnumArg()));
            searchPredicate = searchPredicate._and(typesPredicate);
        }
        // This string argument comes after all type arguments, matching where
        // getParametersForSearchQuery appends componentUUID.
        if (componentUUID != null)
        	searchPredicate = searchPredicate._and(model.component().id()._eq(query.newStringArg()));
        query.filter(searchPredicate);
        return query;
    }

    /**
     * @param types
     *            The configuration types to include in the search. If null or an empty collection is passed then no
     *            types are excluded.
     * @param includeArchived
     *            If true, then archived configurations are included in the search.
     */
    public Collection<String> searchInConfigurations(final String searchTerm, Collection<String> types, final boolean includeArchived, String componentUUID)
                                              throws TeamRepositoryException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("searchInConfigurations for term: " + searchTerm);
            LOGGER.debug("includeArchived: " + includeArchived);
            LOGGER.debug("includeTypes: ");
            if (types != null) {
                Iterator<String> i = types.iterator();
                while (i.hasNext()) {
                    LOGGER.debug(i.next());

                }
            }
        }

        // A null or empty types collection adds no type filter, and a null componentUUID adds no
        // component filter.
        IItemQuery searchQuery = getItemQueryConfigurationBySearchTermAndType(types, includeArchived, componentUUID);

        Object[] parameters = getParametersForSearchQuery(searchTerm, types, componentUUID);

        // execute query
        Collection <IItemHandle>resultHandles = new LinkedList<IItemHandle>();
        IItemQueryResult results = getServerQueryService().queryItems(searchQuery, parameters);
        // Every handle is collected first and the result is closed in finally before any items are
        // fetched.
        try {
           while (results.hasNext()) resultHandles.add(results.nextHandle());
        } finally {
           results.close();
        }

        Collection<String> response = new ArrayList<String>(resultHandles.size());
        // All matched handles are passed to a single fetchItems call with complete properties.
        IItem[] configs = getRepositoryItemService().fetchItems(resultHandles.toArray(new IItemHandle[resultHandles.size()]),
                                                         IRepositoryItemService.COMPLETE);
        for (IItem item : configs) {
        	// Each fetched item is cast to Configuration, and ids are returned in the order of the
        	// fetched array.
        	Configuration config = (Configuration)item;
        	response.add(config.getId());
        }
        return response;
    }

    /**
     * @param searchTerm
     * @param configTypes
     * @return matching parameters
     * @see #getItemQueryConfigurationBySearchTermAndType
     */
    private Object[] getParametersForSearchQuery(String searchTerm, Collection<String> configTypes, String componentUUID) {
        // Uses the same non-null, non-empty test as the query builder, so one enum value is
        // supplied for each enum argument created there.
        boolean onlyOnTypesFilter = configTypes != null && !configTypes.isEmpty();
        // Capacity counts the search term and the types; a component UUID simply grows the list by
        // one.
        ArrayList<Object> parametersList = new ArrayList<Object>(1 + (onlyOnTypesFilter ? configTypes.size() : 0));
        parametersList.add(searchTerm);
        if (onlyOnTypesFilter) {
            for (String type : configTypes) {
                ConfigurationType cType = ConfigurationType.getByName(type);
                parametersList.add(cType);
            }
        }
        if (componentUUID != null)
        	parametersList.add(componentUUID);

        return parametersList.toArray();
    }
    
    /**
     * Pairs a predicate with the values its input arguments need, in argument order, so callers
     * can append them to the query parameters; in the large-list branches the values list is empty
     * because the predicate reads its own iterator.
     */
    public static final class InClauseObject {
    	public IPredicate predicate;
    	public List<Object> values;
    }
    

    /**
     * Construct an "x in [...]" clause.
     * 
     * @param field the field to compare
     * @param query the query to add any new input arguments to
     * @param handles the handles whose item ids are compared with the field
     * @return the predicate together with the values for its input arguments
     */
    public static InClauseObject inHandleList(IUUIDField field, IQuery query, final Collection<? extends IItemHandle> handles) {
        int numHandles = handles.size();
        InClauseObject clauseObject =  new InClauseObject();
        // A single handle becomes a plain equality on one UUID argument.
        if (numHandles == 1) {
        	clauseObject.values = new ArrayList<Object>();
        	clauseObject.values.add(handles.iterator().next().getItemId());
        	clauseObject.predicate = field._eq(query.newUUIDArg());
        } else if (numHandles < MAX_IN_CLAUSE_VALUES) {
        	clauseObject.values = new ArrayList<Object>();
            IUUIDInputArg[] iArgs = new IUUIDInputArg[numHandles];
            int counter = -1;
            // Each handle gets one new UUID argument, and its item id is added at the same
            // position in values.
            for (IItemHandle h : handles) {
                counter++;
                iArgs[counter] = query.newUUIDArg();
            	clauseObject.values.add(h.getItemId());
            }
            clauseObject.predicate = field._in(iArgs);
        } else {
        	clauseObject.values = new ArrayList<Object>();
        	// From 1000 handles up, the ids are read lazily from the collection's iterator, taken
        	// when the predicate is built, so the collection should stay unchanged until the query
        	// reads it.
        	clauseObject.predicate = field._inLargeList(new IInListValueSource<UUID>() {
        		private final Iterator<? extends IItemHandle> i = handles.iterator();
        		
        		@Override
        		public UUID next() throws TeamRepositoryException {
        			return i.next().getItemId();
        		}
        		
        		@Override
        		public boolean hasNext() throws TeamRepositoryException {
        			return i.hasNext();
        		}
        	});
        }
        return clauseObject;
    }

    /**
     * Construct an "x in [...]" clause.
     * 
     * @param field the field to compare
     * @param query the query to add any new input arguments to
     * @param values the values to compare with the field
     * @return the predicate together with the values for its input arguments
     */
	public static InClauseObject inStringList(IStringField field,
			IQuery query, final Collection<String> values) {
	        int numValues = values.size();
	        InClauseObject clauseObject = new InClauseObject();
	        if (numValues == 1) {
	        	clauseObject.values = new ArrayList<Object>();
	        	clauseObject.values.add(values.iterator().next());
	        	clauseObject.predicate = field._eq(query.newStringArg());
	        } else if (numValues < MAX_IN_CLAUSE_VALUES) {
	            // Values are copied in iteration order, and the same number of string arguments is
	            // created below, so positions line up.
	            clauseObject.values = new ArrayList<Object>(values);
	            IStringInputArg[] iArgs = new IStringInputArg[numValues];
	            for (int i = 0; i < iArgs.length; i++) {
	                iArgs[i] = query.newStringArg();
	            }
	            clauseObject.predicate = field._in(iArgs);
	        } else {
	        	clauseObject.values = new ArrayList<Object>();
	        	// As in inHandleList, 1000 or more strings are streamed to _inLargeList and no
	        	// values are returned for parameters.
	        	clauseObject.predicate = field._inLargeList(new IInListValueSource<String>() {
	        		private final Iterator<String> i = values.iterator();
	        		
	        		@Override
	        		public String next() throws TeamRepositoryException {
	        			return i.next();
	        		}
	        		
	        		@Override
	        		public boolean hasNext() throws TeamRepositoryException {
	        			return i.hasNext();
	        		}
	        	});
	        }
	        return clauseObject;
	    }

}

/*
 * Builds reusable repository queries over configurations, components and configuration defaults.
 * Most are built once into static constants during class initialization. Each of these excludes
 * archived items and leaves placeholders (item-handle or UUID arguments) that the caller fills
 * when running the query. Two protected methods instead build a fresh query on each call around an
 * in-list of component UUIDs, with the bound values tied to a caller-supplied list. The stream and
 * baseline queries pick the configuration type value according to CommonUtils.isMultiFGCEnabled().
 */
package com.ibm.rqm.configmanagement.service.internal;

import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.configmanagement.component.model.query.BaseConfigurationDefaultQueryModel;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.vvc.query.IBaseComponentQueryModel;
import com.ibm.team.repository.service.vvc.query.IBaseConfigurationQueryModel;

import java.util.List;

/**
 *	Base class to contain all the ItemQuery definitions used in
 *  querying both BaseStreams and BaseBaselines, as well as BaseComponents
 *  
 *  These query definitions are created once during class initialization.
 *  
 *	Subclasses of this class should provide methods to construct queries based
 *	on these predefined queries and substitute arguments as necessary.  In
 *	cases where no arguments need to be substituted, the query constant may be
 *	used directly.
 */
public class ConfigurationQuery {

    /**
     * Static initializers run once, in declaration order, when the class loads. The
     * isMultiFGCEnabled checks inside ALL_STREAMS and ALL_BASELINES_FOR_STREAM are evaluated only
     * then, so a later change of that setting does not reach those two constants.
     */
    static final IItemQuery ALL_COMPONENTS_FOR_PROJECT_AREA = createAllComponentsForProjectAreaQuery();
    static final IItemQuery ALL_BASELINES_FOR_STREAM = createAllBaselinesForStreamQuery();

    static final IItemQuery ALL_CONFIGURATIONS  = createAllConfigurationsQuery();
    static final IItemQuery ALL_STREAMS 		= createAllStreamsQuery();
    static final IItemQuery ALL_COMPONENTS		= createAllComponentsQuery();
    static final IItemQuery STREAMS_FOR_COMPONENT = createStreamsForComponentQuery();
    static final IItemQuery ROOT_STREAM_FOR_COMPONENT = createRootStreamForComponentQuery();
    static final IItemQuery BASELINES_FOR_COMPONENT = createBaselinesForComponentQuery();
    static final IItemQuery CONFIGURATIONS_FOR_COMPONENT = createConfigurationsForComponentQuery();

    static final IItemQuery GET_USER_CONFIGURATION_DEFAULT = createGetUserConfigurationDefaultQuery();
    static final IItemQuery GET_PROJECT_CONFIGURATION_DEFAULT = createGetProjectConfigurationDefaultQuery();
    static final IItemQuery ALL_CHILDREN_OF_PARENT = createAllChildrenOfParentQuery();

    /**
     * A data query rather than an item query: it returns selected values instead of items.
     */
    static final IDataQuery ALL_COMPONENT_UUIDS_FOR_PROJECT_AREA = createAllComponentUUIDsForProjectAreaQuery();
    
    
    /**
     * Same filter as STREAMS_FOR_COMPONENT (type value 0, one component, not archived), but sorted
     * by creation time ascending, so the earliest-created match comes first.
     */
    private static IItemQuery createRootStreamForComponentQuery() {
    	IBaseConfigurationQueryModel.IConfigurationQueryModel rootQueryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(rootQueryModel);
		// Type is compared with the fixed value 0 here whatever the isMultiFGCEnabled setting,
		// unlike ALL_STREAMS.
		IPredicate predicate = rootQueryModel.type()._eq(0);
		predicate = predicate._and(rootQueryModel.component()._eq(query.newItemHandleArg() ));
		predicate = predicate._and(rootQueryModel.archived()._isFalse());
		query.orderByAsc(rootQueryModel.creationTime());
		query.filter(predicate);
		
		return query;
    }
    
    private static IItemQuery createStreamsForComponentQuery() {
    	IBaseConfigurationQueryModel.IConfigurationQueryModel rootQueryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(rootQueryModel);
		IPredicate predicate = rootQueryModel.type()._eq(0);
		// newItemHandleArg adds a placeholder, and the caller supplies the component handle when
		// the query runs.
		predicate = predicate._and(rootQueryModel.component()._eq(query.newItemHandleArg() ));
		predicate = predicate._and(rootQueryModel.archived()._isFalse());
		query.filter(predicate);		
		return query;
    }
    
    private static IItemQuery createAllComponentsQuery() {
   		IBaseComponentQueryModel.IComponentQueryModel rootQueryModel = IBaseComponentQueryModel.IComponentQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(rootQueryModel);
		IPredicate predicate = rootQueryModel.archived()._isFalse();
		query.filter(predicate);
		
		return query;    	
    }
       
    /**
     * Same shape as STREAMS_FOR_COMPONENT, with type value 1 in place of 0.
     */
    private static IItemQuery createBaselinesForComponentQuery() {
   		IBaseConfigurationQueryModel.IConfigurationQueryModel rootQueryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(rootQueryModel);
		IPredicate predicate = rootQueryModel.type()._eq(1);
		predicate = predicate._and(rootQueryModel.component()._eq(query.newItemHandleArg() ));
		predicate = predicate._and(rootQueryModel.archived()._isFalse());
		query.filter(predicate);
		
		return query;
    }
    
    /**
     * There is no type condition, so every non-archived configuration of the component matches,
     * whatever its type value.
     */
    private static IItemQuery createConfigurationsForComponentQuery() {
   		IBaseConfigurationQueryModel.IConfigurationQueryModel rootQueryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(rootQueryModel);
		IPredicate predicate = rootQueryModel.component()._eq(query.newItemHandleArg() );
		predicate = predicate._and(rootQueryModel.archived()._isFalse());
		query.filter(predicate);
		
		return query;
    }
    
    /**
     * Built on every call rather than kept as a constant, because the components array is bound
     * into the predicate; the isMultiFGCEnabled check picks type 4 or 0 at call time.
     */
    protected static IItemQuery createStreamsForProjectAreaQuery(UUID components[], List<Object> queryParams) {
    	IBaseConfigurationQueryModel.IConfigurationQueryModel rootQueryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(rootQueryModel);
		IPredicate predicate;
		if (CommonUtils.isMultiFGCEnabled()) {
			predicate = rootQueryModel.type()._eq(4);
		} else {			
			predicate = rootQueryModel.type()._eq(0);
		}
		// Components are matched through their itemId, and the helper receives both the query and
		// queryParams, so the queryParams list given here belongs with the returned query.
		predicate = predicate._and(CommonUtils.getBoundInListUUIDPredicate(rootQueryModel.component().itemId(), components, queryParams, query));
		predicate = predicate._and(rootQueryModel.archived()._isFalse());
		query.filter(predicate);
		
		return query;
    }
    
    /**
     * The same component in-list as createStreamsForProjectAreaQuery, but with no type condition.
     */
    protected static IItemQuery createAllConfigurationsForProjectAreaQuery(UUID components[], List<Object> queryParams) {
    	IBaseConfigurationQueryModel.IConfigurationQueryModel rootQueryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(rootQueryModel);
		IPredicate predicate = CommonUtils.getBoundInListUUIDPredicate(rootQueryModel.component().itemId(), components, queryParams, query);
		predicate = predicate._and(rootQueryModel.archived()._isFalse());
		query.filter(predicate);
		
		return query;
    }
    
    private static IItemQuery createAllConfigurationsQuery() {
      	IBaseConfigurationQueryModel.IConfigurationQueryModel rootQueryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(rootQueryModel);
		IPredicate predicate = rootQueryModel.archived()._isFalse();
		query.filter(predicate);
		
		return query;
    } 
    
    private static IItemQuery createAllChildrenOfParentQuery() {
    	IBaseConfigurationQueryModel.IConfigurationQueryModel rootQueryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(rootQueryModel);
		// The parent is matched by its UUID through itemId() with a UUID argument, whereas
		// ALL_BASELINES_FOR_STREAM compares the parent handle itself with an item-handle argument.
		IPredicate predicate = rootQueryModel.parent().itemId()._eq(query.newUUIDArg());
		predicate =  predicate._and(rootQueryModel.archived()._isFalse());
		query.filter(predicate);
		return query;
    } 
    
    private static IItemQuery createAllStreamsQuery() {
       	IBaseConfigurationQueryModel.IConfigurationQueryModel rootQueryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(rootQueryModel);
		IPredicate predicate = null;
		if (CommonUtils.isMultiFGCEnabled()) {
			predicate = rootQueryModel.type()._eq(4);			
		} else {
			predicate = rootQueryModel.type()._eq(0);			
		}
		predicate = predicate._and(rootQueryModel.archived()._isFalse());
		query.filter(predicate);
		
		return query;     	
    }
    
    private static IItemQuery createAllBaselinesForStreamQuery() {
    	IBaseConfigurationQueryModel.IConfigurationQueryModel rootQueryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(rootQueryModel);
		IPredicate predicate = null;
		if (CommonUtils.isMultiFGCEnabled()) {
			// Children of one parent: type value 5 with isMultiFGCEnabled on and 1 with it off,
			// matching the 4 or 0 that ALL_STREAMS uses for the same setting.
			predicate = rootQueryModel.type()._eq(5)._and(rootQueryModel.parent()._eq(query.newItemHandleArg()));			
		} else {
			predicate = rootQueryModel.type()._eq(1)._and(rootQueryModel.parent()._eq(query.newItemHandleArg()));			
		}
		predicate = predicate._and(rootQueryModel.archived()._isFalse());
		query.filter(predicate);
		
		return query;
    }
    
    private static IItemQuery createAllComponentsForProjectAreaQuery() {
    	IBaseComponentQueryModel.IComponentQueryModel rootQueryModel = IBaseComponentQueryModel.IComponentQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(rootQueryModel);
		// The project area is given as a UUID argument, not as an item handle.
		IPredicate predicate = rootQueryModel.projectAreaId()._eq(query.newUUIDArg());
		predicate = predicate._and(rootQueryModel.archived()._isFalse()); 
		query.filter(predicate);
		
		return query;
    }
    

       
    private static IItemQuery createGetUserConfigurationDefaultQuery() {
		BaseConfigurationDefaultQueryModel.ConfigurationDefaultQueryModel rootQueryModel = BaseConfigurationDefaultQueryModel.ConfigurationDefaultQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(rootQueryModel);
		// The result limit of 1 means at most one default is returned, even if several rows match.
		query.setResultLimit(1);
		query.filter(rootQueryModel.projectArea()._eq(query.newItemHandleArg())._and(
						rootQueryModel.contributor()._eq(query.newItemHandleArg())));
		return query;
	}
    
    private static IItemQuery createGetProjectConfigurationDefaultQuery() {
		BaseConfigurationDefaultQueryModel.ConfigurationDefaultQueryModel rootQueryModel = BaseConfigurationDefaultQueryModel.ConfigurationDefaultQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(rootQueryModel);
		query.setResultLimit(1);
		query.filter(rootQueryModel.projectArea()._eq(query.newItemHandleArg()).
						_and(rootQueryModel.contributor()._isNull()));
		return query;
	}
    
    /**
     * Fetches the UUIDs of all non-archived components of a project area.
     */
    private static IDataQuery createAllComponentUUIDsForProjectAreaQuery() {
    	IBaseComponentQueryModel.IComponentQueryModel rootQueryModel = IBaseComponentQueryModel.IComponentQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(rootQueryModel);
		IPredicate predicate = rootQueryModel.projectAreaId()._eq(query.newUUIDArg());
		predicate = predicate._and(rootQueryModel.archived()._isFalse()); 
		query.filter(predicate);
		// Selecting only itemId makes each result row hold a UUID instead of a full component
		// item; the filter is the same as ALL_COMPONENTS_FOR_PROJECT_AREA.
		query.select(rootQueryModel.itemId());
		
		return query;
    }
}

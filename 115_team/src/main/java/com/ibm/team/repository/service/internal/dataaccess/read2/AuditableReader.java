/*
 * Reads Auditable items from database tables and turns each result row into an item. The
 * constructor builds the reusable SQL strings once: a lookup by state id, an all-states lookup
 * keyed by item id, and a current-states query that joins the item table with
 * REPOSITORY.AUDITABLE_CURRENTS. Partial fetches instead build a query on each call from the
 * requested structural features and their feature readers. Each fetch collects rows into a map
 * passed to executeQuery, then fills many-valued features and returns items as an array. A row's
 * current flag is recorded on the item through an AuditableStateAdapter.
 */
package com.ibm.team.repository.service.internal.dataaccess.read2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.dataaccess.AuditableStateAdapter;
import com.ibm.team.repository.service.internal.dataaccess.AuditableStateAdapterFactory;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * Implements a way to read Auditable subclasses from the database.  The user of an Auditable can ask for
 * the "current" version of an Auditable or for some "historical" state.  Whether a state is current is
 * recorded on the item with the AuditableStateAdapter.
 * 
 */
public class AuditableReader extends HistoriedItemReader {
    
    /**
     * Message templates filled by NLS.bind with the item class name, or the EClass name, when a
     * result set fails, the current flag cannot be read, or no state adapter can be created.
     */
    static final String PROCESSING_RSLT_SET_MSG = Messages.getServerString("AuditableReader.processingResultSet"); //$NON-NLS-1$
    static final String UNABLE_TO_FETCH_CURRENT_MSG = Messages.getServerString("AuditableReader.unableToFetch"); //$NON-NLS-1$    
    static final String UNABLE_TO_CREATE_MSG = Messages.getServerString("AuditableReader.unableToCreate"); //$NON-NLS-1$
    
    /**
     * Alias given to the item table in the current-states query; QUERY_CHUNK writes it as
     * lowercase a, which still matches because unquoted SQL identifiers are case-insensitive.
     */
    static final String ALIAS = "A"; //$NON-NLS-1$
    
    // joins the selected table with the AUDITABLE_CURRENTS table to produce a list of current states for some item_uuids
    final static String QUERY_CHUNK = ", REPOSITORY.AUDITABLE_CURRENTS b where a.state_uuid = b.state_uuid and b.item_uuid in "; //$NON-NLS-1$
    /**
     * Stays null when the field list is empty, because generateQueryForFetchingCurrents returns
     * null in that case.
     */
    protected final String       selectSomeCurrents;        // sql query for getting current states for some items
    
    
    public AuditableReader(ItemTableMap tableMap,
                           List<ColumnMap> fields,
                           List fieldProcessors,
                           Map singleValuedFeatureReaderMap,
                           Map manyValuedFeatureReaderMap,
                           ColumnMap itemIdColumn,
                           ColumnMap stateIdColumn) {
        
        super(tableMap,
              fields,
              fieldProcessors,
              singleValuedFeatureReaderMap,
              manyValuedFeatureReaderMap,
              itemIdColumn,
              stateIdColumn);

        // All three queries select the full field list: selectStates is built around the state-id
        // column, selectAllStates around the item-id column with a null filter, and
        // selectSomeCurrents around the AUDITABLE_CURRENTS join.
        selectStates = generateQuery(tableMap, fields, stateIdColumn);
        selectSomeCurrents = generateQueryForFetchingCurrents(tableMap, fields);
        selectAllStates = generateQuery(tableMap, fields, null, itemIdColumn);
    }

    /**
     * Executes the query and processes each row of the result set using the given feature readers.
     * @param connection
     * @param sqlBeforeParams
     * @param params
     * @param sqlAfterParams
     * @param featureReaders  feature readers used to transform a single row in the result-set
     * @param attachCurrentFlag
     * @param stateIdToItemToUse
     * @throws InternalRepositoryException
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void executeQuery(Connection connection,
                                String sqlBeforeParams,
                                Object[] params,
                                String sqlAfterParams,
                                List featureReaders,
                                Map attachCurrentFlag,
                                Map stateIdToItemToUse) throws InternalRepositoryException {
        
            // Runs the statement through QueryByBlocksFactory with the parameter values placed
            // between the two SQL pieces, converts each row with the given feature readers, and
            // hands the object to processResult together with both maps.
            ResultSet rs = null;
            
            try{
                rs = QueryByBlocksFactory.exec(connection, sqlBeforeParams, null, params, sqlAfterParams);

                while(rs.next()){
                    Object res = transformResultSetToObjectPartial(rs,featureReaders);                        
                    processResult(res, rs, attachCurrentFlag, stateIdToItemToUse); 
                } 
            }catch(SQLException e){
                // A database error is rethrown as an internal repository exception whose message
                // names the item class.
                throw TeamRepositoryExceptionHelper.wrapInternalException(NLS.bind(PROCESSING_RSLT_SET_MSG, clazz.getName()), e); 
            }
            finally{
                // Closing in finally releases the result set whether the loop ends normally or
                // throws.
                closeResultSet(rs);
            }        
    }
    
    /**
     * Loads every stored state of one item, limited to the requested features:
     * getColumnsAndFeatureReaders fills featureReadersToUse to match the returned columns, and the
     * query is rebuilt for that column set instead of reusing selectAllStates.
     */
    @Override
    public Item[] fetchAllStatesOfItemPartial(Connection conn, UUID itemId, List structuralFeatures) throws InternalRepositoryException {
        
        Map stateIdToItem = new HashMap();
        String rawItemId = itemId.getUuidValue();
        String[] params = { rawItemId };
        List<IFeatureReader> featureReadersToUse = new ArrayList<IFeatureReader>();
        List<ColumnMap> columnsToSelect = getColumnsAndFeatureReaders(structuralFeatures,  featureReadersToUse);
        String selectAllStatesString = generateQuery(tableMap, columnsToSelect, null, itemIdColumn);
        executeQuery(conn, selectAllStatesString, params, "", featureReadersToUse, null, stateIdToItem); //$NON-NLS-1$
        
        // No rows means no states for this item id, and the method returns null rather than an
        // empty array.
        if (stateIdToItem.size()==0)
            return null;
        
        // The array returned below is built from this list, not from the map values.
        List results = applyCacheToIntermediateResults(stateIdToItem);
        
        fetchManyValuedFeatures(conn,structuralFeatures,stateIdToItem);
                    
        Item[] allStates = new Item[results.size()];
        allStates = (Item[]) results.toArray(allStates);
        
        return allStates;
    }


    /**
     * Wraps the id in a one-element array and reuses fetchCurrentMultiple; zero results, or more
     * than one, give null.
     */
    @Override
    public Item fetchCurrent(Connection conn, UUID itemId) throws InternalRepositoryException {
        
        UUID[] itemIds = new UUID[1];
        itemIds[0] = itemId;
        Item[] currents = fetchCurrentMultiple(conn, itemIds);
        if( currents != null && currents.length == 1 )
        {
            return currents[0];
        }
        else
        {
            return null;
        }
    }


    /**
     * Same single-item wrapper, over fetchCurrentMultiplePartial, so only the requested features
     * are loaded.
     */
    @Override
    public Item fetchCurrentPartial(Connection conn, UUID itemId, List structuralFeaturesToRetrieve) throws InternalRepositoryException {
        UUID[] itemIds = new UUID[1];
        itemIds[0] = itemId;
        Item[] currents = fetchCurrentMultiplePartial(conn, itemIds, structuralFeaturesToRetrieve);
        if( currents != null && currents.length == 1 )
        {
            return currents[0];
        }
        else
        {
            return null;
        }
    }

    
    /*
     * For Auditables, the current states are selected through the AUDITABLE_CURRENTS relationship table.
     */
    @Override
    public Item[] fetchCurrentMultiple(Connection conn, UUID[] itemIds) throws InternalRepositoryException {
        // The UUID strings become the parameter values for the item_uuid in list at the end of
        // selectSomeCurrents; a null element in itemIds throws here.
        String[] itemIdValues = new String[ itemIds.length ];
        for(int i=0; i<itemIds.length; i++ ){
            itemIdValues[i] = itemIds[i].getUuidValue();
        }
        
        Map stateIdToItem = new HashMap();
        
        // Uses the six-argument superclass overload with the precomputed join query, which selects
        // every field, and no feature reader list.
        super.executeQuery(conn, selectSomeCurrents, itemIdValues, "", null, stateIdToItem);
         
        applyCacheToIntermediateResults(stateIdToItem);
                            
        // Every many-valued feature reader is run, since the whole item is being loaded.
        fetchManyValuedFeaturesUsingFeatureReaders(conn, manyValuedFeatureReaderMap.values(), stateIdToItem);
        
        // Array order follows HashMap iteration, not the order of itemIds, and an item with no
        // returned row is simply absent, so the result can be shorter than the input.
        Item[] multipleCurrents = new Item[stateIdToItem.size()];
        
        return (Item[]) stateIdToItem.values().toArray(multipleCurrents);
    }


    @Override
    public Item[] fetchCurrentMultiplePartial(Connection conn, UUID[] itemIds, List structuralFeatures) throws InternalRepositoryException {
        Map stateIdToItem = new HashMap();        
        String[] itemIdValues = new String[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            itemIdValues[i] = itemIds[i].getUuidValue();
        }
        List featureReaders = new ArrayList();
        List columnsToSelect = getColumnsAndFeatureReaders(structuralFeatures,  featureReaders);
        // Unlike fetchCurrentMultiple, this query comes from generateQuery with getCurrentFilter
        // and the item-id column rather than the AUDITABLE_CURRENTS join.
        String selectSomeCurrentsString = generateQuery(tableMap, columnsToSelect, getCurrentFilter(), itemIdColumn);
      
        // The super call reaches the inherited seven-argument executeQuery, not the override in
        // this class, and no applyCacheToIntermediateResults step follows.
        super.executeQuery(conn, selectSomeCurrentsString, itemIdValues, "", featureReaders, null,  stateIdToItem); //$NON-NLS-1$
        fetchManyValuedFeatures(conn,structuralFeatures,stateIdToItem);
        Item[] multipleCurrents = new Item[stateIdToItem.size()];
        return (Item[]) stateIdToItem.values().toArray(multipleCurrents);
    }

    
    @Override
    protected void processResult(Object value, ResultSet rs, Map attachCurrentFlag, Map pkToSelf) throws InternalRepositoryException {
        super.processResult(value, rs, attachCurrentFlag, pkToSelf);
    }
    
    /**
     * Reads the integer current flag from the given column of the current row and records it on
     * the item; value must be an Auditable or the cast fails.
     */
    protected void processCurrentColumn(Object value, ResultSet rs, int currentFlagColumnNumber) throws InternalRepositoryException {
        
        Auditable item = (Auditable) value;
        int currentFlag;
        try {
            currentFlag = rs.getInt(currentFlagColumnNumber);
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(NLS.bind(UNABLE_TO_FETCH_CURRENT_MSG, clazz.getName()), e);
        } 
        addAuditableStateAdapter(item, currentFlag);

    }
    
    /**
     * Gets the item's EObject view, adapts it to an AuditableStateAdapter and stores the flag
     * there; if the factory returns no adapter, an exception naming the EClass is thrown and the
     * flag is not set.
     */
    public static void addAuditableStateAdapter(Auditable item, int currentFlag) throws InternalRepositoryException{
        EObject eObject = (EObject) item.getAdapter(EObject.class);
        AuditableStateAdapter auditableStateAdapter = (AuditableStateAdapter) AuditableStateAdapterFactory.INSTANCE.adapt(eObject,AuditableStateAdapter.class);
        if (auditableStateAdapter==null)
            throw new InternalRepositoryException(NLS.bind(UNABLE_TO_CREATE_MSG, eObject.eClass().getName()));
        auditableStateAdapter.setState(currentFlag);
    }
    
    // subclasses may return an extra filter for the query selecting current states
    protected String getCurrentFilter(){return null;}
    
    protected String generateQueryForFetchingCurrents(TableMap tables, List<ColumnMap> columnsToSelect) {
    	
    	// A null or empty column list gives null, so no query with an empty select list is
    	// produced.
    	if(columnsToSelect == null || columnsToSelect.size() == 0) {
    		return null;
    	} else {
    		
    		StringBuffer query = new StringBuffer(200);
    		
    		query.append("SELECT "); //$NON-NLS-1$
    		
    		// first suppresses the separator before the first column, so columns X and Y give
    		// "A.X, A.Y".
    		boolean first = true;
    		Iterator<ColumnMap> iter = columnsToSelect.iterator();
    		while(iter.hasNext()){
    			
    			if(!first){
    				query.append(", "); //$NON-NLS-1$
    			} else {
    				first = false;
    			}
    			ColumnMap cm = (ColumnMap)iter.next();
    			query.append(ALIAS).append(".").append(cm.getDbName());  //$NON-NLS-1$
    		}
    		
            query.append(" FROM "); //$NON-NLS-1$
            // For example a table named REPOSITORY.FOO gives "SELECT A.X, A.Y FROM REPOSITORY.FOO
            // A , REPOSITORY.AUDITABLE_CURRENTS b where ...", with a comma between the two tables.
            query.append(tables.getQualifiedName()).append(" ").append(ALIAS).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
            // The text stops after "in ", so the item-id list has to follow it when the statement
            // is run.
            query.append(QUERY_CHUNK);

    		
    		return query.toString();
    	}
    }

}

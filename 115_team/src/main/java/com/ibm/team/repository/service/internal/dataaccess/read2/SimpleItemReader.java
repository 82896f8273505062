/*
 * Reads non-historied items, each of which has only one current version identified by its item id.
 * The constructor builds one query that selects all fields by item id and sets the state queries
 * to null, and the state-based public fetch overrides throw UnsupportedOperationException. Current
 * fetches collect rows into a map keyed by item-id string through processResult, then load
 * many-valued features. When many-valued features are involved, postProcessResult re-reads each
 * item's item id and state id and throws if any state id differs from the one already loaded.
 */
package com.ibm.team.repository.service.internal.dataaccess.read2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * A SimpleItemReader does not have historied states and therefore the state based methods are unsupported.
 */
public class SimpleItemReader extends ItemReader {

    /**
     * Message for the exception thrown when a re-read finds a changed state id; bound with the
     * item class name.
     */
    static final String ITEMS_UPDATED_MSG   = Messages.getServerString("SimpleItemReader.itemsUpdated"); //$NON-NLS-1$
    
    protected final String selectSomeCurrents;             // sql query for getting current version of some items
    
    public SimpleItemReader(ItemTableMap tableMap,
                            List<ColumnMap> fields,
                            List fieldProcessors,
                            Map singleValuedFeatureReaderMap,
                            Map manyValuedFeatureReaderMap,
                            ColumnMap itemIdColumn) {
        
        super(tableMap,
              fields,
              fieldProcessors,
              singleValuedFeatureReaderMap,
              manyValuedFeatureReaderMap,
              itemIdColumn);
        
        // Simple items are looked up by item id everywhere: this query directly, and the inherited
        // state lookups through getItemStateQueryColumnFilter.
        selectSomeCurrents = generateQuery(tableMap, fields, itemIdColumn);
        selectStates = null;  // state queries are not available for simple items
        selectAllStates = null;
    }

    /**
     * Makes the inherited state lookups filter on the item-id column, which validateItems relies
     * on when it passes item ids.
     */
    @Override
    protected ColumnMap getItemStateQueryColumnFilter(){
        return itemIdColumn;
    }
    
    /**
     * Keys each item by its item-id string and ignores the result set and the current-flag map; a
     * repeated item id replaces the earlier entry, as HashMap.put does.
     */
    @Override
    protected void processResult(Object value, ResultSet rs, Map attachCurrentFlag, Map pkToSelf) throws InternalRepositoryException {
        Item item = (Item) value;
        
        String key = item.getItemId().getUuidValue();
        
        pkToSelf.put(key, item);
    }
    
    @Override
    protected Map postProcessResult(Connection connection, Map stateIdToItem ) throws InternalRepositoryException {
        // A null feature list makes containsManyValuedFeatures check every structural feature of
        // the class.
        return postProcessResult(connection, null, stateIdToItem );
    }
    
    // Verifies that the fetched items are still the latest versions when many-valued features are involved
    @Override
    protected Map postProcessResult(Connection connection, List featureList, Map itemIdToItem ) throws InternalRepositoryException {
        
        //return if there are no many-valued features in the SimpleItem being fetched
        if (!containsManyValuedFeatures(featureList))
            return itemIdToItem;
        
        // Copies the map's keys, which are item-id strings as stored by processResult.
        List simpleItemIdsToValidate = new ArrayList();
        
        Iterator it = itemIdToItem.keySet().iterator();
        
        while (it.hasNext()){
            String itemId = (String) it.next();
            
            simpleItemIdsToValidate.add(itemId);
        }
        
        // An empty map skips the database round trip.
        if (simpleItemIdsToValidate.size()==0) 
            return itemIdToItem;
        
        // Make sure the latest versions have not changed in the database, if so throw an exception
        if (!validateItems(connection, simpleItemIdsToValidate, itemIdToItem)) 
            throw new InternalRepositoryException(NLS.bind(ITEMS_UPDATED_MSG, clazz.getName()));
        
        
        return itemIdToItem;
        
    }

    /**
     * Returns true at the first feature that has a many-valued reader; a null list is replaced by
     * all structural features of clazz, and an empty list gives false.
     */
    private boolean containsManyValuedFeatures(List featureList) {
        
        // if no features passed, all features assumed
        if (featureList==null){
            featureList = clazz.getEAllStructuralFeatures();
        }   
        
        for (int i=0; i<featureList.size(); i++) {
            Object structuralFeature = featureList.get(i);
            if (manyValuedFeatureReaderMap.containsKey(structuralFeature))
                return true;
        }
        
        return false;
    }

    /**
     * Re-reads the current item id and state id of each item and compares them with the already
     * loaded items; returns true only when the re-read returns an array and no state id differs.
     */
    private boolean validateItems(Connection connection, List simpleItemIdsToValidate, Map itemIdToItem) throws InternalRepositoryException {
        
        // Retrieve the latest version of the given items
        List features = new ArrayList();
        // Only the two handle features are requested, which is enough to compare state ids.
        features.add(RepositoryPackage.eINSTANCE.getItemHandle_ItemId());
        features.add(RepositoryPackage.eINSTANCE.getItemHandle_StateId());
            
        // Calls the inherited state-style lookup, which is keyed by item id for simple items
        // (see getItemStateQueryColumnFilter).
        Item[] newSimpleItems = super.fetchMultipleItemStatesPartial(connection, features, simpleItemIdsToValidate);
        // A null result counts as failed validation. The super call above matters because this
        // class's own fetchMultipleItemStatesPartial throws.
        if (newSimpleItems!=null){
            List simpleItemsToValidate = new ArrayList();
            for (int i=0; i<newSimpleItems.length; i++) {
                SimpleItem newSimpleItem = (SimpleItem) newSimpleItems[i];
                // The original is found by the re-read item's id; if it is absent,
                // isSimpleItemCurrent receives null and reports the item as changed.
                SimpleItem originalSimpleItem =  (SimpleItem) itemIdToItem.get(newSimpleItem.getItemId().getUuidValue());
                if (!isSimpleItemCurrent(originalSimpleItem,newSimpleItem))
                    simpleItemsToValidate.add(newSimpleItem.getItemId().getUuidValue());                    
            }
            if (simpleItemsToValidate.size()==0)
                return true;
        }

        return false;
    }

    /**
     * Compares state-id strings: original s1 against re-read s1 is current, while s1 against s2,
     * or a null item on either side, is not.
     */
    private boolean isSimpleItemCurrent(SimpleItem originalSimpleItem, SimpleItem newSimpleItem) {
        if (originalSimpleItem!=null && newSimpleItem!=null){
            if (originalSimpleItem.getStateId().getUuidValue().equals(newSimpleItem.getStateId().getUuidValue()))
                return true;
        }
        return false;
    }

    protected Map addFkToOwner(){return null;}

    /**
     * These eight state-based overrides each throw UnsupportedOperationException, matching the
     * null selectStates and selectAllStates set in the constructor.
     */
    @Override
    public Item[] fetchAllStatesOfItemPartial(Connection conn, UUID itemId, List structuralFeatures) throws InternalRepositoryException {throw new UnsupportedOperationException();}

    @Override
    public Item[] fetchAllStatesOfItem(Connection conn, UUID itemId) throws InternalRepositoryException {throw new UnsupportedOperationException();}

    @Override
    public Item fetchItemState(Connection conn, UUID stateId) throws InternalRepositoryException {throw new UnsupportedOperationException();}

    @Override
    public Item fetchItemStatePartial(Connection conn, List structuralFeatures, UUID stateId) throws InternalRepositoryException {throw new UnsupportedOperationException();}

    @Override
    public Item[] fetchMultipleItemStates(Connection conn, List stateIdValues) throws InternalRepositoryException {throw new UnsupportedOperationException();}

    @Override
    public Item[] fetchMultipleItemStates(Connection conn, UUID[] stateIds) throws InternalRepositoryException {throw new UnsupportedOperationException();}

    @Override
    public Item[] fetchMultipleItemStatesPartial(Connection conn, List structuralFeatures, List stateIdValues) throws InternalRepositoryException {throw new UnsupportedOperationException();}
    
    @Override
    public Item[] fetchMultipleItemStatesPartial(Connection conn, List structuralFeatures, UUID[] stateIds) throws InternalRepositoryException {throw new UnsupportedOperationException();}

    /**
     * Single-id wrapper over fetchCurrentMultiple; no result, or more than one, yields null.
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

    @Override
    public Item[] fetchCurrentMultiple(Connection conn, UUID[] itemIds) throws InternalRepositoryException {
        String[] itemIdValues = new String[ itemIds.length ];
        for(int i=0; i<itemIds.length; i++ ){
            itemIdValues[i] = itemIds[i].getUuidValue();
        }

        // Named stateIdToItem, but processResult in this class keys it by item-id string, so it
        // holds one entry per item.
        Map stateIdToItem = new HashMap();
        super.executeQuery(conn, selectSomeCurrents, itemIdValues, "", null, stateIdToItem);
        // The cache step runs before many-valued features are filled, and every many-valued reader
        // is used because all fields are loaded.
        applyCacheToIntermediateResults(stateIdToItem);
        fetchManyValuedFeaturesUsingFeatureReaders(conn, manyValuedFeatureReaderMap.values(), stateIdToItem);
        // Array order follows HashMap iteration, not the order of itemIds.
        Item[] multipleCurrents = new Item[stateIdToItem.size()];
        return (Item[]) stateIdToItem.values().toArray(multipleCurrents);
    }

    @Override
    public Item[] fetchCurrentMultiplePartial(Connection conn, UUID[] itemIds, List structuralFeatures) throws InternalRepositoryException {
        Map stateIdToItem = new HashMap();
        String[] itemIdValues = new String[itemIds.length];
        for (int i = 0; i < itemIds.length; i++)
            itemIdValues[i] = itemIds[i].getUuidValue();
        List featureReaders = new ArrayList();        
        // The query is rebuilt on each call for the requested columns and keyed by item id;
        // featureReaders is filled to match those columns.
        List columnsToSelect = getColumnsAndFeatureReaders(structuralFeatures,  featureReaders);
        String selectSomeCurrentsString = generateQuery(tableMap, columnsToSelect, itemIdColumn);		
		
        // Goes to the inherited executeQuery; unlike fetchCurrentMultiple, no cache step follows.
        super.executeQuery(conn, selectSomeCurrentsString, itemIdValues, "", featureReaders, null, stateIdToItem); //$NON-NLS-1$
        fetchManyValuedFeatures(conn,structuralFeatures,stateIdToItem);
        Item[] multipleCurrents = new Item[stateIdToItem.size()];
        return (Item[]) stateIdToItem.values().toArray(multipleCurrents);
    }

}

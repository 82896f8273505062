package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dataaccess.IRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Used to update an entry collection. This class also handles updating the
 * collections of the entries in the collection, by creating an UpdateReference
 * for the object type. The main method to call is 'update', which handles
 * updating, adding, and deleting of entries in the collection. The delete
 * method is available if only a deletion is needed.
 */
public class UpdateCollection
{
    private MultivaluedFeatureMap mvFeatureMap;
    private UpdateReference entryUpdater;
    private EStructuralFeature parentIdFeature;
    private ISaveCollection collectionSaver;
    private IRowGenerator rowSaver;

    public UpdateCollection(MultivaluedFeatureMap mvFeature, EStructuralFeature parentIdFeature)
    		throws InternalRepositoryException
    {
        mvFeatureMap = mvFeature;
        entryUpdater = new UpdateReference(mvFeature);
        this.parentIdFeature = parentIdFeature;
        
        collectionSaver = SaveObjectFactory.createSaveCollection( mvFeatureMap );
        rowSaver = SaveObjectFactory.createSaveCollectionGenerator( mvFeatureMap );
    }

    protected MultivaluedFeatureMap getFeatureMap() {
        return mvFeatureMap;
    }
    
    protected IRowGenerator getRowGenerator(){
    	return rowSaver;
    }
    
    protected UpdateReference getEntryUpdater() {
        return entryUpdater;
    }

    
    /**
     * This method checks for Adds, Updates, Deletes and performs the appropriate operation
     * @param oldParent
     * @param newParent
     * @param newRootUUID the root ID of the tree.
     * @param rr an IRowReceiver
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("unchecked")
	public void update(EObject oldParent, EObject newParent, UUID newRootUUID, IRowReceiver rr
    ) throws TeamRepositoryException
    {
        EStructuralFeature mvFeature = mvFeatureMap.getFeature();
        // A null old parent is treated like an empty old list, so only inserts can result.
        List<EObject> oldList = (oldParent != null) ?
        		(List<EObject>) oldParent.eGet(mvFeature) :
        			null; 
        
        // newParent must not be null.
        List<EObject> newList = (List<EObject>) newParent.eGet( mvFeature );

        
        boolean newListEmpty = (newList == null || newList.isEmpty());
        // Four cases: old empty and new empty does nothing; old only deletes all rows; new only
        // inserts all rows; both non-empty are merged entry by entry.
        if (!(oldList == null || oldList.isEmpty())) {
            if (newListEmpty) {
            	delete(oldParent, rr);
            } else {
                // perform the merge
                UUID oldParentId = (UUID) oldParent.eGet( parentIdFeature );
                UUID newParentId = (UUID) newParent.eGet( parentIdFeature );
            	mergeLists(oldList, newList, oldParentId, newParentId, newRootUUID, rr);
            }
        } else {
            if (!(newListEmpty )) {
                UUID parentId = (UUID)newParent.eGet( parentIdFeature );
                collectionSaver.generateSaveRows( 
                		newParent, 
                		parentId,
                		newRootUUID,
                		rr 
                );
            }
        }
    } // end method update

    /**
     * It will do:
     * for each of the entries in oldList
     *      if there is no corresponding new entry
     *          it will delete the old entry
     *      if there is a corresponding new entry
     *          update the entry
     * for remaining new entries 
     *      add the new entry
     *  
     * @param oldList  
     * @param newList     
     * @param oldParent
     * @param newParent
     * @param rr an IRowReceiver object
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("unchecked")
	protected void mergeLists(
    		List<EObject> oldList, List<EObject> newList, 
            UUID oldParent, UUID newParent, UUID newRootUUID, IRowReceiver rr
    ) throws TeamRepositoryException
    {
        EStructuralFeature idFeature = getEntryIdFeature();

        // Entries are matched by ID. If two new entries share an ID, the later one replaces the
        // earlier in this map, so only one of them is saved.
        Map<UUID, EObject> newObjects = new HashMap<UUID, EObject>(newList.size());
    
        for (EObject newObj : newList) {
        	UUID id = (UUID) newObj.eGet(idFeature);
            if (id == null) {
                throw new IllegalArgumentException(
                    "The id of one of the new entries was null.");
            }
            newObjects.put(id, newObj);
        }

        // Delete entries that aren't in the new list, and update ones that are
        for (EObject oldObj : oldList ) {
            UUID oldId = (UUID)oldObj.eGet(idFeature);
            if (oldId == null) {
                throw new IllegalArgumentException(
                   "The id of one of the old entries was null.");
            }
            // Old entries are visited in list order, so deletes and updates reach the row receiver
            // in that order.
            EObject newObj = newObjects.get(oldId);
            if (newObj == null) {
                // The old entry doesn't exist in the new list. Delete it.                
                deleteListEntry(oldParent, oldObj, oldId, rr);
            } else {
                // The old entry also exists in the new list. Perform an update.
                updateListEntry(newRootUUID, oldObj, oldId, newObj, rr);

                // remove it from the newObjects so we don't try to add it again
                newObjects.remove(oldId);
            }
        }

        // Add the new entries that didn't already exist.
        if ( !newObjects.isEmpty() ){
            for (EObject newObj : newObjects.values() ) {
            	// Position -1 is passed for every inserted entry. HashMap iteration order does not
            	// follow the new list, so insert order is unspecified.
            	getRowGenerator().generateSaveRows(newObj, newParent, newRootUUID, -1, rr);
            }
        }
    }

    protected void updateListEntry(UUID newRootUUID, 
    		EObject oldObj, UUID oldId, EObject newObj, IRowReceiver rr
    ) throws TeamRepositoryException
    {
        EStructuralFeature idFeature = getEntryIdFeature();
        FeatureMap idFeatureMap = mvFeatureMap.getFeatureMap( idFeature );

        RowChange entryChanges = new RowChange( 
        		mvFeatureMap.getChildTableMap(), 
        		idFeatureMap,
        		oldId,
        		newObj
        );
        
        // Update reference will call update on this RowChange
        entryUpdater.update(entryChanges, oldObj, newObj, newRootUUID, rr);
		// An update row is sent only when some column actually changed.
		if( entryChanges.getNumChanged() > 0 ){
            rr.receiveUpdate(entryChanges);
        }
    }

    /**
     * Deletes the old list entry from the db 
     * @param oldParent
     * @param oldObj
     * @param oldId
     * @param rr an IRowReceiver object
     * @throws TeamRepositoryException
     */
    protected void deleteListEntry(
    		UUID oldParent,
            EObject oldObj,
            UUID oldId,
            IRowReceiver rr
    ) throws TeamRepositoryException
    {
        EStructuralFeature idFeature = getEntryIdFeature();
        FeatureMap idFeatureMap = mvFeatureMap.getFeatureMap( idFeature );
        
        // delete this entry from the child table
        ChildTableMap childTable = mvFeatureMap.getChildTableMap();
        IRow deleteEntry = new DeleteListEntry( 
        		 childTable, 
        		 idFeatureMap,
        		 oldId, 
        		 oldParent, 
        		 oldObj 
        );
        // The entry row is sent for deletion before its own child collections are handled.
        rr.receiveDelete( deleteEntry, childTable.getDepth(), true );

        // then, give the child a chance to delete ITS child tables
        entryUpdater.deleteCollections( oldObj, rr );
    }

    /**
     * Deletes entry from database
     * @param oldObject to delete from list
     * @param rr an IRowReceiver object
     * @throws TeamRepositoryException
     */
    public void delete(EObject oldObject, IRowReceiver rr)
    	throws TeamRepositoryException
    {
        // Only a non-empty list deletes anything; child-table rows are removed through one
        // DeleteChange keyed on the parent ID.
        List oldList = (List) oldObject.eGet( mvFeatureMap.getFeature() );
        if (!(oldList == null || oldList.isEmpty())) {
            UUID parentId = (UUID) oldObject.eGet(parentIdFeature);
            
            // delete the rows of the child table
            ChildTableMap childTable = mvFeatureMap.getChildTableMap();
            DeleteChange change = new DeleteChange( childTable, parentId, oldObject );
            rr.receiveDelete(change, childTable.getDepth(), true );

            // delete the rows of the grandchild tables, if any
            List<EObject> entries = (List<EObject>)oldObject.eGet( mvFeatureMap.getFeature() );
            for( EObject entry : entries ){
            	entryUpdater.deleteCollections( entry, rr );
            }
        }
    }   

    protected EStructuralFeature getEntryIdFeature() {
        return entryUpdater.getIdFeature();
    }
}

/*
 * Turns the difference between an old and a new item into a change to the item's primary table row
 * and hands it to a row receiver. The change is sent either as an update or as a delete followed
 * by a fresh save of the new primary row. The constructor precomputes the columns that appear in
 * unique indices of the item table, leaving out state-id columns. updateItem consults that set
 * only when the provider validates constraints on each row. A change that touches any of those
 * columns is then sent as a delete plus a re-insert instead of an in-place update.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.ISaveItem;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class UpdateItem extends UpdateObject {

    private final ItemTableMap itemTableMap;
    private final IDbProvider.ConstraintValidation contraintValidation;     
    private final Set<Column> columnsInUniqueIndices;
    private ISaveItem itemSaver;
    
    public UpdateItem(
    	ItemTableMap itemTableMap, 
    	EClass clazz, 
    	ISaveItem itemSaver, 
    	IDbProvider.ConstraintValidation constraintValidation
    )
        throws InternalRepositoryException
    {
        super(
            itemTableMap.getFeatureMaps(clazz), 
            RepositoryPackage.eINSTANCE.getItemHandle_ItemId()
        );
        
        this.itemTableMap = itemTableMap;
        this.itemSaver = itemSaver;
        this.contraintValidation = constraintValidation;
        FeatureMap stateIdFeatureMap = itemTableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_StateId());
        
        // if an index contains a column for the stateId, ignore it
        Set<Column> ignoreThese = new HashSet<Column>();
        // State-id columns are excluded from the unique set, so a change to the state id alone
        // never forces the delete and re-insert path.
        for( ColumnMap stateIdColumnMap : stateIdFeatureMap.getColumnMaps() ){
        	Column ignoreThis = stateIdColumnMap.getColumn(); 
        	ignoreThese.add( ignoreThis );
        }
        
        // compute column constraints
        Set<Column> uniqueColumns = new HashSet<Column>();
        // Non-unique indices are skipped, and a column that appears in several unique indices is
        // stored only once because the set is a HashSet.
        for( Index index : itemTableMap.getTable().getIndices() ){
        	if( !index.isUnique() ) continue;
        	
        	// collect the columns of the unique index
        	List<Column> columns = index.getColumns();
        	for( Column column : columns ){
        		if( ignoreThese.contains(column) ) continue;
        		uniqueColumns.add( column );
        	}
        }
        this.columnsInUniqueIndices = Collections.unmodifiableSet( uniqueColumns );
    }
    
    /**
     * Compares the oldItem with the newItem and writes or deletes the row if needed.
     */
    public void updateItem(Item oldItem, Item newItem, IRowReceiver rr)
		throws TeamRepositoryException
    {            
        EObject oldObj = (EObject)oldItem;
        EObject newObj = (EObject)newItem;
        
        EStructuralFeature idFeature = getIdFeature();
        FeatureMap idFeatureMap = itemTableMap.getFeatureMap( idFeature );
        UUID idValue = (UUID)newObj.eGet(idFeature);		
        // The row change is keyed by the new item's item id; the inherited update then records
        // into it the column differences between the old and new objects.
        RowChange change = new RowChange(itemTableMap, idFeatureMap, idValue, newObj);
        
        update(change, oldObj, newObj, idValue, rr);
        
        // When both items carry the same state id, that id becomes a second key of the row and is
        // also added as a column change whose old and new values are equal.
        if( oldItem.sameStateId( newItem ) ){
        	FeatureMap stateIdFeatureMap = itemTableMap.getFeatureMap( RepositoryPackage.eINSTANCE.getItemHandle_StateId() ); 
			UUID stateId = newItem.getStateId();
			change.setSecondIdFeature(stateIdFeatureMap, stateId);
			
			// add a column change for STATE_ID
			change.addColumn( new ColumnChange( stateIdFeatureMap, stateId, stateId ) );
        }
        
        // If nothing differs, no row is sent to the receiver at all.
        if( change.getNumChanged() == 0 ){
            return;
        }
        
        // when constraints are validated on each row, delete and re-insert if any unique column changes
        if( contraintValidation == IDbProvider.ConstraintValidation.onEachRow ){
        	
	        // for each changed column, see if it is in a unique index
	        boolean modifiedUniqueColumn = false;
	        // The loop stops at the first changed column found in the unique set. For example,
	        // with three changed columns where only the second is in a unique index, the loop ends
	        // after two checks and the delete path is taken.
	        for( ColumnChange colChange : change.getChanges() ){
	        	ColumnMap columnMap = colChange.getColumn();
	        	Column column = columnMap.getColumn();
	            if( columnsInUniqueIndices.contains( column ) ){
	            	modifiedUniqueColumn = true;
	            	break;
	            }
	        }
	        // The old row's delete goes to the receiver first, at depth 0, and then the item saver
	        // emits the complete new primary row.
	        if( modifiedUniqueColumn ){
	            // delete the offending row and insert a new one
	        	rr.receiveDelete( new DeleteItemRow( itemTableMap, oldItem ), 0, true );
	        	itemSaver.savePrimaryRow( newItem, rr );
	        } else {
	        	rr.receiveUpdate(change);
	        }
        } else {
        	// When constraints are not validated per row, any change is sent as a plain update.
        	rr.receiveUpdate(change);
        }
    }

}

package com.ibm.team.repository.migration.internal.stats;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IDBTableSizeRestService;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.DBTableSizeDTO;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.service.AbstractService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DBTableSizeRestService extends AbstractService implements IDBTableSizeRestService {

	public DBTableSizeDTO[] getDBTableSizeStats() throws TeamRepositoryException {
		IDBTableSizeService dbTableSizeService = this.getService(IDBTableSizeService.class);
		// The map contains query stats results organized by item type
		Map<ItemType,QueryStatsResult> itemQueryStatsResult = dbTableSizeService.getItemTypeSizeMap(); 
		
		Iterator<ItemType> itemKeys = itemQueryStatsResult.keySet().iterator();
		// Initial capacity of 30 only sizes the list; more item types still fit.
		List<DBTableSizeDTO> results = new ArrayList<DBTableSizeDTO>(30); 
		
		// Loops through all item types in the map
		while(itemKeys.hasNext()){
			ItemType itemType = itemKeys.next();
			
			DBTableSizeDTO row = createDTOForItemType(itemType,itemQueryStatsResult);
			results.add(row);
		}
		return results.toArray(new DBTableSizeDTO[results.size()]);
	}

	/**
	 * A function that creates the DBTableSizeDTO using the query results.
	 * @param itemType
	 * @param itemQueryStatsResult
	 * @return DBTableSizeDTO
	 */
	private DBTableSizeDTO createDTOForItemType(ItemType itemType,Map<ItemType,QueryStatsResult> itemQueryStatsResult) {
		DBTableSizeDTO row = RepositoryFactory.eINSTANCE.createDBTableSizeDTO();
		
		// The key always comes from the same map, so this lookup finds an entry unless the map
		// holds a null value for it.
		QueryStatsResult currentItemTypeResults = itemQueryStatsResult.get(itemType);
		
		//set component
		String component =  ItemUtil.getEPackage(itemType.getNamespaceURI()).getName();
		row.setComponent(component);
		
		//set typeName
		String typeName = itemType.getName();		
		row.setTypeName(typeName);
		
		//set itemCount
		long itemCount = currentItemTypeResults.getItemCount();
		row.setItemCount(itemCount);
		//set state count for this item type
		long stateCount = currentItemTypeResults.getStateCount();
		row.setStateCount(stateCount);
		//item type content size
		long contentSize = currentItemTypeResults.getContentSize();
		row.setContentSize(contentSize);
		return row;
	}

}

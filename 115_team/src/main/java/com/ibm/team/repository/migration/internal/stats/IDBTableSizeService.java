/*
 * Reports database size figures by item type: a map from item type to query statistics, plus
 * counts of states and of unique items for one type.
 */
package com.ibm.team.repository.migration.internal.stats;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemType;
import java.util.Map;
public interface IDBTableSizeService {

    Map<ItemType, QueryStatsResult> getItemTypeSizeMap() throws TeamRepositoryException;

    long getNumberOfItemStatesForType(IItemType itemType) throws TeamRepositoryException;

    long getNumberOfUniqueItemsForType(IItemType itemType) throws TeamRepositoryException;
}

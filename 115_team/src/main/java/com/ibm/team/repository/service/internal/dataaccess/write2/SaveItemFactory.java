package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.service.internal.dataaccess.ISaveItem;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;

import org.eclipse.emf.ecore.EClass;

/**
 * Creates the writers of the item classes stored in mapped tables.
 */
public class SaveItemFactory extends SaveObjectFactory {

    public SaveItemFactory() {
        super();
    }

    /**
     * @param saveCollections whether {@link ISaveItem#saveState} also writes the rows of the item's
     *            collections
     */
    public ISaveItem getSaveItem(EClass eClass, ItemTableMap tableMap, boolean saveCollections) {
        // Every call makes a new writer; nothing is cached here, so a caller that wants to reuse a
        // writer has to keep it itself.
        return new SaveItem(eClass, tableMap, saveCollections);
    }
}

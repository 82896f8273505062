/*
 * Adds typed setters to the read-only dynamic element, one per value kind its getters return,
 * except for helpers, which have no setter here.
 */
package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardFactory;

import java.sql.Timestamp;
import java.util.List;

/**
 * Properties stored under a key in the migration data store.
 */
public interface IArbitraryProperties extends IDynamicElement {

    /**
     * Creates arbitrary properties.
     */
    public interface IFactory {
        IArbitraryProperties createArtitraryProperties();
    }

    /**
     * Default factory: each call returns a new ArbitraryProperties from the blackboard model's
     * singleton factory, so callers never touch the internal package.
     */
    IFactory FACTORY = new IFactory() {
        public IArbitraryProperties createArtitraryProperties() {
            return BlackboardFactory.eINSTANCE.createArbitraryProperties();
        }
    };

    void setString(String name, String value);

    void setBoolean(String name, boolean value);

    void setInt(String name, int value);

    void setLong(String name, long value);

    void setUUID(String name, UUID value);

    void setTimestamp(String name, Timestamp value);

    void setReferencedItem(String name, IItemHandle value);

    /**
     * These take handles of items of known types; the dynamic variants below take handles of items
     * of unknown types.
     */
    void setReferencedItems(String name, List<IItemHandle> values);

    void setDynamicReferencedItem(String name, IDynamicItemHandle value);

    void setDynamicReferencedItems(String name, List<IDynamicItemHandle> values);
}

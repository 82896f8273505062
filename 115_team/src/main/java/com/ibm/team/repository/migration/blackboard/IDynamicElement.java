package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.IHelper;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

import java.sql.Timestamp;
import java.util.List;

/**
 * An object of a type the repository does not know (or no longer knows), kept during migration as
 * its type name and its properties by name. The getters throw {@link PropertyNotFoundException}
 * when the element has no property of the name.
 */
public interface IDynamicElement {

    /**
     * The namespace URI and type name together name the type the element had.
     */
    String getNamespaceURI();

    String getTypeName();

    String getString(String name) throws PropertyNotFoundException;

    /**
     * Primitive getters cannot return null, so a missing property always shows as
     * PropertyNotFoundException.
     */
    boolean getBoolean(String name) throws PropertyNotFoundException;

    int getInt(String name) throws PropertyNotFoundException;

    long getLong(String name) throws PropertyNotFoundException;

    UUID getUUID(String name) throws PropertyNotFoundException;

    Timestamp getTimestamp(String name) throws PropertyNotFoundException;

    /**
     * @return the first item referenced by the property, or <code>null</code>
     */
    IItemHandle getReferencedItem(String name) throws PropertyNotFoundException;

    /**
     * Returns every referenced item; getReferencedItem gives only the first.
     */
    List<IItemHandle> getReferencedItems(String name) throws PropertyNotFoundException;

    /**
     * @return the first item of unknown type referenced by the property, or <code>null</code>
     */
    IDynamicItemHandle getDynamicReferencedItem(String name) throws PropertyNotFoundException;

    List<IDynamicItemHandle> getDynamicReferencedItems(String name) throws PropertyNotFoundException;

    /**
     * For helpers of known types; helpers of unknown type come from getDynamicReferencedHelper(s).
     */
    IHelper getReferencedHelper(String name) throws PropertyNotFoundException;

    List<IHelper> getReferencedHelpers(String name) throws PropertyNotFoundException;

    /**
     * @return the first helper of unknown type held by the property, or <code>null</code>
     */
    IDynamicElement getDynamicReferencedHelper(String name) throws PropertyNotFoundException;

    List<IDynamicElement> getDynamicReferencedHelpers(String name) throws PropertyNotFoundException;
}

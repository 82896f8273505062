package com.ibm.team.repository.common;

import com.ibm.team.repository.common.internal.ItemTypeRegistry;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * The type of a repository item: an item class of a registered model, named by its class name
 * and the namespace URI of its model.
 */
public interface IItemType extends IType {

    /**
     * Looks up the item types of the registered models.
     */
    interface IRegistry {

        /**
         * A single instance made when IRegistry is initialized. The ITEM_TYPE constants of
         * IChangeEvent, IContributor and other types resolve through it during their own
         * initialization, so it must work that early.
         */
        IRegistry INSTANCE = new ItemTypeRegistry();

        /**
         * The item type with the given class name in the model with the given namespace URI, or
         * <code>null</code> when no registered model has such an item class.
         */
        IItemType getItemType(String name, String namespaceURI);

        /**
         * The item types of all registered models.
         */
        IItemType[] getAllItemTypes();
    }

    /**
     * The name and namespace URI together identify the type; the registry takes both, because one
     * name may occur in several models.
     */
    String getName();

    String getNamespaceURI();

    /**
     * Makes a new item of this type.
     */
    IItem createItem();

    /**
     * Makes a handle of this type for the given item and, when <code>stateId</code> is not
     * <code>null</code>, for that state of it.
     */
    IItemHandle createItemHandle(UUID itemId, UUID stateId);

    boolean isAbstract();

    boolean isAuditable();

    boolean isSimple();

    boolean isUnmanaged();

    boolean isConfigurationAware();

    boolean isStoreableInCommonConfiguration();

    /** Whether states of items of this type may carry extension properties (the type's allowsStateExtensions annotation). */
    boolean allowsStateExtensions();

    /** Whether items of this type are readable by everyone. */
    boolean isPublic();

    /** Whether read access to items of this type is decided by the owning application. */
    boolean isApplicationManaged();

    boolean isProtected();

    boolean isInternal();

    /**
     * Adapts this type; <code>EClass.class</code> gives the model class of the type.
     */
    Object getAdapter(Class adapter);

    /**
     * Returns the query model of the items of this type, with fields and references looked up by
     * name, or null when the type has no generated query model.
     */
    IDynamicItemQueryModel getQueryModel();
}

package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.RepositoryPackage;

import java.sql.Timestamp;

/**
 * A record that something changed in the repository, as shown in feeds.
 */
public interface IChangeEvent extends ISimpleItem, IChangeEventHandle {
    /**
     * Creates change events.
     */
    interface Factory {
        /**
         * Returns a new change event about the given item, which may be null.
         */
        IChangeEvent newInstance(IItemHandle item);
    }

    /**
     * The factory for change events.
     */
    Factory FACTORY = new Factory() {
        public IChangeEvent newInstance(IItemHandle item) {
            // The cast relies on ITEM_TYPE creating ChangeEvent items; if no registered model has
            // ChangeEvent, ITEM_TYPE is null and this call fails.
            IChangeEvent event = (IChangeEvent)ITEM_TYPE.createItem();
            // A null item leaves the event without an item instead of failing.
            if (item != null) {
                event.setItem(item);
            }
            return event;
        }
    };

    /**
     * Sets the namespace of the component that owns this event.
     */
    void setOwnerNamespace(String ownerNamespace);

    /**
     * The item type of the ChangeEvent items.
     */
    IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType("ChangeEvent", RepositoryPackage.eNS_URI); //$NON-NLS-1$


    String getCategory();

    void setCategory(String category);

    String getOwnerNamespace();

    IItemHandle getItem();

    void setItem(IItemHandle item);

    void setTitle(String title);

    void setDescription(String description);

    void setAuthor(IContributorHandle author);

    IContributorHandle getModifiedBy();

    Timestamp getTime();

    void setTime(Timestamp time);

    Timestamp getExpiration();

    void setExpiration(Timestamp expiration);
}

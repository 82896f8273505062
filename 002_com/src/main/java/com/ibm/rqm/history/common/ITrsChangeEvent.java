package com.ibm.rqm.history.common;

import com.ibm.rqm.history.common.model.HistoryPackage;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

/**
 * Persisted change event for a single item, kept in a project area and optionally a configuration.
 * getChangeType holds one of the CHANGE_TYPE_* codes declared below, which run from 1 to 10.
 */
public interface ITrsChangeEvent extends ITrsChangeEventHandle, ISimpleItem {

    /**
     * The item type of change events.
     */
    public final static IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(
            HistoryPackage.eINSTANCE.getTrsChangeEvent().getName(), "com.ibm.rqm.history");

    /** @model */
    public IItemHandle getEventItem();

    /** @model */
    public void setEventItem(IItemHandle eventId);

    /** @model */
    public IProjectAreaHandle getProjectArea();

    /** @model */
    public void setProjectArea(IProjectAreaHandle projectArea);

    /**
     * The type of the event. This may be one of create, modify, archive, permanent delete,
     * membership add, membership delete, membership modify, shape modify, version delete, or version
     * create
     * 
     * @model
     */
    public int getChangeType();

    /** @model */
    public void setChangeType(int changeType);

    /**
     * Change Event order information.
     * 
     * @model
     */
    public long getOrder();

    /** @model */
    public void setOrder(long order);

    /**
     * @model
     */
    public IConfigurationHandle getConfiguration();

    /** @model */
    public void setConfiguration(IConfigurationHandle snapshotHandle);

    /**
     * @model
     */
    public UUID getEventStateId();

    /** @model */
    public void setEventStateId(UUID uuid);

    /**
     * The saved before-etag for the audit record.
     * 
     * @model
     */
    public long getBeforeEtag();

    public void setBeforeEtag(long nextLong);


    /* ========== Change Types ========== */
    /**
     * This change event signals an item creation.
     */
    public final static int CHANGE_TYPE_CREATE = 1;

    /**
     * This change event signals a modification to the persisted form of an item.
     */
    public final static int CHANGE_TYPE_MODIFY = 2;

    /**
     * This change event signals an item archival.
     */
    public final static int CHANGE_TYPE_ARCHIVE = 3;

    /**
     * This change event signals an item deletion.
     */
    public final static int CHANGE_TYPE_DELETE = 4;

    /**
     * This change event signals an item was added as a member to a collection.
     */
    public final static int CHANGE_TYPE_MEMBERSHIP_ADD = 5;

    /**
     * This change event signals an item was removed as a member from a collection.
     */
    public final static int CHANGE_TYPE_MEMBERSHIP_DELETE = 6;

    /**
     * This change event signals that an item was modified as an element within a collection.
     */
    public final static int CHANGE_TYPE_MEMBERSHIP_MODIFY = 7;

    /**
     * This change even signals that the shape of an item has changed.
     */
    public final static int CHANGE_TYPE_SHAPE_MODIFY = 8;

    /**
     * This change event signals a version deletion.
     */
    public final static int CHANGE_TYPE_VERSION_DELETE = 9;

    /**
     * This change event signals a version creation.
     */
    public final static int CHANGE_TYPE_VERSION_CREATE = 10;
}

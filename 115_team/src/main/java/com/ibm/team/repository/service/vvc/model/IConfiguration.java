/*
 * Configuration item joined with its handle type, holding its parent, component, creation time,
 * name and description. A set of boolean queries tells which kind it is, and aggregate
 * configurations list their member subconfigurations.
 */
package com.ibm.team.repository.service.vvc.model;

import java.util.List;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;

import java.sql.Timestamp;
public interface IConfiguration extends ISimpleItem, IConfigurationHandle {

    IConfigurationHandle getParent();

    Timestamp getCreationTime();

    IComponentHandle getComponent();

    String getName();

    String getDescription();

    boolean isArchived();

    void setName(String value);

    void setDescription(String value);

    IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType("Configuration", "com.ibm.team.vvc"); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Each kind is queried through its own boolean method rather than through one enumerated
     * value.
     */
    boolean isStream();

    boolean isBaseline();

    boolean isChangeSet();

    boolean isAggregateStream();

    boolean isAggregateBaseline();

    boolean isImmutableConfiguration();

    /**
     * The configurations (handles) an aggregate configuration is made of.
     */
    List<IConfigurationHandle> getSubconfigurations();
}

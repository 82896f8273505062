/*
 * Query model for ItemStatesProcessedCount items. It exposes one Long field, processedItemCount,
 * and a projectMoveStatus reference. initProperties creates and registers the field but lists the
 * reference by name only. The child model is built lazily by projectMoveStatus(), which
 * getReference also calls.
 */
package com.ibm.team.projectmove.internal.projectmove.query.impl;

import com.ibm.team.projectmove.internal.projectmove.query.BaseItemStatesProcessedCountQueryModel;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;

import java.util.List;
import java.util.Map;

public class ItemStatesProcessedCountQueryModelImpl extends SimpleItemQueryModelImpl implements BaseItemStatesProcessedCountQueryModel.ManyItemStatesProcessedCountQueryModel, BaseItemStatesProcessedCountQueryModel.ItemStatesProcessedCountQueryModel
{
    private   NumericField processedItemCount;
    private   ProjectMoveStatusQueryModelImpl projectMoveStatus;

    public ItemStatesProcessedCountQueryModelImpl(IQueryPath anExtent, String aField)
    {
        super(anExtent,aField);
        _implementation.setItemType("ItemStatesProcessedCount", "com.ibm.team.projectmove");
    }

    /**
     * Returns null until initProperties has created the field.
     */
    public NumericField processedItemCount() {
        return processedItemCount;
    }

    public ProjectMoveStatusQueryModelImpl projectMoveStatus() {
        // The lock makes concurrent first calls share a single child model built on this model's
        // _implementation.
        synchronized (this) {
            if (projectMoveStatus == null)
                projectMoveStatus = new ProjectMoveStatusQueryModelImpl(_implementation, "projectMoveStatus");
            return projectMoveStatus;
        }
    }

    @Override
    protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields)
    {
        super.initProperties(allFieldNames,allReferenceNames,allFields);
        // The Long type name marks the count as a long-valued numeric field.
        processedItemCount = new NumericField(_implementation, "processedItemCount", Long.class.getName());
        allFieldNames.add("processedItemCount");
        allFields.put("processedItemCount", processedItemCount);

        allReferenceNames.add("projectMoveStatus");
    }

    @Override
    protected AbstractQueryPathModel getReference(String name) {
        // Any other reference name is resolved by SimpleItemQueryModelImpl.
        if ("projectMoveStatus".equals(name))
            return projectMoveStatus();

        return super.getReference(name);
    }
}

/*
 * Query model for ItemStatesCopiedToTarget items with four scalar fields: a Long id, UUID fields
 * copiedItemId and copiedStateId, and a boolean processed. initProperties creates and registers
 * all four. The model declares no reference of its own, so nothing is added to allReferenceNames
 * and getReference is inherited unchanged.
 */
package com.ibm.team.projectmove.internal.projectmove.query.impl;

import com.ibm.team.projectmove.internal.projectmove.query.BaseItemStatesCopiedToTargetQueryModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;

import java.util.List;
import java.util.Map;

public class ItemStatesCopiedToTargetQueryModelImpl extends SimpleItemQueryModelImpl implements BaseItemStatesCopiedToTargetQueryModel.ManyItemStatesCopiedToTargetQueryModel, BaseItemStatesCopiedToTargetQueryModel.ItemStatesCopiedToTargetQueryModel
{
    private   NumericField id;
    private   UUIDField copiedItemId;
    private   UUIDField copiedStateId;
    private   BooleanField processed;

    public ItemStatesCopiedToTargetQueryModelImpl(IQueryPath anExtent, String aField)
    {
        super(anExtent,aField);
        _implementation.setItemType("ItemStatesCopiedToTarget", "com.ibm.team.projectmove");
    }

    /**
     * Returns the field created in initProperties, or null before that method has run.
     */
    public NumericField id() {
        return id;
    }

    public UUIDField copiedItemId() {
        return copiedItemId;
    }

    public UUIDField copiedStateId() {
        return copiedStateId;
    }

    public BooleanField processed() {
        return processed;
    }

    @Override
    protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields)
    {
        super.initProperties(allFieldNames,allReferenceNames,allFields);
        // Typed by Long.class.getName(), as in the other models with a numeric id.
        id = new NumericField(_implementation, "id", Long.class.getName());
        allFieldNames.add("id");
        allFields.put("id", id);

        copiedItemId = new UUIDField(_implementation, "copiedItemId");
        allFieldNames.add("copiedItemId");
        allFields.put("copiedItemId", copiedItemId);

        copiedStateId = new UUIDField(_implementation, "copiedStateId");
        allFieldNames.add("copiedStateId");
        allFields.put("copiedStateId", copiedStateId);

        // Registered like the other fields, under the same name in both the list and the map.
        processed = new BooleanField(_implementation, "processed");
        allFieldNames.add("processed");
        allFields.put("processed", processed);

    }

}

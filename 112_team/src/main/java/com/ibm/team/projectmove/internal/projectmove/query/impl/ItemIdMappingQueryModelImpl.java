/*
 * Query model for ItemIdMapping items. It exposes UUID fields sourceItemId and targetItemId, a
 * string field targetRepositoryURL and a projectMoveStatus reference. initProperties creates each
 * scalar field and registers it under the same name in allFieldNames and allFields. The reference
 * is listed by name only, and its child model is created lazily on first use through
 * projectMoveStatus() or getReference.
 */
package com.ibm.team.projectmove.internal.projectmove.query.impl;

import com.ibm.team.projectmove.internal.projectmove.query.BaseItemIdMappingQueryModel;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;

import java.util.List;
import java.util.Map;

public class ItemIdMappingQueryModelImpl extends SimpleItemQueryModelImpl implements BaseItemIdMappingQueryModel.ManyItemIdMappingQueryModel, BaseItemIdMappingQueryModel.ItemIdMappingQueryModel
{
    private   UUIDField sourceItemId;
    private   UUIDField targetItemId;
    private   StringField targetRepositoryURL;
    private   ProjectMoveStatusQueryModelImpl projectMoveStatus;

    public ItemIdMappingQueryModelImpl(IQueryPath anExtent, String aField)
    {
        super(anExtent,aField);
        _implementation.setItemType("ItemIdMapping", "com.ibm.team.projectmove");
    }

    /**
     * Like the other field accessors, this returns what initProperties stored, so it yields null
     * if called before that method runs.
     */
    public UUIDField sourceItemId() {
        return sourceItemId;
    }

    public UUIDField targetItemId() {
        return targetItemId;
    }

    public StringField targetRepositoryURL() {
        return targetRepositoryURL;
    }

    public ProjectMoveStatusQueryModelImpl projectMoveStatus() {
        // Creating the child under the lock means every caller, including getReference, receives
        // the same ProjectMoveStatusQueryModelImpl instance.
        synchronized (this) {
            if (projectMoveStatus == null)
                projectMoveStatus = new ProjectMoveStatusQueryModelImpl(_implementation, "projectMoveStatus");
            return projectMoveStatus;
        }
    }

    @Override
    protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields)
    {
        // super.initProperties is called before the names below are added, so inherited properties
        // come first in each list.
        super.initProperties(allFieldNames,allReferenceNames,allFields);
        sourceItemId = new UUIDField(_implementation, "sourceItemId");
        allFieldNames.add("sourceItemId");
        allFields.put("sourceItemId", sourceItemId);

        targetItemId = new UUIDField(_implementation, "targetItemId");
        allFieldNames.add("targetItemId");
        allFields.put("targetItemId", targetItemId);

        targetRepositoryURL = new StringField(_implementation, "targetRepositoryURL");
        allFieldNames.add("targetRepositoryURL");
        allFields.put("targetRepositoryURL", targetRepositoryURL);

        allReferenceNames.add("projectMoveStatus");
    }

    @Override
    protected AbstractQueryPathModel getReference(String name) {
        // Matches the name exactly, case included; any other name is passed to the superclass.
        if ("projectMoveStatus".equals(name))
            return projectMoveStatus();

        return super.getReference(name);
    }
}

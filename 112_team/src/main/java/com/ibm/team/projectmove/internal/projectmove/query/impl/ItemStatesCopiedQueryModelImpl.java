/*
 * Query model for ItemStatesCopied items. It exposes a numeric id typed as Long, UUID fields
 * copiedItemId and copiedStateId, and a projectMoveStatus reference. initProperties builds the
 * three fields and registers each under its own name. The reference is listed by name only, and
 * its child model is made on the first call to projectMoveStatus() or to getReference with
 * "projectMoveStatus".
 */
package com.ibm.team.projectmove.internal.projectmove.query.impl;

import com.ibm.team.projectmove.internal.projectmove.query.BaseItemStatesCopiedQueryModel;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;

import java.util.List;
import java.util.Map;

public class ItemStatesCopiedQueryModelImpl extends SimpleItemQueryModelImpl implements BaseItemStatesCopiedQueryModel.ManyItemStatesCopiedQueryModel, BaseItemStatesCopiedQueryModel.ItemStatesCopiedQueryModel
{
    private   NumericField id;
    private   UUIDField copiedItemId;
    private   UUIDField copiedStateId;
    private   ProjectMoveStatusQueryModelImpl projectMoveStatus;

    public ItemStatesCopiedQueryModelImpl(IQueryPath anExtent, String aField)
    {
        super(anExtent,aField);
        _implementation.setItemType("ItemStatesCopied", "com.ibm.team.projectmove");
    }

    /**
     * Returns null until initProperties has run, as the other field accessors do.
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

    public ProjectMoveStatusQueryModelImpl projectMoveStatus() {
        // Creation under the lock ensures the child model is built once and the same instance is
        // returned afterwards.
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
        // The third argument is the Java type name for the field's values, here the result of
        // Long.class.getName().
        id = new NumericField(_implementation, "id", Long.class.getName());
        allFieldNames.add("id");
        allFields.put("id", id);

        copiedItemId = new UUIDField(_implementation, "copiedItemId");
        allFieldNames.add("copiedItemId");
        allFields.put("copiedItemId", copiedItemId);

        copiedStateId = new UUIDField(_implementation, "copiedStateId");
        allFieldNames.add("copiedStateId");
        allFields.put("copiedStateId", copiedStateId);

        // Listed without an entry in allFields, because the reference object exists only after
        // projectMoveStatus() is first called.
        allReferenceNames.add("projectMoveStatus");
    }

    @Override
    protected AbstractQueryPathModel getReference(String name) {
        // Any name other than "projectMoveStatus" falls through to the superclass.
        if ("projectMoveStatus".equals(name))
            return projectMoveStatus();

        return super.getReference(name);
    }
}

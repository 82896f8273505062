/*
 * Helper query model for an item resolution. It exposes one boolean field, selected, created and
 * registered in initProperties. Unlike the item query models, it sets no item type and declares no
 * references, so reference lookup is left to HelperQueryModelImpl.
 */
package com.ibm.team.projectmove.internal.projectmove.query.impl;

import com.ibm.team.projectmove.internal.projectmove.query.BaseItemResolutionQueryModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;

import java.util.List;
import java.util.Map;

public class ItemResolutionQueryModelImpl extends HelperQueryModelImpl implements BaseItemResolutionQueryModel.ManyItemResolutionQueryModel, BaseItemResolutionQueryModel.ItemResolutionQueryModel
{
    private   BooleanField selected;

    public ItemResolutionQueryModelImpl(IQueryPath anExtent, String aField)
    {
        super(anExtent,aField);
    }

    /**
     * Returns null until initProperties has created the field.
     */
    public BooleanField selected() {
        return selected;
    }

    @Override
    protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields)
    {
        super.initProperties(allFieldNames,allReferenceNames,allFields);
        selected = new BooleanField(_implementation, "selected");
        allFieldNames.add("selected");
        allFields.put("selected", selected);

    }

}

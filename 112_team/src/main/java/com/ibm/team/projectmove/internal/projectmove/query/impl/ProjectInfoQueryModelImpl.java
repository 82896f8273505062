/*
 * Helper query model for project info with one string field, url, which initProperties creates and
 * registers. It sets no item type and declares no references.
 */
package com.ibm.team.projectmove.internal.projectmove.query.impl;

import com.ibm.team.projectmove.internal.projectmove.query.BaseProjectInfoQueryModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;

import java.util.List;
import java.util.Map;

public class ProjectInfoQueryModelImpl extends HelperQueryModelImpl implements BaseProjectInfoQueryModel.ManyProjectInfoQueryModel, BaseProjectInfoQueryModel.ProjectInfoQueryModel
{
    private   StringField url;

    public ProjectInfoQueryModelImpl(IQueryPath anExtent, String aField)
    {
        super(anExtent,aField);
    }

    /**
     * Returns null until initProperties has created the field.
     */
    public StringField url() {
        return url;
    }

    @Override
    protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields)
    {
        super.initProperties(allFieldNames,allReferenceNames,allFields);
        url = new StringField(_implementation, "url");
        allFieldNames.add("url");
        allFields.put("url", url);

    }

}

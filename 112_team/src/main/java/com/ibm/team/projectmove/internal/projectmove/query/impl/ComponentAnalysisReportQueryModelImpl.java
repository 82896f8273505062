/*
 * Query model for ComponentAnalysisReport items in the com.ibm.team.projectmove namespace. It
 * exposes a string field, name, and a reference, moveStatus, that leads to a project move status
 * query model. initProperties creates and registers the name field. The reference is only listed
 * by name there; its child model is built on first access, either directly through moveStatus() or
 * by name through getReference.
 */
package com.ibm.team.projectmove.internal.projectmove.query.impl;

import com.ibm.team.projectmove.internal.projectmove.query.BaseComponentAnalysisReportQueryModel;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;

import java.util.List;
import java.util.Map;

public class ComponentAnalysisReportQueryModelImpl extends SimpleItemQueryModelImpl implements BaseComponentAnalysisReportQueryModel.ManyComponentAnalysisReportQueryModel, BaseComponentAnalysisReportQueryModel.ComponentAnalysisReportQueryModel
{
    private   StringField name;
    private   ProjectMoveStatusQueryModelImpl moveStatus;

    public ComponentAnalysisReportQueryModelImpl(IQueryPath anExtent, String aField)
    {
        super(anExtent,aField);
        _implementation.setItemType("ComponentAnalysisReport", "com.ibm.team.projectmove");
    }

    /**
     * Returns the field stored by initProperties, or null if that method has not run yet.
     */
    public StringField name() {
        return name;
    }

    public ProjectMoveStatusQueryModelImpl moveStatus() {
        // Locking on this makes concurrent first calls share one child model. The child is built
        // on this model's _implementation under the field name "moveStatus".
        synchronized (this) {
            if (moveStatus == null)
                moveStatus = new ProjectMoveStatusQueryModelImpl(_implementation, "moveStatus");
            return moveStatus;
        }
    }

    @Override
    protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields)
    {
        super.initProperties(allFieldNames,allReferenceNames,allFields);
        name = new StringField(_implementation, "name");
        allFieldNames.add("name");
        allFields.put("name", name);

        // Only the name is registered here; unlike name, no object goes into allFields for the
        // reference.
        allReferenceNames.add("moveStatus");
    }

    @Override
    protected AbstractQueryPathModel getReference(String name) {
        if ("moveStatus".equals(name))
            return moveStatus();

        return super.getReference(name);
    }
}

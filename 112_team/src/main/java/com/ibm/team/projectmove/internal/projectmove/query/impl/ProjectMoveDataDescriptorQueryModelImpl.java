package com.ibm.team.projectmove.internal.projectmove.query.impl;

import com.ibm.team.projectmove.internal.projectmove.query.BaseProjectMoveDataDescriptorQueryModel;

/**
 * <p>
 * Query model for items of type {@link com.ibm.team.projectmove.internal.projectmove.model.ProjectMoveDataDescriptor}.
 *
 */
public class ProjectMoveDataDescriptorQueryModelImpl extends com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl implements BaseProjectMoveDataDescriptorQueryModel.ManyProjectMoveDataDescriptorQueryModel, BaseProjectMoveDataDescriptorQueryModel.ProjectMoveDataDescriptorQueryModel {

    /**
     * Both fields stay null until initProperties has run.
     */
    private com.ibm.team.repository.common.internal.querypath.StringField componentId;
    private com.ibm.team.repository.common.internal.querypath.StringField marker;

    /**
     * Creates a new query model for {@link com.ibm.team.projectmove.internal.projectmove.model.ProjectMoveDataDescriptor} items.
     */
    public  ProjectMoveDataDescriptorQueryModelImpl(com.ibm.team.repository.common.internal.querypath.IQueryPath anExtent, String aField) {
        super(anExtent, aField);
        // Ties this model to the ProjectMoveDataDescriptor item type in the
        // com.ibm.team.projectmove namespace.
        _implementation.setItemType("ProjectMoveDataDescriptor", "com.ibm.team.projectmove");
    }

    /**
     * Gets a field for querying the componentId property.
     * @return a {@link com.ibm.team.repository.common.internal.querypath.StringField} which can be used to include this property in a query.
     */
    public com.ibm.team.repository.common.internal.querypath.StringField componentId() {
    	return componentId;
    }

    /**
     * Gets a field for querying the marker property.
     * @return a {@link com.ibm.team.repository.common.internal.querypath.StringField} which can be used to include this property in a query.
     */
    public com.ibm.team.repository.common.internal.querypath.StringField marker() {
    	return marker;
    }

    /**
     * Adds componentId and marker after the inherited properties. Each one is registered both in
     * the name list and in the name-to-field map.
     */
    @Override
    protected void initProperties(java.util.List allFieldNames, java.util.List allReferenceNames, java.util.Map allFields) {
    	super.initProperties(allFieldNames, allReferenceNames, allFields);
    	componentId = new com.ibm.team.repository.common.internal.querypath.StringField(_implementation, "componentId");
    	allFieldNames.add("componentId");
    	allFields.put("componentId", componentId);
    	// The marker entry mirrors componentId. A new string property follows the same three
    	// steps.
    	marker = new com.ibm.team.repository.common.internal.querypath.StringField(_implementation, "marker");
    	allFieldNames.add("marker");
    	allFields.put("marker", marker);
    }

}

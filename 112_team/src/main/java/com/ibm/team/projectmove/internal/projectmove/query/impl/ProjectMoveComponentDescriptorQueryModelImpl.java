package com.ibm.team.projectmove.internal.projectmove.query.impl;

import com.ibm.team.projectmove.internal.projectmove.query.BaseProjectMoveComponentDescriptorQueryModel;

/**
 * <p>
 * Query model for items of type {@link com.ibm.team.projectmove.internal.projectmove.model.ProjectMoveComponentDescriptor}.
 *
 */
public class ProjectMoveComponentDescriptorQueryModelImpl extends com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl implements BaseProjectMoveComponentDescriptorQueryModel.ManyProjectMoveComponentDescriptorQueryModel, BaseProjectMoveComponentDescriptorQueryModel.ProjectMoveComponentDescriptorQueryModel {

    /**
     * Null until initProperties runs. The accessor below returns whatever this field holds and
     * does no lazy creation.
     */
    private com.ibm.team.repository.common.internal.querypath.StringField componentId;

    /**
     * Creates a new query model for {@link com.ibm.team.projectmove.internal.projectmove.model.ProjectMoveComponentDescriptor} items.
     */
    public  ProjectMoveComponentDescriptorQueryModelImpl(com.ibm.team.repository.common.internal.querypath.IQueryPath anExtent, String aField) {
        super(anExtent, aField);
        // The type name and namespace passed here must match the modelled item type, or queries
        // built from this model address a different item.
        _implementation.setItemType("ProjectMoveComponentDescriptor", "com.ibm.team.projectmove");
    }

    /**
     * Gets a field for querying the componentId property.
     * @return a {@link com.ibm.team.repository.common.internal.querypath.StringField} which can be used to include this property in a query.
     */
    public com.ibm.team.repository.common.internal.querypath.StringField componentId() {
    	return componentId;
    }

    /**
     * Each field is created, listed in allFieldNames and put into allFields under the same name
     * string. A mismatch between the three would leave the field unreachable by name.
     */
    @Override
    protected void initProperties(java.util.List allFieldNames, java.util.List allReferenceNames, java.util.Map allFields) {
    	// The superclass registers inherited properties first, so this class's entries follow them
    	// in the lists.
    	super.initProperties(allFieldNames, allReferenceNames, allFields);
    	componentId = new com.ibm.team.repository.common.internal.querypath.StringField(_implementation, "componentId");
    	allFieldNames.add("componentId");
    	allFields.put("componentId", componentId);
    }

}

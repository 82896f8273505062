package com.ibm.team.projectmove.internal.projectmove.query.impl;

import com.ibm.team.projectmove.internal.projectmove.query.BaseProjectMoveStatusQueryModel;

/**
 * <p>
 * Query model for items of type {@link com.ibm.team.projectmove.internal.projectmove.model.ProjectMoveStatus}.
 *
 */
public class ProjectMoveStatusQueryModelImpl extends com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl implements BaseProjectMoveStatusQueryModel.ManyProjectMoveStatusQueryModel, BaseProjectMoveStatusQueryModel.ProjectMoveStatusQueryModel {

    /**
     * All six fields are assigned only in initProperties, so the accessors return null before that
     * runs.
     */
    private com.ibm.team.repository.common.internal.querypath.StringField sourceRepositoryURL;
    private com.ibm.team.repository.common.internal.querypath.StringField targetRepositoryURL;
    /**
     * The four enum-valued properties use EnumField rather than StringField, so queries on them
     * compare against enum literals.
     */
    private com.ibm.team.repository.common.internal.querypath.EnumField endPoint;
    private com.ibm.team.repository.common.internal.querypath.EnumField type;
    private com.ibm.team.repository.common.internal.querypath.EnumField phase;
    private com.ibm.team.repository.common.internal.querypath.EnumField state;

    /**
     * Creates a new query model for {@link com.ibm.team.projectmove.internal.projectmove.model.ProjectMoveStatus} items.
     */
    public  ProjectMoveStatusQueryModelImpl(com.ibm.team.repository.common.internal.querypath.IQueryPath anExtent, String aField) {
        super(anExtent, aField);
        // Names the ProjectMoveStatus item type. The URLMapping model reuses this class for its
        // projectMoveStatus reference.
        _implementation.setItemType("ProjectMoveStatus", "com.ibm.team.projectmove");
    }

    /**
     * Gets a field for querying the sourceRepositoryURL property.
     * @return a {@link com.ibm.team.repository.common.internal.querypath.StringField} which can be used to include this property in a query.
     */
    public com.ibm.team.repository.common.internal.querypath.StringField sourceRepositoryURL() {
    	return sourceRepositoryURL;
    }

    /**
     * Gets a field for querying the targetRepositoryURL property.
     * @return a {@link com.ibm.team.repository.common.internal.querypath.StringField} which can be used to include this property in a query.
     */
    public com.ibm.team.repository.common.internal.querypath.StringField targetRepositoryURL() {
    	return targetRepositoryURL;
    }

    /**
     * Gets a field for querying the endPoint property.
     * @return a {@link com.ibm.team.repository.common.internal.querypath.EnumField} which can be used to include this property in a query.
     */
    public com.ibm.team.repository.common.internal.querypath.EnumField endPoint() {
    	return endPoint;
    }

    /**
     * Gets a field for querying the type property.
     * @return a {@link com.ibm.team.repository.common.internal.querypath.EnumField} which can be used to include this property in a query.
     */
    public com.ibm.team.repository.common.internal.querypath.EnumField type() {
    	return type;
    }

    /**
     * Gets a field for querying the phase property.
     * @return a {@link com.ibm.team.repository.common.internal.querypath.EnumField} which can be used to include this property in a query.
     */
    public com.ibm.team.repository.common.internal.querypath.EnumField phase() {
    	return phase;
    }

    /**
     * Gets a field for querying the state property.
     * @return a {@link com.ibm.team.repository.common.internal.querypath.EnumField} which can be used to include this property in a query.
     */
    public com.ibm.team.repository.common.internal.querypath.EnumField state() {
    	return state;
    }


    /**
     * Registers two string fields and then four enum fields. Every entry uses the same name for
     * the field, the list and the map key.
     */
    @Override
    protected void initProperties(java.util.List allFieldNames, java.util.List allReferenceNames, java.util.Map allFields) {
    	super.initProperties(allFieldNames, allReferenceNames, allFields);
    	// Each registration has three steps: create the field, add its name and map the name to
    	// it. Dropping the map entry would hide the field from lookups by name.
    	sourceRepositoryURL = new com.ibm.team.repository.common.internal.querypath.StringField(_implementation, "sourceRepositoryURL");
    	allFieldNames.add("sourceRepositoryURL");
    	allFields.put("sourceRepositoryURL", sourceRepositoryURL);
    	targetRepositoryURL = new com.ibm.team.repository.common.internal.querypath.StringField(_implementation, "targetRepositoryURL");
    	allFieldNames.add("targetRepositoryURL");
    	allFields.put("targetRepositoryURL", targetRepositoryURL);
    	endPoint = new com.ibm.team.repository.common.internal.querypath.EnumField(_implementation, "endPoint");
    	allFieldNames.add("endPoint");
    	allFields.put("endPoint", endPoint);
    	type = new com.ibm.team.repository.common.internal.querypath.EnumField(_implementation, "type");
    	allFieldNames.add("type");
    	allFields.put("type", type);
    	phase = new com.ibm.team.repository.common.internal.querypath.EnumField(_implementation, "phase");
    	allFieldNames.add("phase");
    	allFields.put("phase", phase);
    	state = new com.ibm.team.repository.common.internal.querypath.EnumField(_implementation, "state");
    	allFieldNames.add("state");
    	allFields.put("state", state);
    }

}

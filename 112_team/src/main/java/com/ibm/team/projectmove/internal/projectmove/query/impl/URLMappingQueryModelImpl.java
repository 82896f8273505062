package com.ibm.team.projectmove.internal.projectmove.query.impl;

import com.ibm.team.projectmove.internal.projectmove.query.BaseURLMappingQueryModel;

/**
 * <p>
 * Query model for items of type {@link com.ibm.team.projectmove.internal.projectmove.model.URLMapping}.
 *
 */
public class URLMappingQueryModelImpl extends com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl implements BaseURLMappingQueryModel.ManyURLMappingQueryModel, BaseURLMappingQueryModel.URLMappingQueryModel {

    private com.ibm.team.repository.common.internal.querypath.StringField targetURL;
    private com.ibm.team.repository.common.internal.querypath.StringField sourceURL;
    /**
     * Built lazily by projectMoveStatus(). initProperties never assigns it.
     */
    private com.ibm.team.projectmove.internal.projectmove.query.impl.ProjectMoveStatusQueryModelImpl projectMoveStatus;

    /**
     * Creates a new query model for {@link com.ibm.team.projectmove.internal.projectmove.model.URLMapping} items.
     */
    public  URLMappingQueryModelImpl(com.ibm.team.repository.common.internal.querypath.IQueryPath anExtent, String aField) {
        super(anExtent, aField);
        _implementation.setItemType("URLMapping", "com.ibm.team.projectmove");
    }

    /**
     * Gets a field for querying the targetURL property.
     * @return a {@link com.ibm.team.repository.common.internal.querypath.StringField} which can be used to include this property in a query.
     */
    public com.ibm.team.repository.common.internal.querypath.StringField targetURL() {
    	return targetURL;
    }

    /**
     * Gets a field for querying the sourceURL property.
     * @return a {@link com.ibm.team.repository.common.internal.querypath.StringField} which can be used to include this property in a query.
     */
    public com.ibm.team.repository.common.internal.querypath.StringField sourceURL() {
    	return sourceURL;
    }

    /**
     * Gets a model for querying the projectMoveStatus property.
     * @return a {@link com.ibm.team.projectmove.internal.projectmove.query.impl.ProjectMoveStatusQueryModelImpl} model which can be used to declare a query.
     */
    public com.ibm.team.projectmove.internal.projectmove.query.impl.ProjectMoveStatusQueryModelImpl projectMoveStatus() {
    	// Creation happens under a lock so that every caller gets the same nested model.
    	synchronized (this) {
    		if (projectMoveStatus == null)
    			projectMoveStatus = new com.ibm.team.projectmove.internal.projectmove.query.impl.ProjectMoveStatusQueryModelImpl(_implementation, "projectMoveStatus");
    		return projectMoveStatus;
    	}
    }

    @Override
    protected void initProperties(java.util.List allFieldNames, java.util.List allReferenceNames, java.util.Map allFields) {
    	super.initProperties(allFieldNames, allReferenceNames, allFields);
    	targetURL = new com.ibm.team.repository.common.internal.querypath.StringField(_implementation, "targetURL");
    	allFieldNames.add("targetURL");
    	allFields.put("targetURL", targetURL);
    	sourceURL = new com.ibm.team.repository.common.internal.querypath.StringField(_implementation, "sourceURL");
    	allFieldNames.add("sourceURL");
    	allFields.put("sourceURL", sourceURL);
    	// Only the name is registered here. The model itself comes from getReference.
    	allReferenceNames.add("projectMoveStatus");
    }

    /**
     * Maps the projectMoveStatus name to its lazily built model. Other names go to the superclass.
     */
    @Override
    protected com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel getReference(String name) {
    	if ("projectMoveStatus".equals(name)) { //$NON-NLS-1$
    		return projectMoveStatus();
    	}
    	return super.getReference(name);
    }

}

package com.ibm.team.projectmove.internal.projectmove.query.impl;

import com.ibm.team.projectmove.internal.projectmove.query.BaseReportItemQueryModel;

/**
 * <p>
 * Query model for items of type {@link com.ibm.team.projectmove.internal.projectmove.model.ReportItem}.
 *
 */
public class ReportItemQueryModelImpl extends com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl implements BaseReportItemQueryModel.ManyReportItemQueryModel, BaseReportItemQueryModel.ReportItemQueryModel {

    /**
     * type and order are created eagerly in initProperties. The two reference models are created
     * lazily by their accessors.
     */
    private com.ibm.team.repository.common.internal.querypath.EnumField type;
    private com.ibm.team.projectmove.internal.projectmove.query.impl.ComponentAnalysisReportQueryModelImpl componentAnalysisReport;
    private com.ibm.team.repository.common.internal.querypath.NumericField order;
    private com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl selectedResolution;

    /**
     * Creates a new query model for {@link com.ibm.team.projectmove.internal.projectmove.model.ReportItem} items.
     */
    public  ReportItemQueryModelImpl(com.ibm.team.repository.common.internal.querypath.IQueryPath anExtent, String aField) {
        super(anExtent, aField);
        // Identifies this model as the ReportItem type in the com.ibm.team.projectmove namespace.
        _implementation.setItemType("ReportItem", "com.ibm.team.projectmove");
    }

    /**
     * Gets a field for querying the type property.
     * @return a {@link com.ibm.team.repository.common.internal.querypath.EnumField} which can be used to include this property in a query.
     */
    public com.ibm.team.repository.common.internal.querypath.EnumField type() {
    	return type;
    }

    /**
     * Gets a model for querying the componentAnalysisReport property.
     * @return a {@link com.ibm.team.projectmove.internal.projectmove.query.impl.ComponentAnalysisReportQueryModelImpl} model which can be used to declare a query.
     */
    public com.ibm.team.projectmove.internal.projectmove.query.impl.ComponentAnalysisReportQueryModelImpl componentAnalysisReport() {
    	// Locks on this so that concurrent callers share one nested model instead of each building
    	// its own.
    	synchronized (this) {
    		if (componentAnalysisReport == null)
    			componentAnalysisReport = new com.ibm.team.projectmove.internal.projectmove.query.impl.ComponentAnalysisReportQueryModelImpl(_implementation, "componentAnalysisReport");
    		return componentAnalysisReport;
    	}
    }

    /**
     * Gets a field for querying the order property.
     * @return a {@link com.ibm.team.repository.common.internal.querypath.NumericField} which can be used to include this property in a query.
     */
    public com.ibm.team.repository.common.internal.querypath.NumericField order() {
    	return order;
    }

    /**
     * Gets a model for querying the selectedResolution property.
     * @return a {@link com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl} model which can be used to declare a query.
     */
    public com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl selectedResolution() {
    	// Same lazy, synchronized creation as componentAnalysisReport, so every caller gets the
    	// same helper model.
    	synchronized (this) {
    		if (selectedResolution == null)
    			selectedResolution = new com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl(_implementation, "selectedResolution");
    		return selectedResolution;
    	}
    }

    /**
     * References are added only by name here. Their models are built on demand through
     * getReference.
     */
    @Override
    protected void initProperties(java.util.List allFieldNames, java.util.List allReferenceNames, java.util.Map allFields) {
    	super.initProperties(allFieldNames, allReferenceNames, allFields);
    	type = new com.ibm.team.repository.common.internal.querypath.EnumField(_implementation, "type");
    	allFieldNames.add("type");
    	allFields.put("type", type);
    	allReferenceNames.add("componentAnalysisReport");
    	// The order field carries Long as its value type, so it is queried as a long number.
    	order = new com.ibm.team.repository.common.internal.querypath.NumericField(_implementation, "order", Long.class.getName());
    	allFieldNames.add("order");
    	allFields.put("order", order);
    	// Each name added to allReferenceNames needs a matching branch in getReference. Otherwise
    	// the lookup falls through to the superclass.
    	allReferenceNames.add("selectedResolution");
    }

    /**
     * Resolves reference names to their lazily built models. Unknown names are passed to the
     * superclass.
     */
    @Override
    protected com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel getReference(String name) {
    	if ("componentAnalysisReport".equals(name)) { //$NON-NLS-1$
    		return componentAnalysisReport();
    	} else 	if ("selectedResolution".equals(name)) { //$NON-NLS-1$
    		return selectedResolution();
    	}
    	return super.getReference(name);
    }

}

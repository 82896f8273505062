/*
 * Turns the fields of a select expression into variables and fetch records in a shared GenContext
 * and its Env before generation. Each field is first recorded as selected and then routed by kind.
 * Top-level fields become select variables. Wildcard fields expand into the project's well-known
 * JFS index properties, its attribute definitions and every OSLCLinkType. All other fields become
 * optional variables, which are fetched separately when they are multi-valued and multi-value
 * fetch is on. planFetch needs a top-level field and throws without one.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.visitor.Context;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Plans the fetch of a resource based on a RQL query to retrieve all required attributes
 * for the query with an appropriate fetch profile.
 */
public class FetchPlanner implements IFetchPlanner {

	private IViewExecutionTypeModel typeModel;
	private GenContext genContext;
	private Env env;
	
	public FetchPlanner(IViewExecutionTypeModel typeModel, GenContext genContext) {
		this.typeModel = typeModel;
		this.genContext = genContext;
    	// The Env is taken once here and is the same object the context holds, so variables the
    	// planner adds are visible through genContext.getEnv().
    	this.env = genContext.getEnv();
	}
	
	@Override
	public void planFetch(SelectExpr select) {
		List<FieldValue> fields = select.getFields();
    	FieldValue topLevelField = null;
    	// Fields are handled in select order. If several are top-level, each becomes a select
    	// variable, but only the last one decides the top-level object.
    	for (FieldValue field : fields) {
    		genContext.addSelectedField(field);
    		if (field.isTopLevel()) {
    			topLevelField  = field;
    			addTopLevelObjectField(topLevelField);
    		}
    		else if (field.isWildcardField())
    			addFieldsToFetchByExpandingWildcard(select, field);
    		else
    			addFieldToFetch(field);
		}
    	setTopLevelField(select, topLevelField);
	}
	

    private void addTopLevelObjectField(FieldValue topLevelField) {
    	Var var = env.addVar(topLevelField.getName(), topLevelField);
    	var.incSelectUseCount(env);
    	genContext.addSelectVar(var);
	}

	private void addFieldsToFetchByExpandingWildcard(SelectExpr select, FieldValue wildcardField) {
		Model model = select.getModel();
		Set<FieldValue> fvs = getAllFieldsForProject(model, wildcardField.getObject(), genContext);
		addFieldsToFetch(genContext, fvs);
	}

	private void addFieldsToFetch(Context context, Set<FieldValue> fields) {
		for (FieldValue field : fields) {
			addFieldToFetch(field);
		}
	}
	
	/**
	 * Marks the field optional, registers or reuses its Var and bumps its select use count; a
	 * repeated name reuses the Var and counts again. A multi-valued field, when multi-value fetch
	 * is enabled, is listed by name for a separate fetch and flagged on its Var instead of joining
	 * the select variables.
	 */
	private void addFieldToFetch(FieldValue field) {
		field.setOptional(true);
		Var var = env.addVar(field.getName(), field);
		var.incSelectUseCount(env);
		if (fetchAsMultiValue(field))
		{
			genContext.addMultiValueToFetch(field.getName());
			var.setSeparateFetch(true);
		}
		else
			genContext.addSelectVar(var);
	}
	private boolean fetchAsMultiValue(FieldValue field) {
		boolean multiValue = typeModel.isMultiValued(genContext, field);
		boolean multiValueFetchEnabled = genContext.isMultiValueFetchEnabled(); 
		return multiValue && multiValueFetchEnabled;
	}

	/**
	 * Records the top-level object unless its name starts with "L", in which case the Env keeps
	 * its earlier value. With no top-level field, the whole field list goes into the exception
	 * message.
	 */
	private void setTopLevelField(SelectExpr select, FieldValue topLevelField) {
		if (topLevelField != null)
		{
			String obj = topLevelField.getObject();
			if (!obj.startsWith("L")) //$NON-NLS-1$
				env.setTopLevelObject(obj);
		}
		else
		{
			List<FieldValue> fields = select.getFields();
            throw new RuntimeException(Messages.BuildEnvRqlVisitor_0 + fields);
		}
	}

	/**
	 * Return the set of all possible fieldvalues for an artifact in a project type (including links).
     */
    private Set<FieldValue> getAllFieldsForProject(Model model, String object, Context context) {
        Set<FieldValue> allFields = new TreeSet<FieldValue>();
        Set<String> wellKnownJfsIndexTypes = typeModel.getWellKnownJfsIndexProperties(context);

        // add the well-known jfs index types
        for (String jfsIndexType : wellKnownJfsIndexTypes) {
            // Field names are written as angle-bracketed URIs, and the TreeSet drops fields that
            // compare equal, so a field produced by more than one source is kept once.
            allFields.add(new FieldValue(model, object, "<" + jfsIndexType
                + ">")); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // add att defs to all fields
        List<String> attDefs = typeModel.getAllAttributeDefintionUrisForProject(context);
        for (String attDef : attDefs) {
            FieldValue fv = new FieldValue();
            fv.setObject(object);
            fv.setField("<" + attDef + ">"); //$NON-NLS-1$ //$NON-NLS-2$
            // Each attribute definition URI U is replaced by its alternative well-known URL W when
            // one exists, giving field <W> rather than <U>. A definition must be found, because a
            // null would fail on the next line.
            AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(fv, context);
            String wkUrl = ad.getAltWellKnownUrl();
            String v = (wkUrl == null) ? attDef : wkUrl;
            FieldValue fv2 = new FieldValue(model, object, "<" + v + ">"); //$NON-NLS-1$ //$NON-NLS-2$
            allFields.add(fv2);
        }
        // add all link types
        allFields.addAll(getAllLinkTypesToFetch(context, object));

        return allFields;
    }
    
    /**
     * Returns field values for all known link types.
     */
    private Set<FieldValue> getAllLinkTypesToFetch(Context context, String object) {
        Set<FieldValue> linkTypesToFetch = new TreeSet<FieldValue>();
        // Adds one field per OSLCLinkType constant; unlike the fields above, these are built
        // without a model.
        for (OSLCLinkType linkType : OSLCLinkType.values()) {
        	String linkTypeUri = linkType.getWellKnownURI();
        	FieldValue fv = new FieldValue();
        	fv.setObject(object);
        	fv.setField("<" + linkTypeUri + ">"); //$NON-NLS-1$ //$NON-NLS-2$
        	linkTypesToFetch.add(fv);
        }
        return linkTypesToFetch;
    }

}

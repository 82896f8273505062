/*
 * Shared helpers for visitors that turn RQL into SPARQL. They build SPARQL variable names from a
 * field's object and field URL through VarGen. They decide when a field is read through an
 * underlying predicate rather than its own value. They also track which fields and link fields
 * have already been generated. The type model answers enum and attribute-definition questions and
 * can be swapped with setTypeModel.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.ViewExecutionTypeModel;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.visitor.Context;

import java.util.HashSet;
import java.util.Set;

public class BaseRqlVisitor {

	protected IViewExecutionTypeModel typeModel = new ViewExecutionTypeModel();
	protected VarGen varGen = new VarGen();
	
	private static final String RM_OF_TYPE = ViewNs.RM_NAMESPACE + "ofType";

	/**
	 * Keyed by field URL only, whereas generatedFields is keyed by field name plus the optional
	 * suffix.
	 */
	private Set<String> generatedLinkFields = new HashSet<String>();
	private Set<String> generatedFields = new HashSet<String>();
	
	
	protected boolean hasUnderlyingValue(FieldValue fieldValue, Context context) {
		return getUnderlyingValuePredicate(fieldValue, context) != null;
	}
	
	/*
	 * This method will return the underlying predicate (if there is one) of the last component of the fields name (ignoring the root object).
	 * 
	 * For rm:ofType the underlying value is dcterms:title; for an enumeration type it is rdf:value.
	 */
	protected String getUnderlyingValuePredicate(FieldValue fieldValue, Context context) {
		// Only the last part of the field path is checked; a null last part yields null, meaning
		// there is no underlying predicate.
		fieldValue = fieldValue.getLastPart();
		
		if (fieldValue == null) {
			return null;
		}
		else if (isRmOfType(fieldValue)) {
			return "dcterms:title";
		}
		else if (typeModel.isEnumType(fieldValue, context)) {
			return "rdf:value";
		}
		else {
			return null;
		}
	}
	
	protected boolean isRmOfType(FieldValue field) {
		String type = field.getField();
		return RM_OF_TYPE.equals(type);
	}
	
	/**
	 * Picks the 'uv' variable whenever getUnderlyingValuePredicate finds a predicate, which
	 * happens for rm:ofType and enum fields. Otherwise it picks the plain 'v' variable.
	 */
	protected String getValueOrUnderlyingValueVariable(FieldValue field, Context context) {
		String var;
	
		if (hasUnderlyingValue(field, context))
			var = getUnderlyingValueVariable(context, field);
		else
			var = getValueVariable(context, field);
		
		return var;
	}
	
	/**
	 * A null suffix is treated as empty, so it produces the same key as an empty suffix.
	 */
	protected boolean isGenerated(FieldValue field, String varSuffix) {
		return generatedFields.contains(field.getName() + ((varSuffix == null) ? "" : varSuffix));
	}

	protected void markGenerated(FieldValue field, String varSuffix) {
		generatedFields.add(field.getName() + ((varSuffix == null) ? "" : varSuffix));
	}
	
	protected String getValueVariable(Context context, FieldValue field) {
		
		GenContext genContext = (GenContext)context;
		
		String vv;
		String object = field.getObject();
		String fieldUrl = field.getField();
		// With no field URL the field is the object itself, so the name is just ?object. Otherwise
		// it is ?object_ followed by the VarGen name for prefix 'v' and that URL.
		if (fieldUrl == null) {
			vv = "?" + object;
		} else {
			String var = varGen.getVar("v", field.getField());
			vv = "?" + object + "_" + var;
		}
		
		// The context suffix is appended to both forms, so the same field gets distinct names
		// under different suffixes.
		String varSuffix = genContext.getVarSuffix();
		if (varSuffix!=null) {
			vv += varSuffix;
		}
		
		return vv;
	}



	protected boolean linkFieldGenerated(FieldValue field) {
		return generatedLinkFields.contains(field.getField());
	}

	protected void setLinkFieldGenerated(FieldValue field) {
		generatedLinkFields.add(field.getField());
	}
	
	
	
	protected String getUnderlyingValueVariable(Context context, FieldValue field) {
		
		GenContext genContext = (GenContext)context;
		
		String vv;
		String object = field.getObject();
		String fieldUrl = field.getField();
		if (fieldUrl == null) {
			vv = "?" + object;
		} else {
			String var = varGen.getVar("uv", field.getField());
			vv = "?" + object + "_" + var;
		}
		
		String varSuffix = genContext.getVarSuffix();
		if (varSuffix!=null) {
			vv += varSuffix;
		}
		
		return vv;
	}
	
	

	/**
	 * Unlike the value variables, attribute-value and attribute-definition names never get the
	 * context suffix.
	 */
	protected String getAttrValVariable(FieldValue field) {
		String object = field.getObject();
		String var = varGen.getVar("av", field.getField());
		return "?"+object+"_"+var;
	}

	protected String getAttrDefVariable(FieldValue field) {
		String object = field.getObject();
		String var = varGen.getVar("ad", field.getField());
		return "?"+object+"_"+var;
	}

	/**
	 * Only a variable that isString accepts becomes xsd:string(lhs); any other text is returned as
	 * given.
	 */
	protected String castIfString(String lhs) {
		if (isString(lhs)) {
			lhs = "xsd:string("+lhs+")";
		}
		return lhs;
	}

	/**
	 * True only when VarGen holds an attribute definition for this variable that is not an enum
	 * and whose type is the XSD string URI.
	 */
	protected boolean isString(String var) {
		
		AttributeDefinitionDetails ad = varGen.getAttributeDefintion(var);
		
		return ad != null && !ad.isEnumType() && XSDDatatype.XSDstring.getURI().equals(ad.getType());
	}

	public void setTypeModel(IViewExecutionTypeModel tm) {
		this.typeModel = tm;
	}
	
	protected String getInternalAttributeDefinitionUrl(String wellKnownUrl, Context context) {
		FieldValue fv = new FieldValue();
		// The well-known URL is wrapped in angle brackets to form a field for the type model
		// lookup. This method returns the definition's internal URL, while
		// getAttributeDefinitionUrl returns its getUrl value.
		fv.setField("<" + wellKnownUrl + ">");
		AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(fv, context);
		return ad.getInternalUrl();
	}
	
	protected String getAttributeDefinitionUrl(String wellKnownUrl, Context context) {
		FieldValue fv = new FieldValue();
		fv.setField("<" + wellKnownUrl + ">");
		AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(fv, context);
		return ad.getUrl();
	}

	/**
	 * Example: '?L1' and 'L1' both give rm:Link, while '?A' gives rm:Artifact.
	 */
	protected String objType(String object) {
		if (object.startsWith("?")) {
			object = object.substring(1);
		}
		if (object.startsWith("L")) {
			return "rm:Link";
		} else {
			return "rm:Artifact";
		}
	}	
	
	
	public IViewExecutionTypeModel getTypeModel() {
		return typeModel;
	}
}

/*
 * Base for link options kept as RDF resources: each option records its kind under the rql type
 * property and any payload under rdf:value. create reads the type string of an existing resource
 * and wraps it in the matching subclass, while the other constructors build a fresh resource and
 * set type and value. Subclasses supply the readable value text, and rendering and visits go
 * through the visitor.
 */
package com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.rql.expr.RqlExpr;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.obj.Prop;

public abstract class LinkOption extends RqlExpr {
	
	public static final String TYPE_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.TYPE;
	private static final String VALUE_P = "http://www.w3.org/1999/02/22-rdf-syntax-ns#value";

	/**
	 * Builds a fresh option with a type but no value; subclasses with a resource payload set it
	 * afterwards.
	 */
	public LinkOption(Model model, String type) {
		super(model);
		setType(type);
	}
	
	/**
	 * Wraps an existing resource without touching its properties; used by create.
	 */
	public LinkOption(Model model, Resource resource) {
		super(model, resource);
	}

	public LinkOption(Model model, String type, String value) {
		super(model);
		setType(type);
		setValue(value);
	}

	/**
	 * @return
	 *   the link option matching the node's type, null if unknown
	 */
	public static LinkOption create(Model model, RDFNode node) {
		Resource res = (Resource)node;
		Statement typeStmt = ((Resource)node).getProperty(model.getProperty(TYPE_P));
		// No type statement, or a type string none of the three subclasses know, gives null.
		if (typeStmt != null) {
			String type = typeStmt.getString();
			if (DirectionalLinkOption.TYPE.equals(type)) {
				return new DirectionalLinkOption(model, res);
			}
			else if (DepthLinkOption.TYPE.equals(type)) {
				return new DepthLinkOption(model, res);
			}
			else if (ConstraintLinkOption.TYPE.equals(type)) {
				return new ConstraintLinkOption(model, res);
			}
		}
		return null;
	}

	/**
	 * @return
	 *   one of:  directionalLinkOption | depthLinkOption | constraintLinkOption
	 */
	public String getType() {
		return new StringValue(getStringProperty(TYPE_P)).toString();
	}
	
	@Override
	public void setType(String type) {
		setProperty(TYPE_P, type);
	}
	
	/**
	 * DepthLinkOption:
	 *   depth int<br>
	 * ConstraintLinkOption:<br>
	 *   constraint Op<br>
	 *   
	 * @return
	 */
	public RDFNode getValue() {
		return getProperty(VALUE_P);
	}
	
	public String getValueAsString() {
		Object v = getProperty(VALUE_P);
		// The null check keeps an absent value as null; String.valueOf alone would return the text
		// "null".
		return v == null ? null : String.valueOf(v);
	}
	
	public void setValue(Resource value) {
		setProperty(VALUE_P, value);
	}
	
	public void setValue(String value) {
		setProperty(VALUE_P, value);
	}
	
	/**
	 * Human readable representation of the value.
	 * 
	 */
	public abstract String getOptionValueString();
	
	@Override
	public String toString() {
		return (String)getPrettyPrinter().visitLinkOption(defaultContext, this);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitLinkOption(context, this);
	}

}

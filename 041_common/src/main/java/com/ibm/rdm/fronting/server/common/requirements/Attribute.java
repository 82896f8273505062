package com.ibm.rdm.fronting.server.common.requirements;

import com.hp.hpl.jena.datatypes.RDFDatatype;

/**
 * A plain value holder; fields are package-visible so Artifact reads them directly.
 */
public class Attribute {
	public enum Type{NONE, LITERAL, RESOURCE, STRING_LITERAL};
	String attrDef;
	String attrValue;
	/**
	 * Datatype stays null and type stays NONE unless a constructor sets them, and
	 * Artifact.addAttribute uses the datatype only for NONE and LITERAL.
	 */
	RDFDatatype datatype = null;
	Type type = Type.NONE;
	
	public Attribute(String attrDef, String attrValue) {
		this.attrDef = attrDef;
		this.attrValue = attrValue;
	}
	
	public Attribute(String attrDef, String attrValue, RDFDatatype datatype) {
		this(attrDef, attrValue);
		this.datatype = datatype;
	}
	
	public Attribute(String attrDef, String attrValue, Type type) {
		this(attrDef, attrValue);
		this.type = type;
	}
	
	public Attribute(String attrDef, String attrValue, RDFDatatype datatype, Type type) {
		this(attrDef, attrValue);
		this.datatype = datatype;
		this.type = type;
	}
	
	public String getAttrDef() {
		return this.attrDef;
	}
	
	public String getAttrValue() {
		return this.attrValue;
	}
	
	public RDFDatatype getDatatype() {
		return this.datatype;
	}
	
	public Type getType() {
		return this.type;
	}
}

/*
 * Holds one requirement attribute as a definition string and a value string, plus an optional RDF
 * datatype, a Type tag and an unset flag. Every constructor runs through the two-argument one or
 * the copy constructor, which set unset from whether the value is null, and setAttrValue keeps it
 * in step. The datatype is stored only as its URI and looked up through Jena's TypeMapper when
 * read. Equality and hashing use definition, value, unset and type, never the datatype.
 */
package com.ibm.rdm.fronting.server.common.requirements;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.TypeMapper;

import java.io.Serializable;

public class Attribute implements Serializable {
	
	private static final long serialVersionUID = -1456088016911554840L;

	public static enum Type { NONE, LITERAL, RESOURCE, STRING_LITERAL };

	String attrDef;
	String attrValue;
	/**
	 * Only the URI string is held, so serialization stores a String; getDatatype turns it back
	 * into an RDFDatatype on each call.
	 */
	private String datatypeUri=null;
	Type type = Type.NONE;

	/**
	 * True exactly when attrValue is null; starts true and is recomputed only by setUnsetStatus,
	 * which the constructors and setAttrValue call.
	 */
	private boolean unset = true;

	public Attribute(String attrDef, String attrValue) {
		this.attrDef = attrDef;
		this.attrValue = attrValue;
		setUnsetStatus();
	}
	
	private void setUnsetStatus(){
		unset = (attrValue == null);
	}

	public Attribute(String attrDef, String attrValue, RDFDatatype datatype) {
		this(attrDef, attrValue);
		setDatatype(datatype);
	}

	public Attribute(String attrDef, String attrValue, Type type) {
		this(attrDef, attrValue);
		this.type = type;
	}

	public Attribute(String attrDef, String attrValue, RDFDatatype datatype, Type type) {
		this(attrDef, attrValue);
		setDatatype(datatype);
		this.type = type;
	}
	
	/**
	 * Copies the fields of attr one by one; unset is recomputed from the copied value, and the
	 * datatype passes through its URI again.
	 */
	public Attribute(Attribute attr){
		this.attrDef = attr.attrDef;
		this.attrValue = attr.attrValue;
		setUnsetStatus();
		setDatatype(attr.getDatatype());
		this.type = attr.type;
	}

	/**
	 * @return the attrDef
	 */
	public String getAttrDef() {
		return attrDef;
	}

	/**
	 * @return the attrValue
	 */
	public String getAttrValue() {
		return attrValue;
	}
	
	public RDFDatatype getDatatype(){
		return datatypeUri==null? null : TypeMapper.getInstance().getTypeByName(datatypeUri);
	}
	
	public Type getType(){
		return type;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("<");
		sb.append("attrDef=").append(attrDef);
		sb.append(",attrValue=").append(attrValue);
		if(getDatatype() != null){
			sb.append(",datatype=").append(getDatatype());
		}
		if(type != null){
			sb.append(",type=").append(type);
		}
		if(unset){
			sb.append(" !unset!");
		}
		sb.append(">");
		return sb.toString();
	}
	
	public void setAttrDef(String attrDef) {
		this.attrDef = attrDef;
	}

	public void setAttrValue(String attrValue) {
		this.attrValue = attrValue;
		setUnsetStatus();
	}
	
	public void setDatatype(RDFDatatype datatype){
		datatypeUri = datatype==null? null : datatype.getURI();
	}
	
	public void setType(Type type){
		this.type = type;
	}
	
	public boolean isUnset(){
		return unset;
	}

	@Override
	public boolean equals(Object obj){
		if(obj==null) return false;
		if (!(obj instanceof Attribute)) return false;
		
		Attribute other = (Attribute)obj;
		// Each field comparison counts two nulls as equal and one null as unequal, so a null value
		// matches only another null value.
		boolean attrDefDiff = (attrDef == null && other.attrDef == null)? true : (attrDef != null && other.attrDef != null)?
				attrDef.equals(other.attrDef) : false;
		boolean attrValDiff = (attrValue == null && other.attrValue == null)? true : ( attrValue != null && other.attrValue != null)?
				attrValue.equals(other.attrValue) : false;
		boolean isUnset = unset == other.unset;
		boolean typeDiff = type.equals(other.type);
		
		if(attrDefDiff && attrValDiff && isUnset && typeDiff) return true;
		else return false;
	}
	
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		// Mixes the same four fields that equals compares, so two Attributes differing only in
		// datatype are equal and hash alike.
		result = prime * result
				+ ((attrDef == null) ? 0 : attrDef.hashCode());
		result = prime * result
				+ ((attrValue == null) ? 0 : attrValue.hashCode());
		result = prime * result
				+ ((unset == true) ? 0 : 1);
		result = prime * result
				+ ((type == null) ? 0 : type.hashCode());
		return result;
	}
}

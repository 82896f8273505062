package jalvetec.com.ibm.rdm.fronting.server.common.requirements;

import com.hp.hpl.jena.datatypes.RDFDatatype;

/**
 * Holds an attribute definition URI and a value, plus how that value is to be written: as a
 * literal or as a resource.
 */
public class Attribute {
	
	/**
	 * Used in case of determining whether the object is a resource or a literal without
	 * a datatype. Defaults to NONE.
	 */
	public enum Type {
		NONE, // No type has been specified (default)
		LITERAL,
		RESOURCE,
	}
	
	String attrDef;
	String attrValue;
	RDFDatatype datatype = null;
	/**
	 * Stays NONE unless a constructor that takes a type is used.
	 */
	Type type = Type.NONE;
	
	public Attribute(String attrDef, String attrValue) {
		this.attrDef = attrDef;
		this.attrValue = attrValue;
	}
	
	/**
	 * Leaves the type as NONE, so the datatype is applied when the attribute is written.
	 */
	public Attribute(String attrDef, String attrValue, RDFDatatype datatype) {
		this(attrDef, attrValue);
		this.datatype = datatype;
	}
	
	/**
	 * Leaves the datatype null; it is ignored anyway for LITERAL and RESOURCE.
	 */
	public Attribute(String attrDef, String attrValue, Type type) {
		this(attrDef, attrValue);
		this.type = type;
	}
	
	/**
	 * Determines the object type for this attribute. A LITERAL type stores the value
	 * as a Literal node and a RESOURCE type stores it as a Resource node. If type is
	 * NONE, the value is stored as a literal with the given datatype, or as a plain
	 * literal if no datatype is provided.
	 * 
	 * @param attrDef URI for attribute definition
	 * @param attrValue The attribute value
	 * @param datatype The datatype for that value
	 * @param type Specification of object type
	 */
	public Attribute(String attrDef, String attrValue, RDFDatatype datatype, Type type) {
		this(attrDef, attrValue);
		this.datatype = datatype;
		this.type = type;
	}

	public String getAttrDef() {
		return attrDef;
	}
	
	public String getAttrValue() {
		return attrValue;
	}
	
	public RDFDatatype getDatatype() {
		return datatype;
	}
	
	public Type getType() {
		return type;
	}
}

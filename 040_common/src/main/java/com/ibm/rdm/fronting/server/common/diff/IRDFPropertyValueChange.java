package com.ibm.rdm.fronting.server.common.diff;

/**
 * Represents a change to the value of a RDF property value. This is a common base class for change descriptions to both
 * cardinality-one and cardinality-many property values.
 *
 */
public interface IRDFPropertyValueChange extends IRDFChange{
	
	/**
	 * For cardinality-one properties, this is the previous property value.
	 * For many cardinality-many properties this is the old value of the specific element whose value
	 * changed.
	 * 
	 * The result may be null, which normally indicates an unset cardinality-one property.
	 * TODO: If we care about the type/extenstion data, there needs to be a way to describe the value.
	 * @return The previous property value.
	 */
	String getFrom();
	
	/**
	 * For cardinality-one properties, this is the new property value.
	 * For many cardinality-many properties this is the new value of the specific element whose value
	 * changed.
	 * 
	 * The result may be null, which normally indicates an unset cardinality-one property.
	 * TODO: If we care about the type/extenstion data, there needs to be a way to describe the value.
	 * @return The new property value.
	 */
	String getTo();
}

package com.ibm.rdm.attribute.edit;

import com.ibm.rdm.attribute.style.AttributeStyle;

import java.util.Map;

/**
 * A handler for modifying attribute values on an object. The handler is configured with a factory
 * for generating the handler with a source object, and then called with the source object and target info
 * to do the actual action.
 */
public interface IEditAttributeHandler {

	/**
	 * Called by the action to make the attribute value updates to an object once a handler is configured
	 * @param object The source object
	 * @param values Map key=target info, value=new value for attribute
	 */
	public void updateAttributeValues(Object object, Map<AttributeStyle, String> values);

}

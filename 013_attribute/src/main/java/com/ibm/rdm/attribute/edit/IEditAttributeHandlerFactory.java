package com.ibm.rdm.attribute.edit;

/**
 * Factory for creating handlers for modifying attribute values for an object
 */
public interface IEditAttributeHandlerFactory {

	/**
	 * Get the attribute handler for a source object
	 * @param object The source object
	 * @return The handler to modify the attribute values
	 */
	public IEditAttributeHandler getHandler(Object object);
	
	/**
	 * @return The priority of this factory
	 */
	public int getPriority();

}

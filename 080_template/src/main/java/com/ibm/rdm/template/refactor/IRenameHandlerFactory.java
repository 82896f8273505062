package com.ibm.rdm.template.refactor;

/**
 * Implement this class to contribute a rename artifact handler via
 * the extension point com.ibm.rdm.template.renameHandler.
 *
 */
public interface IRenameHandlerFactory{

	/**
	 * Called by the framework to get a proper handler for renaming the artifact.
	 * An implementation should use the passed in model object to decide what
	 * handler can process it.  Each model object passed in is a root EObject of the resource.
	 * Allows a client to have multiple handlers that can participate in the handling for different
	 * kinds of models, or multiple artifact types.  This lets the framework call in to compatible
	 * handlers to handle separate elements within the model.
	 *
	 * <p>
	 * The framework calls this method in order of handler priority.
	 * </p>
	 *
	 * @param modelObject
	 *            The root model object of the artifact to rename.
	 * @return A handler to rename the given model object. Can return null if it can't handle it.
	 */
	public IRenameHandler getHandler(Object modelObject);
	
	/**
	 * Returns the priority of this rename handler factory. Factories with higher priority numbers
	 * are called earlier than factories with lower priority.
	 *
	 * @return Returns the priority.
	 */
	public int getPriority();
}

package com.ibm.rdm.ui.gef.contexts;

/**
 * Implemented by components which contribute contexts to a context menu.
 */
public interface IControlContextContributor {

	/**
	 * Return the set of ControlContext objects which should appear in the context menu
	 * @return the contributed contexts
	 */
	public ControlContext [] contributeContexts();
}

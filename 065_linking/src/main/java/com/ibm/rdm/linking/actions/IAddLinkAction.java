package com.ibm.rdm.linking.actions;

/**
 * Provides the global action id for the add link action
 */
public interface IAddLinkAction {
	/**
	 * Global action id under which the add-link action is registered.
	 */
	String ADD_LINK = "com.ibm.rdm.linking.actions.addlink";//$NON-NLS-1$
}

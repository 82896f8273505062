package com.ibm.rdm.ui.actions;

/**
 * Interface for actions that should start creating term
 */
public interface CreateTermAction
{
	public static final String CREATE_TERM = "com.ibm.rdm.ui.createTerm"; //$NON-NLS-1$
}

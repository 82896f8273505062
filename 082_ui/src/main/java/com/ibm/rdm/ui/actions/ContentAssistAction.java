/*
 * Declares the command identifier string used for content assist actions.
 */
package com.ibm.rdm.ui.actions;

public interface ContentAssistAction
{
	public static final String CONTENT_ASSIST = "com.ibm.rdm.ui.contentAssist";
}

package com.ibm.rdm.ba.infra.ui.parser;

import com.ibm.rdm.ba.infra.ui.commands.ICommand;

import org.eclipse.emf.ecore.EObject;

/**
 * Converts between a model element and the text a label shows and edits for it.
 */
public interface IParser {

	/**
	 * The text shown for the element.
	 */
	String getPrintString(EObject element);

	/**
	 * The text the element is edited with.
	 */
	String getEditString(EObject element);

	/**
	 * A command that sets the element from the edited text.
	 */
	ICommand getParseCommand(EObject element, String newString);

	/**
	 * Whether a change notification affects the text of elements.
	 */
	boolean isAffectingEvent(Object event);
}

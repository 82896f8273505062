package com.ibm.rdm.ba.ui.diagram.editors;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.Body;

/**
 * Lets element-specific editors supply help ids and the rich text body that holds an element's
 * notes.
 */
public interface IElementEditorHelper {

	/**
	 * Returns if the helper can handle an editor for the given element
	 */
	boolean canHandle(Element element);
	
	/**
	 * Returns the help context ID for the element
	 */
	String getHelpContextId(Element element);
	
	/**
	 * Returns the rich text body where to get the content for 'notes'
	 */
	Body getRichTextBody(Element element);
	
	/**
	 * Set the value of the rich text body for element
	 */
	void setRichTextBody(Element element, Body body);
}

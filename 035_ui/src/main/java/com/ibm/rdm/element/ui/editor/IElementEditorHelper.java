package com.ibm.rdm.element.ui.editor;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.Body;

/**
 * Classes providing element editor support should implement this interface
 * and add themselves to the <code>elementEditorHelper</code> extension point.
 * 
 */
public interface IElementEditorHelper {
	/**
	 * Check if this helper can handle the given element. If true it
	 * is expected that getRichTextBody and setRichTextBody will do
	 * the right thing for this element.
	 * @param element the base element.
	 * @return <code>true</code> if this helper can handle the element
	 * <code>false</code> otherwise.
	 */
	public boolean canHandle(Element element);
	/**
	 * Retrieve the rich text body for the given element.
	 * @param element the element to retrieve the text from.
	 */
	public Body getRichTextBody(Element element);
	/**
	 * Set the rich text body for the given element.
	 * @param element the element to store the multi-line text into.
	 * @param body the rich text body result.
	 */
	public void setRichTextBody(Element element, Body body);
	
	/**
	 * Called only for an element this helper's canHandle accepted; a null result means no help
	 * context.
	 */
	public String getHelpContextId(Element element);
	
}

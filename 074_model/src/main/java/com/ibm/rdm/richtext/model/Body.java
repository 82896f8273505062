package com.ibm.rdm.richtext.model;

import com.ibm.rdm.richtext.model.impl.DocumentString;

/**
 * The body of a rich text document, a container of block-level entities.
 */
public interface Body extends BlockContainer {
	/**
	 * Debug has an unset state; isSetDebug tells it apart from an explicit false.
	 */
	boolean isDebug();

	void setDebug(boolean value);

	void unsetDebug();

	boolean isSetDebug();
	
	/**
	 * @return a representation of the body that preserves inline markup
	 */
	DocumentString getDocumentAsString();
}

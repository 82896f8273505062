/*
 * Hands out a fresh RichTextEditAttributeHandler for DocumentRoot contexts and null for any other
 * context. The reported priority is always 0.
 */
package com.ibm.rdm.ui.richtext.ex.attribute.edit;

import com.ibm.rdm.attribute.edit.IEditAttributeHandler;
import com.ibm.rdm.attribute.edit.IEditAttributeHandlerFactory;
import com.ibm.rdm.richtext.model.ex.DocumentRoot;

public class RichTextEditAttributesHandlerFactory implements IEditAttributeHandlerFactory {

	public IEditAttributeHandler getHandler(Object context) {
		
		if(context instanceof DocumentRoot)
			return new RichTextEditAttributeHandler();
		
		return null;
		
	}

	public int getPriority() {
		return 0;
	}

	
}

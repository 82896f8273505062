/*
 * Supplies an ElementEditAttributeHandler for Element model objects and null for anything else, at
 * priority 2, so factories reporting a higher priority are asked first.
 */
package com.ibm.rdm.ui.explorer.attributes.edit;

import com.ibm.rdm.attribute.edit.IEditAttributeHandler;
import com.ibm.rdm.attribute.edit.IEditAttributeHandlerFactory;
import com.ibm.rdm.base.Element;

public class ElementEditAttributesHandlerFactory implements
		IEditAttributeHandlerFactory {

	public IEditAttributeHandler getHandler(Object modelObject) {
		if (modelObject instanceof Element) {
			return new ElementEditAttributeHandler();
		}
		return null;
	}

	public int getPriority() {
		return 2;
	}

}

/*
 * Supplies an ElementRenameHandler for Element objects and null for anything else, at a fixed
 * priority of 2.
 */
package com.ibm.rdm.template.refactor;

import com.ibm.rdm.base.Element;

public class ElementRenameHandlerFactory implements IRenameHandlerFactory {

	public IRenameHandler getHandler(Object modelObject) {
		if (modelObject instanceof Element) {
			return new ElementRenameHandler();
		}
		return null;
	}

	public int getPriority() {
		return 2;
	}

}

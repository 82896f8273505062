/*
 * Supplies a RichTextRenameHandler for DocumentRoot models and null for any other object, so
 * rename requests reach only rich-text documents.
 */
package com.ibm.rdm.ui.richtext.ex.refactor;

import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.template.refactor.IRenameHandler;
import com.ibm.rdm.template.refactor.IRenameHandlerFactory;

public class RichTextRenameHandlerFactory implements IRenameHandlerFactory {

	public IRenameHandler getHandler(Object modelObject) {
		if (modelObject instanceof DocumentRoot) {
			return new RichTextRenameHandler();
		}
		// Null tells the caller that this factory does not handle the object.
		return null;
	}

	public int getPriority() {
		return 0;
	}

}

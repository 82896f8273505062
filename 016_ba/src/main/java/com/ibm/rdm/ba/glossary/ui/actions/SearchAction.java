/*
 * Action bearing the search id whose run(String) ignores its text and does nothing.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import org.eclipse.jface.action.Action;

public class SearchAction extends Action {

	public SearchAction() {
		super();
	}

	public void run(String string) {
	}
	
	public String getId() {
		return GlossaryActionIds.SEARCH;
	}
}

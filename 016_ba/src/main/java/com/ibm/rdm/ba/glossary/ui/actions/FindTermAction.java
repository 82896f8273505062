/*
 * Find action whose run is empty, so invoking it has no effect.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import com.ibm.rdm.ui.actions.FindAction;

public class FindTermAction extends FindAction {

	public FindTermAction() {
		super();
	}

	public void run() {
	}
}

/*
 * Hands the one shared ProcessLinkFixerImpl to link repair for BPMN Definitions objects, returns
 * null for anything else, and reports a fixed priority of 10.
 */
package com.ibm.rdm.ba.process.ui.linking;

import com.ibm.bpmn20.Definitions;
import com.ibm.rdm.linking.adapter.BaseLinkFixerFactory;
import com.ibm.rdm.ui.projects.ILinkFixer;

public class ProcessLinkFixerFactory extends BaseLinkFixerFactory {

	private static final ILinkFixer FIXER = new ProcessLinkFixerImpl();

	public ILinkFixer getFixer(Object obj) {
		if (obj instanceof Definitions)
			return FIXER;
		return null;
	}

	public int getPriority() {
		return 10;
	}
}

/*
 * Returns one shared GlossaryLinkFixerImpl for any Glossary object and null for everything else,
 * and reports a fixed priority of 10.
 */
package com.ibm.rdm.ba.glossary.ui.util;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.linking.adapter.BaseLinkFixerFactory;
import com.ibm.rdm.ui.projects.ILinkFixer;

/**
 * Provides the link fixer for glossaries.
 */
public class GlossaryLinkFixerFactory extends BaseLinkFixerFactory {

	private static final ILinkFixer FIXER = new GlossaryLinkFixerImpl();

	public ILinkFixer getFixer(Object obj) {
		if (obj instanceof Glossary) {
			return FIXER;
		}
		return null;
	}

	public int getPriority() {
		return 10;
	}
}

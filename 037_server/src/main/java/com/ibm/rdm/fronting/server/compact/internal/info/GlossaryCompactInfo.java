/*
 * An artifact compact info for glossaries that uses the glossary icon and holds a term list set by
 * callers.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import java.util.List;

public class GlossaryCompactInfo extends ArtifactCompactInfo {

	private List<TermCompactInfo> terms;

	public String getIconName() {
		return "glossary.gif";
	}

	public void setTerms(List<TermCompactInfo> terms) {
		this.terms = terms;
	}

	public List<TermCompactInfo> getTerms() {
		return terms;
	}

}

package com.ibm.rdm.integration.common.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A requirement read in from ReqPro keeps the text of each paragraph of its HTML content, one line
 * per paragraph.
 */
class ImportedRequirementWrapperTest {

	@Test
	void aParagraphWithAttributesKeepsItsText() {
		ImportedRequirementWrapper requirement = new ImportedRequirementWrapper();
		requirement.setContent("<html><body><p class=\"MsoNormal\">The <b>pump</b> starts.</p><p>It stops.</p></body></html>");

		// The inline <b> tag and the paragraph's class attribute do not reach the text. Every
		// paragraph ends with a newline, the last one too.
		assertEquals("The pump starts.\nIt stops.\n", requirement.getContent());
	}
}

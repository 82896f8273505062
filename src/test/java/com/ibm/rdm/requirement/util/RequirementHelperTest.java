/*
 * Checks that RequirementHelper.getRichText writes a requirement's rich-text body as an XHTML
 * document while the body stays attached to the requirement.
 */
package com.ibm.rdm.requirement.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.RequirementFactory;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.util.BodyUtil;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.jupiter.api.Test;

class RequirementHelperTest {

	@Test
	void richTextOfARequirementIsWrittenAsXhtml() {
		Requirement requirement = RequirementFactory.eINSTANCE.createRequirement();
		requirement.setRichTextBody(BodyUtil.toBody("The user signs in."));
		// The resource is never saved, only its contents are read, so an in-memory URI is enough.
		Resource resource = RequirementResource.Factory.INSTANCE.createResource(URI.createURI("mem:/rich.req"));
		resource.getContents().add(requirement);

		String xhtml = RequirementHelper.getRichText(resource);
		assertTrue(xhtml.startsWith("<html"), xhtml);
		assertTrue(xhtml.contains("xmlns=\"http://www.w3.org/TR/REC-html40\""), xhtml);
		// Splitting with limit -1 keeps trailing empty strings, so the number of pieces minus one
		// is exactly the number of matches; 1 means the text appears once.
		assertEquals(1, xhtml.split("The user signs in.", -1).length - 1, xhtml);
		// the body is copied into the XHTML document; the requirement keeps its own
		Body original = requirement.getRichTextBody();
		assertEquals(requirement, original.eContainer());
	}
}

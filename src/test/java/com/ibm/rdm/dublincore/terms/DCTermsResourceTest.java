/*
 * Saves a Dublin Core terms DocumentRoot holding a description, using DCTermsXMLProcessor to write
 * it to a string and parse it back. The description must appear as a "dc:description" element that
 * declares the terms namespace itself. After reading back, its text must match and the unset title
 * and identifier must be null.
 */
package com.ibm.rdm.dublincore.terms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.dublincore.elements.DCElementsFactory;
import com.ibm.rdm.dublincore.elements.SimpleLiteral;
import com.ibm.rdm.dublincore.terms.util.DCTermsResourceFactoryImpl;
import com.ibm.rdm.dublincore.terms.util.DCTermsXMLProcessor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.junit.jupiter.api.Test;

class DCTermsResourceTest {

	@Test
	void descriptionIsSavedAndReadBackThroughTheProcessor() throws Exception {
		DocumentRoot root = DCTermsFactory.eINSTANCE.createDocumentRoot();
		SimpleLiteral description = DCElementsFactory.eINSTANCE.createSimpleLiteral();
		// The angle brackets must be escaped on save, or they would read back as markup instead of
		// text.
		FeatureMapUtil.addText(description.getMixed(), "Checks the <order> flow");
		root.setDescription(description);

		// The same processor writes the resource to a string and later loads it from bytes.
		DCTermsXMLProcessor processor = new DCTermsXMLProcessor();
		Resource out = new DCTermsResourceFactoryImpl().createResource(URI.createURI("mem:/terms.xml"));
		out.getContents().add(root);
		String xml = processor.saveToString(out, null);
		// The "dc" prefix is declared on the description element itself and bound to the terms
		// namespace.
		assertTrue(xml.contains("<dc:description xmlns:dc=\"http://purl.org/dc/terms/\">"), xml);

		// The saved string is turned into UTF-8 bytes, so the load reads the same characters that
		// were written.
		Resource in = processor.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
		DocumentRoot read = (DocumentRoot) in.getContents().get(0);
		assertEquals("Checks the <order> flow",
				((List<?>) read.getDescription().getMixed().get(XMLTypePackage.Literals.XML_TYPE_DOCUMENT_ROOT__TEXT, true)).get(0));
		// Only the description was set, so the title and identifier must come back null.
		assertNull(read.getTitle());
		assertNull(read.getIdentifier());
	}
}

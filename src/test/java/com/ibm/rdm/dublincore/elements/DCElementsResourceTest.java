/*
 * Saves a Dublin Core elements DocumentRoot with a titled SimpleLiteral and reads it back. It
 * checks the element name, the xml:lang attribute and the namespace declaration in the output.
 * Reading back in a new resource set must restore the title's language and text and leave the
 * unset description null.
 */
package com.ibm.rdm.dublincore.elements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.dublincore.elements.util.DCElementsResourceFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.junit.jupiter.api.Test;

class DCElementsResourceTest {

	private static Resource newResource() {
		ResourceSetImpl set = new ResourceSetImpl();
		// Maps every extension ("*") to the DC elements factory, so the "mem:" URI gets a resource
		// of that kind.
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new DCElementsResourceFactoryImpl());
		return set.createResource(URI.createURI("mem:/dc.xml"));
	}

	@Test
	void titleIsSavedAndReadBackWithItsLanguage() throws Exception {
		DocumentRoot root = DCElementsFactory.eINSTANCE.createDocumentRoot();
		SimpleLiteral title = DCElementsFactory.eINSTANCE.createSimpleLiteral();
		// The ampersand has to be escaped on save and restored on load, which the read-back
		// assertion checks.
		FeatureMapUtil.addText(title.getMixed(), "Use case & flow");
		title.setLang("en");
		root.setTitle(title);

		Resource out = newResource();
		out.getContents().add(root);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out.save(bytes, null);
		String xml = bytes.toString(StandardCharsets.UTF_8);
		assertTrue(xml.contains("<dcelements:title"), xml);
		assertTrue(xml.contains("xml:lang=\"en\""), xml);
		assertTrue(xml.contains("xmlns:dcelements=\"http://purl.org/dc/elements/1.1/\""), xml);

		Resource in = newResource();
		// The load happens in a new resource set, so nothing is shared with the saved objects.
		in.load(new ByteArrayInputStream(bytes.toByteArray()), null);
		DocumentRoot read = (DocumentRoot) in.getContents().get(0);
		SimpleLiteral readTitle = read.getTitle();
		assertEquals("en", readTitle.getLang());
		assertEquals("Use case & flow",
				((List<?>) readTitle.getMixed().get(XMLTypePackage.Literals.XML_TYPE_DOCUMENT_ROOT__TEXT, true)).get(0));
		assertEquals(null, read.getDescription());
	}
}

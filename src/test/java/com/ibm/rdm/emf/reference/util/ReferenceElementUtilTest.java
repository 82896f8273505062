/*
 * Converts a reference element wrapper to RDF and reads the bytes back with Jena. The wrapper has
 * a name, an id, a reference and one attribute group with a state attribute. The test expects each
 * of these as a property of the referenced URI rather than of the wrapper's own URI.
 */
package com.ibm.rdm.emf.reference.util;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.attribute.AttributeFactory;
import com.ibm.rdm.attribute.StringAttribute;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.emf.reference.ReferenceElement;
import com.ibm.rdm.emf.reference.ReferenceFactory;

import java.io.ByteArrayInputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.junit.jupiter.api.Test;

class ReferenceElementUtilTest {

	@Test
	void wrapperIsWrittenAsRdfAboutTheResourceItWraps() throws Exception {
		ResourceImpl resource = new ResourceImpl(URI.createURI("http://host/rm/wrapper-resources/tempURI"));
		ReferenceElement wrapper = ReferenceFactory.eINSTANCE.createReferenceElement();
		// The wrapper sits in an EMF resource whose URI differs from the reference URI, so the
		// test can tell which subject receives the properties.
		resource.getContents().add(wrapper);
		wrapper.setId("ReferenceElement_1");
		wrapper.setName("Logo");
		wrapper.setReference(URI.createURI("http://host/rm/resources/logo.png"));
		String group = AttributeUtil.getInstance().getNamespace("Status");
		wrapper.getAnnotations().add(AttributeUtil.getInstance().createAttributeGroup("Status"));
		StringAttribute attribute = AttributeFactory.eINSTANCE.createStringAttribute();
		attribute.setKey(group + "#state");
		attribute.setValue("approved");
		wrapper.getAnnotations().add(attribute);

		byte[] rdf = ReferenceElementUtil.convertToRDF("http://host/rm/", wrapper);

		Model model = ModelFactory.createDefaultModel();
		// The base given to read is the folder of the wrapper's temporary URI, so relative
		// references in the output resolve against it.
		model.read(new ByteArrayInputStream(rdf), "http://host/rm/wrapper-resources/");
		Resource about = model.getResource("http://host/rm/resources/logo.png");
		assertEquals("Logo", about.getProperty(RDFWrapperModel.dctitle).getString());
		assertEquals("ReferenceElement_1", about.getProperty(RDFWrapperModel.dcidentifer).getString());
		assertEquals(group, about.getProperty(AttributeUtil.attgroup).getString());
		// The attribute's property uses the group namespace plus '#' as its namespace and state as
		// its local name, matching the key set on the attribute above.
		assertEquals("approved", about.getProperty(model.createProperty(group + "#", "state")).getString());
		// The UTF-8 text of the output must not still contain the placeholder used for an empty
		// URL.
		assertFalse(new String(rdf, "UTF-8").contains(ReferenceElementUtil.EMPTY_URL_PLACEHOLDER));
	}
}

/*
 * Checks the RDF that ObjectType and AttributeDefinition produce from getModel. The subject helper
 * finds the resource of a given rdf:type, and each test reads that resource's properties through
 * the RRMType vocabulary. Covered are an object type's creation-menu flag, description, glossary
 * role and left-out fields; default values written as resources or typed literals; and the order
 * of the attribute property array.
 */
package com.ibm.rdm.fronting.server.common.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TypeModelTest {

	private static Resource subject(Model model, Resource type) {
		// nextResource throws when no subject has the type, so a missing type fails with an
		// exception rather than an assertion.
		return model.listSubjectsWithProperty(RDF.type, type).nextResource();
	}

	@Test
	void anObjectTypeIsWrittenWithItsRolesAndFlags() {
		ObjectType type = new ObjectType();
		type.setTitle("Term");
		type.setDescription("A glossary term");
		// An empty identifier is expected not to appear as dc:identifier at all.
		type.setIdentifier("");
		type.setInCreationMenu("false");
		type.setGlossaryTerm(true);
		type.addHasAttributes("AlternateSpelling");

		Model model = type.getModel();
		Resource r = subject(model, RRMType.RmType.ObjectType.getResource());

		// The flag is given as a string and read back as the same string literal.
		assertEquals("false", r.getProperty(RRMType.inCreationMenu).getString());
		// Exactly one description statement, so the description is not written twice.
		assertEquals(1, r.listProperties(RRMType.description).toList().size());
		// setGlossaryTerm(true) shows up as an objectTypeRole pointing at the glossary-term role
		// resource.
		assertTrue(r.hasProperty(RRMType.objectTypeRole, RRMType.objectTypeRolesGlossaryTerm));
		// audit values and an empty identifier are left to the server
		assertFalse(r.hasProperty(DC.creator));
		assertFalse(r.hasProperty(DC.identifier));
	}

	@Test
	void defaultValuesAreResourcesOrTypedLiterals() {
		AttributeDefinition definition = new AttributeDefinition();
		definition.setTitle("Status");
		definition.setRange("https://h/rm/types/status");
		AttributeDefinition.DefaultValue draft = new AttributeDefinition.DefaultValue("https://h/rm/types/status#Draft", null);
		// isResource marks the value to be written as a resource; its datatype stays null.
		draft.isResource = true;
		definition.setDefaultValue(draft);
		// A second setDefaultValue adds to the model rather than replacing: both values appear,
		// while getDefaultValue still returns the first one set.
		definition.setDefaultValue(new AttributeDefinition.DefaultValue("2001-01-01", XSDDatatype.XSDdate));

		Model model = definition.getModel();
		Resource r = subject(model, RRMType.RmType.AttributeDefinition.getResource());

		List<RDFNode> values = new ArrayList<RDFNode>();
		for (Statement s : r.listProperties(RRMType.defaultValue).toList()) {
			// Each defaultValue points at an intermediate resource whose rdf:value holds the value
			// itself, and that object is what gets collected.
			values.add(s.getResource().getProperty(RDF.value).getObject());
		}
		assertEquals(2, values.size());
		assertTrue(values.contains(model.createResource("https://h/rm/types/status#Draft")));
		// The date keeps its XSD date type, so it equals a typed literal, not a plain one.
		assertTrue(values.contains(model.createTypedLiteral("2001-01-01", XSDDatatype.XSDdate)));
		assertEquals("https://h/rm/types/status#Draft", definition.getDefaultValue().value);
	}

	@Test
	void anUntypedHttpDefaultValueIsWrittenAsAResource() {
		AttributeDefinition definition = new AttributeDefinition();
		definition.setTitle("Status");
		definition.setRange("http://h/rm/types/status");
		// Added without a datatype or resource flag, yet the http: address comes out as a
		// resource.
		definition.addDefaultValues("http://h/rm/types/status#Draft");

		Model model = definition.getModel();
		Resource r = subject(model, RRMType.RmType.AttributeDefinition.getResource());

		RDFNode value = r.getProperty(RRMType.defaultValue).getResource().getProperty(RDF.value).getObject();
		assertEquals(model.createResource("http://h/rm/types/status#Draft"), value);
	}

	@Test
	void theAttributePropertiesAreBuiltFromBothAttributeLinks() {
		// assertArrayEquals compares position by position, so hasAttribute must come before
		// hasSystemAttribute.
		assertArrayEquals(new Property[] { RRMType.hasAttribute, RRMType.hasSystemAttribute }, RRMType.HAS_ATTRIBUTE_PROPERTIES);
	}
}

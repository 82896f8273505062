/*
 * Checks that an ArtifactCollection keeps its attributes as stored RDF Attribute entries (key,
 * type name, text value) and exposes them as typed annotations. Setting the stored list directly
 * makes getAnnotations build IntegerAttribute, BooleanAttribute or StringAttribute objects in the
 * same order. Adding an annotation writes it back as a stored entry. Saving through the collection
 * resource writes stored values even if the annotations were never built. A value that cannot be
 * parsed fails when the annotations are rebuilt. The name is cut to at most 1000 characters.
 */
package com.ibm.rdm.collection.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.attribute.AttributeFactory;
import com.ibm.rdm.attribute.BooleanAttribute;
import com.ibm.rdm.attribute.IntegerAttribute;
import com.ibm.rdm.attribute.StringAttribute;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.CollectionFactory;
import com.ibm.rdm.collection.CollectionPackage;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.rdf.RdfFactory;
import com.ibm.rdm.collection.rrm.Attribute;
import com.ibm.rdm.collection.rrm.HasAttribute;
import com.ibm.rdm.collection.rrm.RrmFactory;
import com.ibm.rdm.collection.util.CollectionResourceFactoryImpl;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.jupiter.api.Test;

/**
 * A collection keeps its attributes in RDF form (key, type name, value as text) and offers them as
 * typed attribute annotations.
 */
class ArtifactCollectionAttributesTest {

	/**
	 * Key prefix for every stored attribute. When saved, a key under it appears as an element such
	 * as "release:owner".
	 */
	private static final String GROUP = "http://com.ibm.rdm.attribute.group.release#";

	/**
	 * Builds the stored form. The key is GROUP plus the name, the type is the AttributeType's
	 * name, and the value is kept as text. The result is wrapped in the HasAttribute link that the
	 * collection's list holds.
	 */
	private static HasAttribute stored(String name, AttributeType type, String value) {
		Attribute attribute = RrmFactory.eINSTANCE.createAttribute();
		attribute.setKey(GROUP + name);
		attribute.setType(type.getName());
		attribute.setValue(value);
		HasAttribute hasAttribute = RrmFactory.eINSTANCE.createHasAttribute();
		hasAttribute.setAttribute(attribute);
		return hasAttribute;
	}

	@Test
	void storedAttributesBecomeAnnotationsOfTheirType() {
		ArtifactCollection collection = CollectionFactory.eINSTANCE.createArtifactCollection();
		// eSet fills the stored list directly, without going through the annotations, so the
		// annotations must be derived from it on demand.
		collection.eSet(CollectionPackage.Literals.ARTIFACT_COLLECTION__HAS_ATTRIBUTES,
				Arrays.asList(stored("estimate", AttributeType.INTEGER, "12"), stored("done", AttributeType.BOOLEAN, "TRUE"),
						stored("owner", AttributeType.STRING, "Ann")));

		// Order is kept. Stored text "12" becomes the int 12, and "TRUE" becomes a true
		// BooleanAttribute.
		assertEquals(3, collection.getAnnotations().size());
		IntegerAttribute estimate = assertInstanceOf(IntegerAttribute.class, collection.getAnnotations().get(0));
		assertEquals(GROUP + "estimate", estimate.getKey());
		assertEquals(12, estimate.getValue());
		assertTrue(assertInstanceOf(BooleanAttribute.class, collection.getAnnotations().get(1)).isValue());
		assertEquals("Ann", assertInstanceOf(StringAttribute.class, collection.getAnnotations().get(2)).getValue());
	}

	@Test
	void annotationsAreStoredWithTheirTypeNameAndTextValue() {
		ArtifactCollection collection = CollectionFactory.eINSTANCE.createArtifactCollection();
		IntegerAttribute estimate = AttributeFactory.eINSTANCE.createIntegerAttribute();
		estimate.setKey(GROUP + "estimate");
		estimate.setValue(7);
		// Adding to the annotation list is expected to create a stored entry at once: the integer
		// 7 becomes type "integer" and text "7".
		collection.getAnnotations().add(estimate);

		Attribute attribute = collection.getHasAttributes().get(0).getAttribute();
		assertEquals("integer", attribute.getType());
		assertEquals("7", attribute.getValue());
	}

	@Test
	void storedAttributesAreSavedBeforeTheAnnotationsAreBuilt() throws Exception {
		ArtifactCollection collection = CollectionFactory.eINSTANCE.createArtifactCollection();
		collection.eSet(CollectionPackage.Literals.ARTIFACT_COLLECTION__HAS_ATTRIBUTES,
				Arrays.asList(stored("owner", AttributeType.STRING, "Ann")));
		// The collection is wrapped in a DocumentRoot with an RDF element so the resource has a
		// root it can serialize.
		DocumentRoot root = RdfFactory.eINSTANCE.createDocumentRoot();
		root.setRDF(RdfFactory.eINSTANCE.createRDFType());
		root.getRDF().setCollection(collection);
		Resource resource = new CollectionResourceFactoryImpl().createResource(URI.createURI("release1.collection"));
		resource.getContents().add(root);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// getAnnotations is never called before saving, so the stored entry alone must produce the
		// output.
		resource.save(out, null);

		String xml = out.toString("UTF-8");
		assertTrue(xml.contains(">Ann</release:owner>"), xml);
	}

	@Test
	void aMalformedNumberFailsTheRebuildOfTheAnnotations() {
		ArtifactCollection collection = CollectionFactory.eINSTANCE.createArtifactCollection();
		collection.eSet(CollectionPackage.Literals.ARTIFACT_COLLECTION__HAS_ATTRIBUTES,
				Arrays.asList(stored("estimate", AttributeType.INTEGER, "twelve")));

		// The text "twelve" cannot be parsed as an integer. The NumberFormatException comes from
		// the getAnnotations call, when the typed annotations are rebuilt.
		assertThrows(NumberFormatException.class, collection::getAnnotations);
	}

	@Test
	void namesAreCutToAThousandCharacters() {
		ArtifactCollection collection = CollectionFactory.eINSTANCE.createArtifactCollection();
		// 1200 characters are set, and the expected length afterwards is 1000.
		char[] name = new char[1200];
		Arrays.fill(name, 'x');
		collection.setName(new String(name));
		assertEquals(1000, collection.getName().length());
	}
}

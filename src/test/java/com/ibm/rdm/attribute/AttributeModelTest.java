/*
 * Round-trips typed attribute annotations of an element through XML, loads an attribute group
 * style from XML text, and checks set and unset state, type literal conversion and the keys
 * derived for styles. The helpers form one path: save wraps the element in a base DocumentRoot and
 * writes it to a byte stream, and load reads that text into a fresh resource and unwraps the
 * element again. Each helper call builds its own resource set, so nothing read back is shared with
 * the objects that were written.
 */
package com.ibm.rdm.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.attribute.style.StyleFactory;
import com.ibm.rdm.attribute.style.StylePackage;
import com.ibm.rdm.base.BaseFactory;
import com.ibm.rdm.base.DocumentRoot;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.resource.BaseResourceFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.junit.jupiter.api.Test;

class AttributeModelTest {

	/**
	 * The "*" entry maps every extension to the base resource factory; the mem: URI only names the
	 * resource, since save and load go through streams.
	 */
	private static Resource newResource() {
		ResourceSetImpl set = new ResourceSetImpl();
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new BaseResourceFactoryImpl());
		return set.createResource(URI.createURI("mem:/element.xml"));
	}

	private static String save(Element element) throws Exception {
		// The element is saved under a DocumentRoot, and load expects that root as the first
		// content object.
		DocumentRoot root = BaseFactory.eINSTANCE.createDocumentRoot();
		root.setElement(element);
		Resource out = newResource();
		out.getContents().add(root);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out.save(bytes, null);
		// The bytes are decoded as UTF-8, the same charset load uses to encode the text back.
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private static Element load(String xml) throws Exception {
		Resource in = newResource();
		in.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
		return ((DocumentRoot) in.getContents().get(0)).getElement();
	}

	@Test
	void typedAttributesOfAnElementAreSavedAndReadBack() throws Exception {
		Element element = BaseFactory.eINSTANCE.createElement();
		AttributeGroup group = AttributeFactory.eINSTANCE.createAttributeGroup();
		group.setKey("http://example/groups/priority");
		StringAttribute owner = AttributeFactory.eINSTANCE.createStringAttribute();
		owner.setKey("http://example/groups/priority#owner");
		// The ampersand must be escaped on save and restored on load.
		owner.setValue("Ann & Bob");
		DateAttribute due = AttributeFactory.eINSTANCE.createDateAttribute();
		due.setKey("http://example/groups/priority#due");
		due.setValue(DatatypeFactory.newInstance().newXMLGregorianCalendar("2009-03-15"));
		DecimalAttribute cost = AttributeFactory.eINSTANCE.createDecimalAttribute();
		cost.setKey("http://example/groups/priority#cost");
		// BigDecimal.equals compares scale, so the value read back must keep two decimals; "12.5"
		// would fail the check.
		cost.setValue(new BigDecimal("12.50"));
		BooleanAttribute done = AttributeFactory.eINSTANCE.createBooleanAttribute();
		done.setKey("http://example/groups/priority#done");
		done.setValue(true);
		URIAttribute link = AttributeFactory.eINSTANCE.createURIAttribute();
		link.setKey("http://example/groups/priority#link");
		link.setValue("http://example/req/1");
		// The read-back checks index the annotations by this insertion order.
		element.getAnnotations().addAll(List.of(group, owner, due, cost, done, link));

		String xml = save(element);
		// Each attribute is written with an xsi:type under the attribute namespace's prefix, which
		// lets its subclass be restored on read.
		assertTrue(xml.contains("xsi:type=\"attribute:StringAttribute\""), xml);
		assertTrue(xml.contains("xmlns:attribute=\"http://schema.ibm.com/rdm/2008/Attribute\""), xml);

		List<?> read = load(xml).getAnnotations();
		assertEquals(6, read.size(), xml);
		assertEquals("http://example/groups/priority", ((AttributeGroup) read.get(0)).getKey());
		assertEquals("Ann & Bob", ((StringAttribute) read.get(1)).getValue());
		// The date "2009-03-15" must come back with day 15.
		assertEquals(15, ((DateAttribute) read.get(2)).getValue().getDay());
		assertEquals(new BigDecimal("12.50"), ((DecimalAttribute) read.get(3)).getValue());
		assertTrue(((BooleanAttribute) read.get(4)).isValue());
		assertEquals("http://example/req/1", ((URIAttribute) read.get(5)).getValue());
	}

	@Test
	void attributeGroupStyleIsReadWithTheTypesAndKeysOfItsAttributes() throws Exception {
		String xml = "<style:attributeGroupStyle xmlns:style=\"http://schema.ibm.com/rdm/2008/attribute/style\""
				+ " id=\"priority\" namespace=\"http://example/groups/priority\">"
				+ "<style:validContentType name=\"requirement\" default=\"true\"/>"
				+ "<style:attributeStyle id=\"due\" type=\"date\" required=\"true\"/>"
				+ "<style:enumerationAttributeStyle id=\"level\" type=\"enum\" default=\"high\">"
				+ "<style:enumerationLiteralStyle id=\"low\"/><style:enumerationLiteralStyle id=\"high\"/>"
				+ "</style:enumerationAttributeStyle></style:attributeGroupStyle>";
		// A plain XML resource; the extended metadata option makes it match elements and
		// attributes to features by their XML names.
		XMLResourceImpl resource = new XMLResourceImpl(URI.createURI("mem:/priority.agstyle"));
		resource.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				Map.of(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE));
		AttributeGroupStyle group = ((com.ibm.rdm.attribute.style.DocumentRoot) resource.getContents().get(0)).getAttributeGroupStyle();

		assertTrue(group.getValidContentTypes().get(0).isDefault());
		AttributeStyle due = group.getAttributeStyles().get(0);
		assertEquals(AttributeType.DATE, due.getType());
		assertTrue(due.isRequired());
		assertEquals("http://example/groups/priority#due", due.getKey());
		EnumerationAttributeStyle level = (EnumerationAttributeStyle) group.getAttributeStyles().get(1);
		assertEquals(AttributeType.ENUM, level.getType());
		// The default "high" resolves to the literal with that id, the second of the two.
		assertEquals("high", level.getDefault().getId());
		assertEquals(level.getLiterals().get(1), level.getDefault());
	}

	@Test
	void primitiveValuesKnowWhetherTheyAreSet() throws Exception {
		IntegerAttribute zero = AttributeFactory.eINSTANCE.createIntegerAttribute();
		zero.setKey("g#count");
		// A new integer attribute reports its value as unset.
		assertFalse(zero.isSetValue());
		// Setting 0, the same as the default, still marks the value as set.
		zero.setValue(0);
		assertTrue(zero.isSetValue());
		IntegerAttribute unset = AttributeFactory.eINSTANCE.createIntegerAttribute();
		unset.setKey("g#other");
		Element element = BaseFactory.eINSTANCE.createElement();
		element.getAnnotations().addAll(List.of(zero, unset));

		List<?> read = load(save(element)).getAnnotations();
		// The flag survives the round trip: the attribute set to 0 is still set and the untouched
		// one still unset.
		assertTrue(((IntegerAttribute) read.get(0)).isSetValue());
		assertFalse(((IntegerAttribute) read.get(1)).isSetValue());

		// Unsetting clears the flag and the getter falls back to 0.
		zero.unsetValue();
		assertFalse(zero.isSetValue());
		assertEquals(0, zero.getValue());
	}

	@Test
	void attributeTypesConvertFromTheirLiteralsOnly() {
		// Conversion accepts the lowercase literal "uri".
		assertEquals(AttributeType.URI, StyleFactory.eINSTANCE.createFromString(StylePackage.Literals.ATTRIBUTE_TYPE, "uri"));
		assertEquals("collection", StyleFactory.eINSTANCE.convertToString(StylePackage.Literals.ATTRIBUTE_TYPE_OBJECT, AttributeType.COLLECTION));
		// "text" is no literal of the type, so conversion throws instead of returning null.
		assertThrows(IllegalArgumentException.class,
				() -> StyleFactory.eINSTANCE.createFromString(StylePackage.Literals.ATTRIBUTE_TYPE, "text"));
		// Lookup by literal is case-sensitive: "URI" matches nothing and gives null.
		assertEquals(null, AttributeType.get("URI"));
		// Lookup by integer value 0 yields ENUM.
		assertEquals(AttributeType.ENUM, AttributeType.get(0));
	}

	@Test
	void enumerationLiteralsShareTheKeyOfTheirEnumeration() {
		AttributeGroupStyle group = StyleFactory.eINSTANCE.createAttributeGroupStyle();
		group.setNamespace("http://example/groups/priority");
		EnumerationAttributeStyle level = StyleFactory.eINSTANCE.createEnumerationAttributeStyle();
		level.setId("level");
		group.getAttributeStyles().add(level);
		EnumerationLiteralStyle high = StyleFactory.eINSTANCE.createEnumerationLiteralStyle();
		high.setId("high");
		level.getLiterals().add(high);

		// A literal's enumeration is the enumeration style that contains it.
		assertInstanceOf(EnumerationAttributeStyle.class, high.getEnumeration());
		assertEquals("http://example/groups/priority#level", high.getKey());
		assertEquals(level.getKey(), high.getKey());
	}
}

/*
 * Tests the attribute-group helper on a new reference element. Groups are added under a namespace
 * built from a name, and attributes are keyed as that namespace plus '#' plus a local name.
 * Removing or updating groups must leave other annotations alone. A last check sends a secure web
 * address through the value validator for the uri type.
 */
package com.ibm.rdm.emf.document;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rdm.attribute.AttributeFactory;
import com.ibm.rdm.attribute.StringAttribute;
import com.ibm.rdm.base.BaseFactory;
import com.ibm.rdm.base.StringAnnotation;
import com.ibm.rdm.emf.reference.ReferenceElement;
import com.ibm.rdm.emf.reference.ReferenceFactory;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.repository.client.query.StyleProperties;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class AttributeUtilTest {

	@Test
	void removingAGroupRemovesItsAttributesOnly() {
		// Both groups are added before the attributes, so the list is group, group, attribute,
		// attribute. After Status is removed the test expects two entries: the Priority group, and
		// its level attribute at index 1.
		AttributeUtil util = AttributeUtil.getInstance();
		ReferenceElement element = ReferenceFactory.eINSTANCE.createReferenceElement();
		String status = util.getNamespace("Status");
		String priority = util.getNamespace("Priority");
		util.addAttributeGroup(status, element);
		util.addAttributeGroup(priority, element);
		element.getAnnotations().add(attribute(status + "#state", "open"));
		element.getAnnotations().add(attribute(priority + "#level", "high"));

		assertEquals(2, util.getAttributeGroups(element).size());
		assertTrue(util.removeAttributeGroup(status, element));

		assertEquals(2, element.getAnnotations().size());
		assertEquals(priority, util.getAttributeGroups(element).iterator().next().getKey());
		assertEquals(priority + "#level", ((StringAttribute) element.getAnnotations().get(1)).getKey());
		// The second removal of the same group is expected to return false, since the group is
		// already gone.
		assertFalse(util.removeAttributeGroup(status, element));
	}

	@Test
	void updatingGroupsKeepsAnnotationsThatAreNotAttributes() {
		AttributeUtil util = AttributeUtil.getInstance();
		ReferenceElement element = ReferenceFactory.eINSTANCE.createReferenceElement();
		util.addAttributeGroup(util.getNamespace("Status"), element);
		StringAnnotation note = BaseFactory.eINSTANCE.createStringAnnotation();
		element.getAnnotations().add(note);
		// The style entry with id Status names the one group that should remain. The plain string
		// annotation is not an attribute, so updateAll must keep it, which leaves two annotations.
		StyleEntry status = new StyleEntry();
		status.setProperty(StyleProperties.ID_PROPERTY, "Status");

		util.updateAll(element.getAnnotations(), Collections.singleton(status));

		assertEquals(2, element.getAnnotations().size());
		assertTrue(element.getAnnotations().contains(note));
	}

	@Test
	void secureWebAddressesAreValidUris() {
		// The https scheme is expected to pass, and the validator returns the value unchanged.
		assertEquals("https://host/rm/logo.png", AttributeUtil.getInstance().validValueForType("https://host/rm/logo.png", "uri"));
	}

	private static StringAttribute attribute(String key, String value) {
		StringAttribute attribute = AttributeFactory.eINSTANCE.createStringAttribute();
		attribute.setKey(key);
		attribute.setValue(value);
		return attribute;
	}
}

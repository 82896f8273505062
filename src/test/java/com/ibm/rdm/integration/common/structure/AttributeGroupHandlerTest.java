/*
 * Checks how `AttributeGroupHandler` turns a requirement's attribute annotations into ReqPro
 * attribute values. `groupStyle` builds a style for one namespace with string, integer, decimal,
 * boolean and enumeration attributes, and the handler is given it before it builds anything. The
 * test then adds the group and four attribute annotations, each keyed as namespace, "#" and style
 * id. Each returned value must carry its style's display name and a matching ReqPro type.
 * Enumeration values are shown by their literal's display name.
 */
package com.ibm.rdm.integration.common.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rdm.attribute.AttributeFactory;
import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.attribute.DecimalAttribute;
import com.ibm.rdm.attribute.EnumerationAttribute;
import com.ibm.rdm.attribute.IntegerAttribute;
import com.ibm.rdm.attribute.StringAttribute;
import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.attribute.style.StyleFactory;
import com.ibm.rdm.base.Annotation;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.junit.jupiter.api.Test;

/**
 * The attribute values sent to ReqPro are built from a requirement's attributes by the display
 * names and types of the attribute group's style.
 */
class AttributeGroupHandlerTest {

	/**
	 * Both the group style's namespace and the group's key; each attribute key is this plus "#"
	 * plus the style id.
	 */
	private static final String GROUP = "http://example/groups/sync";

	/**
	 * The display name is the id upper-cased, so "owner" becomes "OWNER", the name the ReqPro
	 * values carry. The style passed in is returned so an enumeration style can be cast back by
	 * the caller.
	 */
	private static AttributeStyle style(AttributeGroupStyle group, AttributeStyle style, String id, AttributeType type) {
		style.setId(id);
		style.setDisplayName(id.toUpperCase());
		style.setType(type);
		group.getAttributeStyles().add(style);
		return style;
	}

	private static AttributeGroupStyle groupStyle() {
		AttributeGroupStyle group = StyleFactory.eINSTANCE.createAttributeGroupStyle();
		group.setNamespace(GROUP);
		style(group, StyleFactory.eINSTANCE.createAttributeStyle(), "owner", AttributeType.STRING);
		style(group, StyleFactory.eINSTANCE.createAttributeStyle(), "estimate", AttributeType.INTEGER);
		style(group, StyleFactory.eINSTANCE.createAttributeStyle(), "cost", AttributeType.DECIMAL);
		// "done" gets a style but no annotation is added for it, so it appears in no value.
		style(group, StyleFactory.eINSTANCE.createAttributeStyle(), "done", AttributeType.BOOLEAN);
		EnumerationAttributeStyle priority = (EnumerationAttributeStyle) style(group,
				StyleFactory.eINSTANCE.createEnumerationAttributeStyle(), "priority", AttributeType.ENUM);
		// The annotation stores the literal id "p1", while the expected ReqPro value is its
		// display name "High".
		EnumerationLiteralStyle high = StyleFactory.eINSTANCE.createEnumerationLiteralStyle();
		high.setId("p1");
		high.setDisplayName("High");
		priority.getLiterals().add(high);
		return group;
	}

	@Test
	void requirementAttributesBecomeReqProValuesByTheirStyle() throws Exception {
		AttributeGroupHandler handler = AttributeGroupHandler.getInstance();
		handler.setAttributeGroupStyle(groupStyle());
		AttributeGroup group = AttributeFactory.eINSTANCE.createAttributeGroup();
		group.setKey(GROUP);
		// The group is put in the annotation list as well as being passed on its own.
		EList<Annotation> annotations = new BasicEList<Annotation>();
		annotations.add(group);
		StringAttribute owner = AttributeFactory.eINSTANCE.createStringAttribute();
		owner.setKey(GROUP + "#owner");
		owner.setValue("Ann");
		annotations.add(owner);
		IntegerAttribute estimate = AttributeFactory.eINSTANCE.createIntegerAttribute();
		estimate.setKey(GROUP + "#estimate");
		estimate.setValue(5);
		annotations.add(estimate);
		DecimalAttribute cost = AttributeFactory.eINSTANCE.createDecimalAttribute();
		cost.setKey(GROUP + "#cost");
		// Built from "2.50", the BigDecimal keeps scale 2, so the expected text is "2.50" and not
		// "2.5".
		cost.setValue(new BigDecimal("2.50"));
		annotations.add(cost);
		EnumerationAttribute priority = AttributeFactory.eINSTANCE.createEnumerationAttribute();
		priority.setKey(GROUP + "#priority");
		priority.setValue("p1");
		annotations.add(priority);

		// LinkedHashMap keeps the order the handler returns, so the toString check also fixes the
		// order to owner, estimate, cost, priority.
		Map<String, String> values = new LinkedHashMap<String, String>();
		Map<String, Attribute.AttributeType> types = new LinkedHashMap<String, Attribute.AttributeType>();
		for (AttributeValue value : handler.buildAttributeValues(null, group, annotations)) {
			values.put(value.getAttribute().getName(), value.getValue());
			types.put(value.getAttribute().getName(), value.getAttribute().getType());
		}

		// the boolean attribute has no ReqPro type and is left out
		assertEquals("{OWNER=Ann, ESTIMATE=5, COST=2.50, PRIORITY=High}", values.toString());
		// STRING maps to STRING, INTEGER to NUMBER, DECIMAL to DECIMAL and ENUM to LIST.
		assertEquals(Attribute.AttributeType.STRING, types.get("OWNER"));
		assertEquals(Attribute.AttributeType.NUMBER, types.get("ESTIMATE"));
		assertEquals(Attribute.AttributeType.DECIMAL, types.get("COST"));
		assertEquals(Attribute.AttributeType.LIST, types.get("PRIORITY"));
	}
}

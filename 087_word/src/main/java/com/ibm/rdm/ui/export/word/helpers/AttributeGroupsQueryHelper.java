package com.ibm.rdm.ui.export.word.helpers;

import com.ibm.rdm.attribute.Attribute;
import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.attribute.DateAttribute;
import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.repository.client.Project;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Reads the attribute groups of an element with the styles its project defines for them: each
 * attribute of a style is given with the style's display name and the element's value as text
 * (an enumeration value as the display name of its literal; an attribute the element does not
 * hold as empty text).
 */
public class AttributeGroupsQueryHelper {

	private final Element element;
	private final Project project;

	public AttributeGroupsQueryHelper(Element element, Project project) {
		this.element = element;
		this.project = project;
	}

	public ArrayList<AttributeGroupHelper> getAttributeGroups() {
		ArrayList<AttributeGroupHelper> groups = new ArrayList<AttributeGroupHelper>();
		// A null element has no groups: an empty list, not null.
		if (element == null)
			return groups;
		Map<String, Attribute> attributes = new HashMap<String, Attribute>();
		for (Attribute attribute : AttributeUtil.getAttributes(element)) {
			// Groups are kept out of the map, so style lookups find only plain attributes.
			if (!(attribute instanceof AttributeGroup))
				attributes.put(attribute.getKey(), attribute);
		}
		for (AttributeGroup group : AttributeUtil.getAttributeGroups(element)) {
			AttributeGroupStyle style;
			try {
				style = AttributeGroupStyleQueryManager.getInstance().getStyle(group.getKey(), project);
			} catch (IOException e) {
				// A style that cannot be read is logged and only its group is left out; the other
				// groups are still read.
				RDMPlatform.log("com.ibm.rdm.ui.export.word", e); //$NON-NLS-1$
				continue;
			}
			// a group whose style is not found is left out, as in the attributes sidebar
			if (style == null)
				continue;
			AttributeGroupHelper helper = new AttributeGroupHelper(style);
			for (AttributeStyle attributeStyle : style.getAttributeStyles()) {
				// Attributes are keyed as namespace, "#", style id: namespace "ns" and id "p" give
				// the key "ns#p".
				Attribute attribute = attributes.get(style.getNamespace() + "#" + attributeStyle.getId()); //$NON-NLS-1$
				// Every attribute of the style is listed, including those the element lacks, which
				// show as empty text.
				helper.getAttributes().add(new AttributeGroupElementHelper(attributeStyle.getDisplayName(),
						getValueText(attribute, attributeStyle)));
			}
			groups.add(helper);
		}
		return groups;
	}

	static String getValueText(Attribute attribute, AttributeStyle style) {
		if (attribute == null)
			return ""; //$NON-NLS-1$
		// The value is read through the feature named "value", so any attribute type that has one
		// is covered; a type without it gives empty text.
		EStructuralFeature valueFeature = attribute.eClass().getEStructuralFeature("value"); //$NON-NLS-1$
		Object value = valueFeature == null ? null : attribute.eGet(valueFeature);
		if (value == null)
			return ""; //$NON-NLS-1$
		// Dates are checked before enumerations and formatted as calendar dates.
		if (attribute instanceof DateAttribute)
			return AttributeUtil.getCalendarDateString(value);
		if (style instanceof EnumerationAttributeStyle) {
			for (EnumerationLiteralStyle literal : ((EnumerationAttributeStyle) style).getLiterals()) {
				// A value that matches no literal id falls through and is shown as it is.
				if (value.toString().equals(literal.getId()))
					return literal.getDisplayName();
			}
		}
		return value.toString();
	}
}

/*
 * Sorts search result entries by one custom attribute. compare reads each entry's raw attribute
 * value, then uses the cached attribute group style of that entry's project to turn enumeration
 * literal ids into display names or to flag integer and decimal attributes. The two values are
 * compared as numbers only when both styles flag the attribute as numeric, and as strings
 * otherwise. parseValue gives no value.
 */
package com.ibm.rdm.ui.search.utils;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.QueryNamespace;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.ui.search.figures.AttributeGroupsHelper;
import com.ibm.rdm.ui.search.figures.EntryFigure;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("restriction")
public class AttributeProperty extends QueryProperty {

	public AttributeProperty(String id, QueryNamespace namespace) {
		super(namespace, id);
	}
	
	@Override
	public int compare(Entry e1, Entry e2) {
		// The value is found in two steps: the attributes map is keyed by the namespace URL plus
		// "#", and the inner map by this property's id. A gap at either level leaves the value
		// null.
		String e1StubValue = null;	
		Map<String, Map<String, String>> attributesMap = e1.getProperty(ResourceProperties.newAttributesProperty());
		if(attributesMap != null) {
			Map<String, String> attributes = attributesMap.get(namespace.getNamespaceUrl() + "#");
			if(attributes != null) {
				String attribute = attributes.get(getId());
				if(attribute != null) {
					e1StubValue = attribute;
				}
			}	
		}
		
		String e2StubValue = null;
		attributesMap = e2.getProperty(ResourceProperties.newAttributesProperty());
		if(attributesMap != null) {
			Map<String, String> attributes = attributesMap.get(namespace.getNamespaceUrl() + "#");
			if(attributes != null) {
				String attribute = attributes.get(getId());
				if(attribute != null) {
					e2StubValue = attribute;
				}
			}	
		}
		
		// This is a reference check, so two nulls give 0, while equal strings held in different
		// objects fall through to the later comparison. A null sorts before any value, so null
		// against "High" gives -1.
		if(e1StubValue == e2StubValue) return 0;
		else if(e1StubValue == null) return -1;
		else if(e2StubValue == null) return 1;
		
		boolean compareNumbers1 = false;
		boolean compareNumbers2 = false;


		// If a style lookup throws IOException, it is logged and every conversion not yet done is
		// skipped. A failure on the first entry also skips the second, and both raw strings are
		// compared.
		try {
			Project e1Project = EntryFigure.getProject(e1);
			AttributeGroupStyle e1GroupStyle = AttributeGroupsHelper.DEFAULT.getCachedStyle(namespace.getNamespaceUrl(), e1Project);
			if(e1GroupStyle != null) {
				EnumerationLiteralStyle els;
			
				List<AttributeStyle> styles = e1GroupStyle.getAttributeStyles();
				if(styles != null) {
					// The labelled break ends the scan once a literal matches or a numeric type is
					// found. An enum style whose literals lack the value lets the scan go on to
					// the remaining styles.
					labelLoop1: for(AttributeStyle style : styles) {
						if(style.getId().equals(getId()) && style.getType() == AttributeType.ENUM) {
							for(Iterator iterator = ((EnumerationAttributeStyle)style).getLiterals().iterator(); iterator.hasNext(); ) {
								els = (EnumerationLiteralStyle) iterator.next();		
								if(els.getId().equals(e1StubValue)) {
									e1StubValue = els.getDisplayName();
									break labelLoop1;
								}
							}
						}
						else if(style.getId().equals(getId()) && (style.getType() == AttributeType.INTEGER || style.getType() == AttributeType.DECIMAL)) {
							compareNumbers1 = true;
							break labelLoop1;
						}
					}
				}
			
			}
			Project e2Project = EntryFigure.getProject(e2);
			AttributeGroupStyle e2GroupStyle = null;
			
			// Entries from the same project share the first style, which saves a second cache
			// lookup.
			if(e1Project.equals(e2Project)) {
				e2GroupStyle = e1GroupStyle;
			}
			else {
				e2GroupStyle = AttributeGroupsHelper.DEFAULT.getCachedStyle(namespace.getNamespaceUrl(), e2Project);
			}
			
			if(e2GroupStyle != null) {
				EnumerationLiteralStyle els;
				
				List<AttributeStyle> styles = e2GroupStyle.getAttributeStyles();
				if(styles != null) {
					labelLoop2: for(AttributeStyle style : styles) {
						if(style.getId().equals(getId()) && style.getType() == AttributeType.ENUM) {
							for(Iterator iterator = ((EnumerationAttributeStyle)style).getLiterals().iterator(); iterator.hasNext(); ) {
								els = (EnumerationLiteralStyle) iterator.next();		
								if(els.getId().equals(e2StubValue)) {
									e2StubValue = els.getDisplayName();
									break labelLoop2;
								}
							}
						}
						else if(style.getId().equals(getId()) && (style.getType() == AttributeType.INTEGER || style.getType() == AttributeType.DECIMAL)) {
							compareNumbers2 = true;
							break labelLoop2;
						}
					}
				}
			}
		}
		catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.ui.search", e);
		}
		
		// For example, "10" and "9" compare as 10.0 against 9.0 and give a positive result, while
		// string order would put "10" first.
		if(compareNumbers1 && compareNumbers2) {
			return (new Double(Double.parseDouble(e1StubValue))).compareTo(new Double(Double.parseDouble(e2StubValue)));
		}
	
		// This is case-sensitive String order over display names or raw values.
		return e1StubValue.compareTo(e2StubValue);
	}

	@Override
	public Object parseValue(Results results, String value) {
		return null;
	}
}

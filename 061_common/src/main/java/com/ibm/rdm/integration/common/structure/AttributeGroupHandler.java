package com.ibm.rdm.integration.common.structure;

import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.attribute.BooleanAttribute;
import com.ibm.rdm.attribute.DateAttribute;
import com.ibm.rdm.attribute.DecimalAttribute;
import com.ibm.rdm.attribute.EnumerationAttribute;
import com.ibm.rdm.attribute.IntegerAttribute;
import com.ibm.rdm.attribute.StringAttribute;
import com.ibm.rdm.attribute.URIAttribute;
import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.repository.client.Project;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.common.util.EList;

/**
 * Manages attribute values for requirements/collections/projects.
 *
 */
public class AttributeGroupHandler {
	
	/**
	 * Shared singleton. The style cache it holds is a plain HashMap with no synchronization.
	 */
	private static final AttributeGroupHandler INSTANCE = new AttributeGroupHandler();
	
	private AttributeGroupHandler() {}
	
	/**
	 * Gets the singleton instance of the attribute group handler
	 * @return the instance
	 */
	public static AttributeGroupHandler getInstance() {
		return INSTANCE;
	}
	
	/* Map of AttributeGroupStyles where key = namespace of style */
	private Map<String, AttributeGroupStyle> attributeGroupStyleMap = new HashMap<String, AttributeGroupStyle>();
	
	/**
	 * Builds and gets all the attribute values for the specified list of annotations.
	 * @param project the project
	 * @param attributeGroup the attribute group
	 * @param annotations the list of annotations
	 * @return array of attribute values
	 * @throws Exception if attribute values cannot be obtained
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public AttributeValue[] buildAttributeValues(Project project, AttributeGroup attributeGroup, EList<Annotation> annotations) throws Exception {
		Map<String, com.ibm.rdm.attribute.Attribute> attributeMap = getAttributeValues(annotations);
		ArrayList<AttributeValue> attributeValues = new ArrayList<AttributeValue>();
		AttributeGroupStyle attributeGroupStyle = getAttributeGroupStyle(attributeGroup.getKey(), project);
		for (Iterator j = attributeGroupStyle.getAttributeStyles().iterator(); j.hasNext();) {
			AttributeStyle attributeStyle = (AttributeStyle) j.next();
			String name = attributeStyle.getDisplayName();
			String value = ""; //$NON-NLS-1$
			
			if (attributeStyle instanceof EnumerationAttributeStyle) {
				EList<EnumerationLiteralStyle> literals = ((EnumerationAttributeStyle) attributeStyle).getLiterals();
				if (!attributeMap.isEmpty()){
					// Enumeration attributes are looked up by namespace plus "#" plus the style
					// id, while other attributes use the style's key. An enumeration with no
					// value, or with an unknown literal, adds no entry at all.
					String key = (attributeGroupStyle.getNamespace()+"#")+attributeStyle.getId(); //$NON-NLS-1$
					EnumerationAttribute currentEnumerationAttribute = (EnumerationAttribute)attributeMap.get(key);	
					if (currentEnumerationAttribute != null){
						String enumValueID = currentEnumerationAttribute.getValue();
						EnumerationLiteralStyle literalStyle = getEnumerationLiteralStyleByID(enumValueID,literals);
						if (literalStyle != null){
							value = literalStyle.getDisplayName();
							attributeValues.add(new AttributeValue( new Attribute(name ,Attribute.AttributeType.LIST) , value ));
						}
					}
				}
			} else {
				value = getCurrentAttributeValue(attributeMap, attributeStyle);
				
				Integer dataType = attributeStyle.getType().getValue();
				Attribute.AttributeType attrType = null;
				// The numeric type codes follow the attribute style type values: 1 string, 2 date,
				// 3 number and 5 decimal. Any other code, such as 4 (boolean) or 7 (URI), is read
				// but dropped because no AttributeType is set.
				switch (dataType) {
				case 1:	// String
					attrType = Attribute.AttributeType.STRING;
					break;
				case 2:	// Date
					attrType = Attribute.AttributeType.DATE;
					break;
				case 3:	// Number
					attrType = Attribute.AttributeType.NUMBER;
					break;
				case 5:	// Decimal
					attrType = Attribute.AttributeType.DECIMAL;
					break;
				}
				
				if (attrType != null) {
					attributeValues.add(new AttributeValue( new Attribute(name ,attrType) , value ));
				}
			}
		}
		
		return attributeValues.toArray(new AttributeValue[0]);
	}
	
	/**
	 * Sets the specified array of attribute values for the specified list of annotations
	 * using the specified attribute group.
	 * @param annotations the list of annotations
	 * @param project the project
	 * @param attributeGroup the attribute group
	 * @param attributeValues the array of attribute values
	 * @throws Exception if attribute values cannot be set
	 */
	@SuppressWarnings("unchecked")
	public void setAttributeValues(EList<Annotation> annotations, Project project, AttributeGroup attributeGroup, AttributeValue[] attributeValues) throws Exception {
		// TODO need to have project & style cached in a preference page for checking valid attributes
		AttributeGroupStyle attributeGroupStyle = getAttributeGroupStyle(attributeGroup.getKey(), project);
		
		//Check the attribute value is within the style. If not, ignore.
		for (AttributeValue attributeValue : attributeValues) {
			//TODO check type for attribute value is = style attribute value?
			boolean existsInGroup = false;
			// Values are matched to the style only by display name. Names not found in the group
			// are silently ignored.
			for (AttributeStyle attrStyle : attributeGroupStyle.getAttributeStyles()) {
				if (attributeValue.getAttribute().getName().equals(attrStyle.getDisplayName())) {
					existsInGroup = true;
					break;
				}
			}
			
			if (existsInGroup) {
				String name = attributeValue.getAttribute().getName();
				String value = attributeValue.getValue();
				Attribute.AttributeType type = attributeValue.getAttribute().getType();
				
				// skip attributes with no values for lists
				boolean skip = false;
				if (Attribute.AttributeType.LIST.equals(type)) {
					// An empty list value is skipped, so the existing enumeration value stays as
					// it is rather than being cleared.
					if (value.length() == 0) {
						skip = true;
					}
				}
				
				if (!skip) {
					// Set the attribute value
					try {
						// A failure on one attribute is logged and the rest are still set.
						AttributeUtil.getInstance().setAttributeValue(attributeGroupStyle.getId(), name, value, attributeGroupStyle, annotations);

					} catch (Exception e) {
						// Cannot set attribute, so ignore this attribute
						RDMPlatform.log("com.ibm.rdm.integration.common", e); //$NON-NLS-1$
					}
				}
			}
		}
		
	}
	
	/**
	 * Gets the attribute values from the attributes in the list of annotations.
	 * @param annotations the list of annotations
	 * @return map of attributes
	 * @throws Exception
	 */
	public Map<String, com.ibm.rdm.attribute.Attribute> getAttributeValues(EList<Annotation> annotations) throws Exception {
		Map<String, com.ibm.rdm.attribute.Attribute> attributeMap = new HashMap<String, com.ibm.rdm.attribute.Attribute>();
		for (Iterator<Annotation> i = annotations.iterator(); i.hasNext();) {
			Annotation annotation = i.next();
			
			// AttributeGroup annotations are excluded before the Attribute check. If several
			// attributes share a key, the last one in the list wins.
			if (!(annotation instanceof AttributeGroup)) {
				if (annotation instanceof com.ibm.rdm.attribute.Attribute) {
					com.ibm.rdm.attribute.Attribute attribute = (com.ibm.rdm.attribute.Attribute)annotation;
					attributeMap.put(attribute.getKey(), attribute );
				}
			}
		}
		
		return attributeMap;
	}
	
	/**
	 * Gets the attribute group style for the specified namespace for the specified project.
	 * This method uses a map cache and will query for the style if it is not found in the cache.
	 * @param namespace the namespace
	 * @param project the project
	 * @return the attribute group style
	 * @throws IOException
	 */
	public AttributeGroupStyle getAttributeGroupStyle(String namespace, Project project) throws IOException {
		AttributeGroupStyle attributeGroupStyle = attributeGroupStyleMap.get(namespace);
		if (attributeGroupStyle == null) {
			// FIXME Need to get other attribute group styles and store in map
			AttributeGroupStyleQueryManager queryManager = AttributeGroupStyleQueryManager.getInstance();
			attributeGroupStyle = queryManager.getStyle(namespace, project);
			attributeGroupStyleMap.put(namespace, attributeGroupStyle);
		}
		return attributeGroupStyle;		
	}
	
	/**
	 * Puts the attribute group style in the cache.
	 * @param attrGroupStyle the attribute group style
	 */
	public void setAttributeGroupStyle(AttributeGroupStyle attrGroupStyle) {
		attributeGroupStyleMap.put(attrGroupStyle.getNamespace(), attrGroupStyle);
	}
	
	private EnumerationLiteralStyle getEnumerationLiteralStyleByID(String enumValueID,
			EList<EnumerationLiteralStyle> literals) {
		for (Iterator<EnumerationLiteralStyle> it = literals.iterator(); it.hasNext();){
			EnumerationLiteralStyle enumerationLiteralStyle = it.next();
			// Compares with the literal's id on the left, so a null literal id throws while a null
			// enumValueID simply does not match.
			if (enumerationLiteralStyle.getId().equals(enumValueID)){
				return enumerationLiteralStyle;
			}
		}
		return null;
	}

	private String getCurrentAttributeValue(Map<String, com.ibm.rdm.attribute.Attribute> attributeMap, AttributeStyle attributeStyle) {
		String value = ""; //$NON-NLS-1$
		if (!attributeMap.isEmpty()){
			com.ibm.rdm.attribute.Attribute attribute = attributeMap.get(attributeStyle.getKey());
			if (attribute != null){
				try{
					// Type 0 and any unlisted code give an empty string.
					switch (attributeStyle.getType().getValue()) {
					case 0: value = ""; //$NON-NLS-1$
						break;
					// String types are stored as a Java String
					case 1: value = ((StringAttribute)attribute).getValue().toString();
						break;
					case 2: value = ((DateAttribute)attribute).getValue().toString();
						break;
					case 3: value = Integer.toString(((IntegerAttribute)attribute).getValue());
						break;
					case 4: value = Boolean.toString(((BooleanAttribute)attribute).isValue());
						break;
					case 5: value = ((DecimalAttribute)attribute).getValue().toString();
						break;
					// Uri types are stored as a Java URI
					case 7: value = ((URIAttribute)attribute).getValue().toString();
						break;
					}
				} catch (NullPointerException npe){
					//exception capture. Ignore and continue
				}
				
			}
		}
		
		return value;
	}
}

/*
 * Writes edited attribute values into the annotations of a rich text document. Contexts other than
 * DocumentRoot are ignored. For each attribute style in the map, the value is stored through
 * AttributeUtil on the annotation list of the root's text. Each value is keyed by the style's
 * group ID and display name.
 */
package com.ibm.rdm.ui.richtext.ex.attribute.edit;

import com.ibm.rdm.attribute.edit.IEditAttributeHandler;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.richtext.model.ex.DocumentRoot;

import java.util.Map;

import org.eclipse.emf.common.util.EList;

public class RichTextEditAttributeHandler implements IEditAttributeHandler {
	
	public void updateAttributeValues(Object context, Map<AttributeStyle, String> attributesValueMap) {
		EList<Annotation> annotations = null;
		
		if (context instanceof DocumentRoot) {
			DocumentRoot documentRoot = (DocumentRoot)context;
			annotations = documentRoot.getText().getAnnotations();
			
			for (AttributeStyle attributeStyle : attributesValueMap.keySet()) {
				AttributeUtil.getInstance().setAttributeValue(
						attributeStyle.getGroup().getId(), attributeStyle.getDisplayName(), attributesValueMap.get(attributeStyle), 
						attributeStyle.getGroup(), annotations);
			}
		}
	}
	

}

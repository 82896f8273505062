/*
 * Writes attribute updates into the annotations of an Element and ignores any other kind of model
 * object.
 */
package com.ibm.rdm.ui.explorer.attributes.edit;

import com.ibm.rdm.attribute.edit.IEditAttributeHandler;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.emf.document.AttributeUtil;

import java.util.Map;

import org.eclipse.emf.common.util.EList;

public class ElementEditAttributeHandler implements IEditAttributeHandler {

	public void updateAttributeValues(Object modelObject,
			Map<AttributeStyle, String> updates) {
		EList<Annotation> annotations = null;
		if (modelObject instanceof Element) {
			annotations = ((Element) modelObject).getAnnotations();
			// Each style's group id, display name and group, together with its new value, are
			// passed to AttributeUtil to set on the element's annotation list.
			for (AttributeStyle style : updates.keySet()) {
				AttributeUtil.getInstance().setAttributeValue(
						style.getGroup().getId(), style.getDisplayName(),
						updates.get(style), style.getGroup(), annotations);
			}
		}

	}

}

/*
 * Writes edited attribute values into the annotations of a collection, reached either through an
 * RDF document root or directly as an artifact collection; any other model object is ignored and
 * nothing is written.
 */
package com.ibm.rdm.collection.ui.attribute.edit;

import com.ibm.rdm.attribute.edit.IEditAttributeHandler;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.emf.document.AttributeUtil;

import java.util.Map;

import org.eclipse.emf.common.util.EList;

public class CollectionEditAttributeHandler implements IEditAttributeHandler {

	public void updateAttributeValues(Object modelObject,
			Map<AttributeStyle, String> updates) {
		EList<Annotation> annotations = null;
		if(modelObject instanceof DocumentRoot){
			DocumentRoot doc = (DocumentRoot) modelObject;
			annotations = doc.getRDF().getCollection().getAnnotations();
		} else if(modelObject instanceof ArtifactCollection){
			ArtifactCollection col = (ArtifactCollection) modelObject;
			annotations = col.getAnnotations();
		} else return;
		for(AttributeStyle style:updates.keySet()){
			// Each value is written under its style's group id and display name, with the group
			// passed along and one annotation list shared by all entries.
			AttributeUtil.getInstance().setAttributeValue(style.getGroup().getId(), style.getDisplayName(), updates.get(style), style.getGroup(), annotations);
		}
		
	}

}

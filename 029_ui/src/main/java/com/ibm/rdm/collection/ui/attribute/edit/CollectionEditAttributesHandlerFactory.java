/*
 * Supplies a new CollectionEditAttributeHandler for document roots and artifact collections, and
 * null for any other object.
 */
package com.ibm.rdm.collection.ui.attribute.edit;

import com.ibm.rdm.attribute.edit.IEditAttributeHandler;
import com.ibm.rdm.attribute.edit.IEditAttributeHandlerFactory;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.rdf.DocumentRoot;

public class CollectionEditAttributesHandlerFactory implements
		IEditAttributeHandlerFactory {

	public IEditAttributeHandler getHandler(Object modelObject) {
		if(modelObject instanceof DocumentRoot || modelObject instanceof ArtifactCollection)
			return new CollectionEditAttributeHandler();
		return null;
	}

	public int getPriority() {
		// Priority is fixed at zero for every object.
		return 0;
	}

}

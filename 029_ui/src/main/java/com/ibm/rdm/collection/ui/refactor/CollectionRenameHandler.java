/*
 * Renames a collection given either its document root, which is followed through its RDF element
 * to the collection, or the collection itself; any other model object is left unchanged.
 */
package com.ibm.rdm.collection.ui.refactor;

import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.template.refactor.IRenameHandler;

import org.eclipse.emf.ecore.EObject;

public class CollectionRenameHandler implements IRenameHandler {

	public void renameArtifact(EObject model, String newName) {
		if( model instanceof DocumentRoot ){
			DocumentRoot doc = (DocumentRoot)model;
			doc.getRDF().getCollection().setName(newName);
		}else if( model instanceof ArtifactCollection ){
			ArtifactCollection collection = (ArtifactCollection)model;
			collection.setName(newName);
		}
	}

}

/*
 * Supplies a new collection rename handler for document roots and artifact collections, the two
 * types that handler renames, and null for any other object, reporting a priority of zero.
 */
package com.ibm.rdm.collection.ui.refactor;

import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.template.refactor.IRenameHandler;
import com.ibm.rdm.template.refactor.IRenameHandlerFactory;

public class CollectionRenameHandlerFactory implements IRenameHandlerFactory {

	public IRenameHandler getHandler(Object modelObject) {
		if( modelObject instanceof DocumentRoot || modelObject instanceof ArtifactCollection){
			return new CollectionRenameHandler();
		}
		return null;
	}

	public int getPriority() {
		return 0;
	}

}

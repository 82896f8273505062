/*
 * Edit model for comparing collections. It loads, names itself and tests for revisions the same
 * way as the collection edit model. It has no read-only override, so read-only status comes from
 * the inherited EditModel behavior.
 */
package com.ibm.rdm.collection.ui.editmodel;

import com.ibm.rdm.base.util.SimpleLiteralUtil;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.util.CollectionResourceSetImpl;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.gef.editmodel.EditModel;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;

public class CompareEditModel extends EditModel {

	URLRedirector urlRedirector;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.ui.gef.editmodel.EditModel#getName()
	 */
	public String getName() {
		// Reads the title of the collection in the first root object, which must be a
		// DocumentRoot.
		DocumentRoot root = (DocumentRoot) getResource().getContents().get(0);
		return SimpleLiteralUtil.getStringFromLiteral(root.getRDF().getCollection().getTitle());
	}

	public CompareEditModel(URI uri) {
		super(uri);
	}

	protected ResourceSet createResourceSet() {
		// Only a redirector set before this runs is passed to the resource set.
		return new CollectionResourceSetImpl(urlRedirector);
	}

	protected boolean calculateIsRevision(URI uri) {
		// A null URI counts as not a revision.
		if (uri == null) {
			return false;
		}
		return ResourceUtil.isRevision(uri.toString());
	}

	public void setURLRedirector(URLRedirector r) {
		this.urlRedirector = r;
	}

}

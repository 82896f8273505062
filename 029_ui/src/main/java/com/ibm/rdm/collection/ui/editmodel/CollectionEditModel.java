/*
 * Edit model for a collection resource. It loads through a CollectionResourceSetImpl that carries
 * the current URL redirector and takes its name from the collection's title. Whether a URI counts
 * as a revision or as read-only is delegated to shared utilities.
 */
package com.ibm.rdm.collection.ui.editmodel;

import com.ibm.rdm.base.util.SimpleLiteralUtil;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.util.CollectionResourceSetImpl;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Edit model of a collection
 */
public class CollectionEditModel extends EditModel {

	URLRedirector urlRedirector;
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.gef.editmodel.EditModel#getName()
	 */
	public String getName() {
		// The title is taken from the first root object, which must be a DocumentRoot.
		DocumentRoot root= (DocumentRoot) getResource().getContents().get(0);
		return SimpleLiteralUtil.getStringFromLiteral(root.getRDF().getCollection().getTitle());
	}

	public CollectionEditModel(URI uri) {
		super(uri);
	}

	@Override
	protected ResourceSet createResourceSet() {
		// Passes whatever redirector is set at this moment; one set later does not reach this
		// resource set.
		return new CollectionResourceSetImpl(urlRedirector);
	}

	@Override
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

	@Override
	protected boolean calculateIsReadOnly(URI uri) {
		return EditorUtil.calculateIsReadOnly(uri);
	}
	
}

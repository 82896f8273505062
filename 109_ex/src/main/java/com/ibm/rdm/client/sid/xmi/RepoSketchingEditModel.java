package com.ibm.rdm.client.sid.xmi;

import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.sid.model.xmi.SharedResource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * The edit model of a sketching document held in the repository: it loads the document as a
 * {@link SharedResource} through a resource set that resolves URLs with the given redirector
 * (for reviews and baselines), so set the redirector before the resource is first asked for.
 */
public class RepoSketchingEditModel extends EditModel {

	private URLRedirector urlRedirector;

	public RepoSketchingEditModel(URI uri) {
		super(uri);
		// Runs on every construction, before any resource is loaded.
		SharedResource.Factory.register();
	}

	protected boolean calculateIsReadOnly(URI uri) {
		return EditorUtil.calculateIsReadOnly(uri);
	}

	protected boolean calculateIsRevision(URI uri) {
		// Without a URI there is no revision.
		if (uri == null)
			return false;
		return ResourceUtil.isRevision(uri.toString());
	}

	protected ResourceSet createResourceSet() {
		// Uses the redirector current at this moment, which is null if none has been set.
		return new CommonResourceSetImpl(urlRedirector);
	}

	@Override
	public SharedResource getResource() {
		// Throws ClassCastException if the loaded resource is not a SharedResource.
		return (SharedResource) super.getResource();
	}

	/**
	 * Read only when the resource set is created. A later change leaves an existing set as it is.
	 */
	public void setURLRedirector(URLRedirector redirector) {
		urlRedirector = redirector;
	}

	public URLRedirector getURLRedirector() {
		return urlRedirector;
	}
}

/*
 * Feeds requirement content to the rich-text image viewer handle. Resources are resolved through
 * the shared requirement resource set, loading them on demand, and the body shown is the root
 * requirement's rich-text body.
 */
package com.ibm.rdm.requirement.ui.image;

import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.ui.util.RequirementUtil;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.richtext.ex.image.RichTextGraphicalViewerHandle;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public class RequirementGraphicalViewerHandle extends RichTextGraphicalViewerHandle {
	
	@Override
	protected Resource getResource(URI uri, URLRedirector urlRedirector){
		return RequirementUtil.getInstance().getResourceSet().getResource(uri, true);
	}
	
	@Override
	protected Body getBody(Resource resource){
		// Assumes a BaseResource whose root element is a Requirement; any other resource type
		// throws a ClassCastException.
		Requirement req = (Requirement)((BaseResource)resource).getRootElement();
		return req.getRichTextBody();
	}

}

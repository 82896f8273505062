package com.ibm.rdm.ui.richtext.ex.image;

import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.ex.Text;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.richtext.ex.editparts.RPCRichTextEditPartFactory;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;

public class RichTextGraphicalViewerHandle extends GraphicalViewerHandle {

	/**
	 * Configures the graphical viewer so that the contents of the specified
	 * resource can be rendered. This implementation applies the following steps
	 * to configure the graphical viewer:
	 * <ol>
	 * <li>set and configure 'global' viewer helpers like a command stack,
	 * partfactory,...</li>
	 * <li>set the content object of the viewer</li>
	 * </ol>
	 * 
	 */
	protected void configureViewer(GraphicalViewer viewer, Resource resource,
			URLRedirector urlRedirector) {
		// getBody casts to BaseResource, so a different resource type fails there even with
		// assertions off.
		assert (resource instanceof BaseResource);
		
		Body root = getBody(resource);

		// set the editpart factory
		viewer.setEditPartFactory(new RPCRichTextEditPartFactory());

		// set the background color
		viewer.getControl().setBackground(ColorConstants.listBackground);
		// Each configured viewer gets its own edit domain and command stack, so commands run in it
		// are never shared with an editor.
		EditDomain domain = new EditDomain();
		final CommandStack commandStack = new CommandStack();
		domain.setCommandStack(commandStack);
		viewer.setEditDomain(domain);
		// Contents must be set last, after the factory and domain exist, because setting contents
		// creates the edit parts.
		viewer.setContents(root);
	}


	/**
	 * Loads the resource with the given resourceURI, using a
	 * {@link CommonResourceSetImpl}.
	 * 
	 * @param resourceURI the URI of the resource to load
	 * @return the loaded resource
	 */
	protected Resource getResource(URI resourceURI, URLRedirector redirector) {

		// A new resource set per call means every image render reloads the resource; the
		// redirector argument is not used here.
		CommonResourceSetImpl resourceSet = new CommonResourceSetImpl();
		return resourceSet.getResource(resourceURI, true);
	}

	protected GraphicalViewer createGraphicalViewer() {
		return new GraphicalTextViewer();
	}
	
	protected Body getBody(Resource resource) {
		// The root element must be a Text, or this cast throws.
		Text text = (Text) ((BaseResource) resource).getRootElement();
		return text.getBody();
	}
}

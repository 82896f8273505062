/*
 * Loads a sketching document from the revision-qualified resource URL through a
 * RepoSketchingEditModel, with links resolved by the URL redirector. It passes the model's shared
 * resource to the subclass's viewer handle, then renders the diagram with the subclass's image
 * provider.
 */
package com.ibm.rdm.web.htmlgen.convert;

import com.ibm.rdm.client.sid.xmi.RepoSketchingEditModel;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;
import com.ibm.sid.model.xmi.SharedResource;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.graphics.ImageData;

public abstract class ConvertedSketchingResource extends ConvertedResource
{

	public ConvertedSketchingResource(LogicalResource resource)
	{
		super(resource);
	}

	void initGraphicalViewerHandle(GraphicalViewerHandle viewerHandle, String resourceURL,
			URLRedirector urlRedirector)
	{
		RepoSketchingEditModel model = new RepoSketchingEditModel(URI.createURI(resourceURL));
		model.setURLRedirector(urlRedirector);
		SharedResource resource = model.getResource();
		model.dispose();
		viewerHandle.init(resource);
	}

	ImageData generateImage(ImageProvider provider, GraphicalViewerHandle viewerHandle, Dimension size)
	{
		// Size is null when the request gave no width, so the provider falls back to its default
		// size.
		return provider.generateDiagramImageFor(viewerHandle, size);
	}

}

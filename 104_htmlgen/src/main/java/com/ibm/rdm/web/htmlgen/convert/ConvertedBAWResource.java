/*
 * Base for converted resources whose images are always rendered at full size, ignoring the
 * requested dimension. Their viewer handles are initialised from the resource URL, parsed as an
 * EMF URI, together with the given redirector.
 */
package com.ibm.rdm.web.htmlgen.convert;

import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.graphics.ImageData;

/**
 * BAW-specific extension to ConvertedResource.
 */
public abstract class ConvertedBAWResource extends ConvertedResource {

    ConvertedBAWResource(LogicalResource resource) {
        super(resource);
    }

    @Override
    ImageData generateImage(ImageProvider provider, GraphicalViewerHandle viewerHandle, Dimension dimension) {
    	return provider.generateFullsizeImageFor(viewerHandle);
    }

    @Override
    void initGraphicalViewerHandle(GraphicalViewerHandle viewerHandle,
            String url, URLRedirector urlRedirector) {
        viewerHandle.init(URI.createURI(url), urlRedirector);
    }

}

/*
 * Renders use-case and process diagrams for the HTML and image generation that generateFiles,
 * inherited from ResourceHtmlGenerator, performs. The content type picks a matching viewer handle
 * and image provider, and the image is always produced at full size whatever dimension is
 * requested.
 */
package com.ibm.rdm.web.htmlgen;

import com.ibm.rdm.ba.process.ui.image.ProcessDiagramImageProvider;
import com.ibm.rdm.ba.process.ui.image.ProcessDiagramViewerHandle;
import com.ibm.rdm.ba.usecase.ui.image.UseCaseDiagramGraphicalViewerHandle;
import com.ibm.rdm.ba.usecase.ui.image.UseCaseDiagramImageProvider;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.graphics.ImageData;

public class BAWDomainHtmlGenerator extends ResourceHtmlGenerator {
	
    /**
     * Passes every argument to the superclass unchanged; the manager supplies the revision as the
     * etag.
     */
    public BAWDomainHtmlGenerator(URI uri, String etag, String contentType, String reviewId, String reviewRevision, String projectURL,
			String baselineId) {
    	super(uri, etag, contentType, reviewId, reviewRevision, projectURL, baselineId);
	}

    @Override
    public GraphicalViewerHandle createGraphicalViewerHandle() {
		Object o = null;
		if (contentType.equals(MimeTypeRegistry.USECASE_DIAGRAM.getMimeType())) {
			o = new UseCaseDiagramGraphicalViewerHandle();
		} else if (contentType.equals(MimeTypeRegistry.PROCESS.getMimeType())) {
			o = new ProcessDiagramViewerHandle();
		}
        return (GraphicalViewerHandle) o;
	}
    
    @Override
    public void initGraphicalViewerHandle(GraphicalViewerHandle graphicalViewerHandle) {
        // Binds the handle to this generator's resource URI and URL redirector, both inherited
        // fields.
        graphicalViewerHandle.init(uri, urlRedirector);
    }
    
    @Override
	protected ImageProvider createImageProvider() {
		Object o = null;
		if (contentType.equals(MimeTypeRegistry.USECASE_DIAGRAM.getMimeType())) {
			o = new UseCaseDiagramImageProvider();
		} else if (contentType.equals(MimeTypeRegistry.PROCESS.getMimeType())) {
			o = new ProcessDiagramImageProvider();
		}
        return (ImageProvider) o;
	}
    
    @Override
    protected ImageData generateImageData(ImageProvider imageProvider, GraphicalViewerHandle handle, Dimension size) {
    	// discard size - use non scaling version
        return imageProvider.generateFullsizeImageFor(handle);
    }

}

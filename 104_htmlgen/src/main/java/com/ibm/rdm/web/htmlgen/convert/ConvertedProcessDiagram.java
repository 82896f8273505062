/*
 * Converts process diagrams along the BAW path, so their images come out full size. It pairs a
 * ProcessDiagramViewerHandle with a ProcessDiagramImageProvider.
 */
package com.ibm.rdm.web.htmlgen.convert;

import com.ibm.rdm.ba.process.ui.image.ProcessDiagramImageProvider;
import com.ibm.rdm.ba.process.ui.image.ProcessDiagramViewerHandle;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;

public class ConvertedProcessDiagram extends ConvertedBAWResource {

    /**
     * The constructor is package-private, so only code in this package can create instances.
     */
    ConvertedProcessDiagram(LogicalResource resource) {
        super(resource);
    }

    @Override
    GraphicalViewerHandle createGraphicalViewerHandle() {
        return new ProcessDiagramViewerHandle();
    }
    
    @Override
    ImageProvider createImageProvider() {
        return new ProcessDiagramImageProvider();
    }

}

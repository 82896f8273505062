/*
 * Converts part resources along the sketching path. It supplies a ComponentViewerHandle as the
 * viewer and a PartImageProvider to draw the image.
 */
package com.ibm.rdm.web.htmlgen.convert;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;
import com.ibm.sid.ui.sketch.ComponentViewerHandle;
import com.ibm.sid.ui.sketch.PartImageProvider;

public class ConvertedPart extends ConvertedSketchingResource {

    public ConvertedPart(LogicalResource resource) {
        super(resource);
    }

    @Override
    GraphicalViewerHandle createGraphicalViewerHandle() {
        return new ComponentViewerHandle();
    }
    
    @Override
    ImageProvider createImageProvider() {
        return new PartImageProvider();
    }

}

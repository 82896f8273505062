/*
 * Chosen by ConvertedResource.create for MimeTypeRegistry.SKETCH, it supplies a sketch viewer
 * handle and image provider; model loading and image generation are inherited from
 * ConvertedSketchingResource.
 */
package com.ibm.rdm.web.htmlgen.convert;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;
import com.ibm.sid.ui.sketch.SketchImageProvider;
import com.ibm.sid.ui.sketch.SketchViewerHandle;

public class ConvertedSketch extends ConvertedSketchingResource
{
	ConvertedSketch(LogicalResource resource)
	{
		super(resource);
	}

	GraphicalViewerHandle createGraphicalViewerHandle()
	{
		return new SketchViewerHandle();
	}

	ImageProvider createImageProvider()
	{
		return new SketchImageProvider();
	}
}

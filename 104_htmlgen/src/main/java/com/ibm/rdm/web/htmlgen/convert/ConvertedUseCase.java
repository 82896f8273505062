/*
 * Chosen by ConvertedResource.create for MimeTypeRegistry.USECASE_DIAGRAM, it supplies a use-case
 * diagram viewer handle and image provider, while the remaining conversion steps are inherited
 * from ConvertedBAWResource.
 */
package com.ibm.rdm.web.htmlgen.convert;

import com.ibm.rdm.ba.usecase.ui.image.UseCaseDiagramGraphicalViewerHandle;
import com.ibm.rdm.ba.usecase.ui.image.UseCaseDiagramImageProvider;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;

public class ConvertedUseCase extends ConvertedBAWResource
{
	ConvertedUseCase(LogicalResource resource)
	{
		super(resource);
	}

	GraphicalViewerHandle createGraphicalViewerHandle()
	{
		return new UseCaseDiagramGraphicalViewerHandle();
	}

	ImageProvider createImageProvider()
	{
		return new UseCaseDiagramImageProvider();		
	}
}

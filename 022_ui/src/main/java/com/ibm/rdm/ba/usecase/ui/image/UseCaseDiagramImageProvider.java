package com.ibm.rdm.ba.usecase.ui.image;

import com.ibm.rdm.ba.ui.image.HiMetricImageProvider;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;

/**
 * The diagram image provider implementation for Use Case Diagram
 */
public class UseCaseDiagramImageProvider extends HiMetricImageProvider{

    /**
     * Create a simple instance
     */
    public UseCaseDiagramImageProvider() {
    }

	/**
	 * Each call creates a new handle, so no viewer state is shared between images.
	 */
	public GraphicalViewerHandle createViewerHandle() {
		return new UseCaseDiagramGraphicalViewerHandle();
	}

}

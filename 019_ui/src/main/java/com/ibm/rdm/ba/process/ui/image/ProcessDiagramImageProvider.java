/*
 * Supplies the HiMetric image pipeline with a process-diagram viewer handle, so diagram images are
 * rendered through the setup in ProcessDiagramViewerHandle.
 */
package com.ibm.rdm.ba.process.ui.image;

import com.ibm.rdm.ba.ui.image.HiMetricImageProvider;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;

public class ProcessDiagramImageProvider extends HiMetricImageProvider{

	@Override
	public GraphicalViewerHandle createViewerHandle() {
		return new ProcessDiagramViewerHandle();
	}

}

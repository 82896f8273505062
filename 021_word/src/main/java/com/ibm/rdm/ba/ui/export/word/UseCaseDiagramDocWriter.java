/*
 * Exports a use case diagram as an image drawn by a use case diagram image provider.
 */
package com.ibm.rdm.ba.ui.export.word;

import com.ibm.rdm.ba.usecase.ui.image.UseCaseDiagramImageProvider;
import com.ibm.rdm.ui.export.word.provider.ImageExportProvider;
import com.ibm.rdm.ui.image.ImageProvider;

public class UseCaseDiagramDocWriter extends ImageExportProvider {
	
	protected ImageProvider getImageProvider() {
		return new UseCaseDiagramImageProvider();
	}

}

package com.ibm.rdm.ui.export.word.provider;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.export.word.model.Image;
import com.ibm.rdm.ui.export.word.model.Paragraph;
import com.ibm.rdm.ui.export.word.model.WordDocument;
import com.ibm.rdm.ui.image.ImageProvider;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.ImageData;

/**
 * A ImageExportProvider provides a writeResourceContents method that retrieves the generated image and writes it in the 
 * word document.
 * The method getImageProvider() needs to be overridden to return an ImageProvider that is specific to the resources being 
 * exported.
 *
 */
public abstract class ImageExportProvider extends WordExportProvider {

	/**
	 * Kept so that subclass image providers can report progress during generation.
	 */
	protected IProgressMonitor monitor;

	@Override
	public void writeResourceContents(Entry entry, WordDocument document, IProgressMonitor monitor) {
		this.monitor = monitor;
		ImageProvider imageProvider = getImageProvider();
		// Scaling is turned off so the image is embedded at full size rather than as a scaled
		// preview.
		imageProvider.setScale(false);
		// The image is generated from the entry's resource URI, not from a loaded element. The
		// whole image becomes one paragraph named after the entry's short name.
		ImageData data = imageProvider.generateFullsizeImageFor(this.getURI(entry));
		Paragraph paragraph = new Paragraph(document);
		Image image = new Image(document, entry.getShortName(), data);
		paragraph.add(image);
		document.add(paragraph);
	}

	/**
	 * Subclasses override this to return an image provider of the correct type
	 * 
	 * @return ImageProvider to get image data
	 */
	protected abstract ImageProvider getImageProvider();
}

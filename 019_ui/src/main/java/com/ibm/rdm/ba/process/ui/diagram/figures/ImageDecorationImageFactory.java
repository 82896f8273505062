/*
 * Hands out bundled images through one static LocalResourceManager layered on JFace's shared
 * resources, so every caller shares the same allocation for a path.
 */
package com.ibm.rdm.ba.process.ui.diagram.figures;

import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.graphics.Image;

public class ImageDecorationImageFactory {

	private static LocalResourceManager imagesManager = new LocalResourceManager(JFaceResources.getResources());
	
	/**
	 * Returns the bundled image for the given path.
	 * @param imagePath
	 * @return Image
	 */
	public static Image createImage(String imagePath) {
		Object img = imagesManager.get(ProcessUIPlugin
			.findImageDescriptor(imagePath));
		// A null lookup means nothing is held yet, so create allocates the image; a result that is
		// not an Image yields null.
		if (img == null) {
			img = imagesManager.create(ProcessUIPlugin
				.findImageDescriptor(imagePath));
		}
		if (img instanceof Image) {
			return (Image) img;
		}
		return null;
	}

}

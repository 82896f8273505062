/*
 * Stands in for org.eclipse.emf.edit.ui.provider.ExtendedImageRegistry (EMF edit UI bundle, not served on Maven
 * Central): the shared registry that turns image objects (image descriptors, images, URLs) into SWT images, creating
 * each image once and keeping it for later calls.
 */
package org.eclipse.emf.edit.ui.provider;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class ExtendedImageRegistry {

	public static final ExtendedImageRegistry INSTANCE = new ExtendedImageRegistry();

	private final Map<Object, Image> table = new HashMap<Object, Image>();

	public static ExtendedImageRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * The image for an Image (itself), an ImageDescriptor or a URL; null for null or any other object.
	 */
	public Image getImage(Object object) {
		if (object instanceof Image) {
			return (Image) object;
		}
		synchronized (table) {
			Image image = table.get(object);
			if (image == null || image.isDisposed()) {
				ImageDescriptor descriptor = null;
				if (object instanceof ImageDescriptor) {
					descriptor = (ImageDescriptor) object;
				} else if (object instanceof URL) {
					descriptor = ImageDescriptor.createFromURL((URL) object);
				}
				// A ComposedImage gives null in this stub, unlike EMF, which draws one image from
				// its parts.
				if (descriptor == null) {
					return null;
				}
				image = descriptor.createImage();
				table.put(object, image);
			}
			return image;
		}
	}
}

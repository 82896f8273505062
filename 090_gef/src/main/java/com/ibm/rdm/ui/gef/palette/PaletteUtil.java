/*
 * Looks up a palette icon inside a plug-in bundle by trying the extensions gif, png and ico in
 * that order and returning the first one found.
 */
package com.ibm.rdm.ui.gef.palette;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;

public class PaletteUtil {
	protected static final String FILE_TYPES[] = { "gif", "png", "ico" };
	
	public static ImageDescriptor loadImage(Plugin plugin, String path, String name) {
		return loadImage(plugin.getBundle(), path, name);
	}
	public static ImageDescriptor loadImage(Bundle bundle, String path, String name) {
		for (int i = 0; i < FILE_TYPES.length; i++) {
			// Path and name are joined with no separator, so path must end with its own; for path
			// "icons/" and name "box" the first try is "icons/box.gif".
			URL resource = FileLocator.find(
					bundle,
					new Path(path + name + '.' + FILE_TYPES[i]),
					null);
			if (resource != null) {
				return ImageDescriptor.createFromURL(resource);
			}
		}
		// When no extension matches, the missing-image descriptor is returned rather than null.
		return ImageDescriptor.getMissingImageDescriptor();
	}
}

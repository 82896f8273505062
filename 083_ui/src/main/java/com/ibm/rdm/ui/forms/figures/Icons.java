/*
 * Image descriptors for the font style buttons and the properties header tile, loaded from image
 * files placed beside this interface's class.
 */
package com.ibm.rdm.ui.forms.figures;

import org.eclipse.jface.resource.ImageDescriptor;

public interface Icons
{
	ImageDescriptor 
		FONT_BOLD = ImageDescriptor.createFromFile(Icons.class, "bold.gif"),
		FONT_ITALIC = ImageDescriptor.createFromFile(Icons.class, "italic.gif"),
		FONT_UNDERLINE = ImageDescriptor.createFromFile(Icons.class, "underline.gif"),
		PROPERTIES_HEADER = ImageDescriptor.createFromFile(Icons.class, "property-header-tile.gif");
}

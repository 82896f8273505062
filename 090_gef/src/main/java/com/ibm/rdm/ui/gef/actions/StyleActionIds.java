/*
 * Constants shared by the style actions. The string ids are the keys for registering and looking
 * up actions. The image descriptors are toolbar icons loaded from this plugin's icon folders when
 * the interface is first initialized. Interface fields are implicitly public static final, so the
 * repeated modifiers add nothing.
 */
package com.ibm.rdm.ui.gef.actions;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public interface StyleActionIds {
	
	/**
	 * StyleActionFactory uses these ids both in ACTION_IDs and as registry keys.
	 */
	public static final String STYLE_BACKGROUND = "ibm.rdm.style.background";

	public static final String STYLE_LINE_COLOR = "ibm.rdm.style.lineColor";

	public static final String STYLE_BOLD = "ibm.rdm.style.bold";

	public static final String STYLE_FONT_BRUSH = "ibm.rdm.style.fontBrush";

	public static final String STYLE_FONT_NAME = "ibm.rdm.style.fontName";

	public static final String STYLE_FONT_SIZE = "ibm.rdm.style.fontSize";

	public static final String STYLE_ITALIC = "ibm.rdm.style.italic";

	public static final String STYLE_UNDERLINE = "ibm.rdm.style.underline";

	//icons
	public static final ImageDescriptor ICON_FONT_BRUSH =
		AbstractUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.gef", "icons/etool16/font_color.png"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final ImageDescriptor ICON_LINE_COLOR =
		AbstractUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.gef", "icons/etool16/line_color.gif"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The disabled variant comes from the dtool16 folder, while every other icon here comes from
	 * etool16.
	 */
	public static final ImageDescriptor ICON_LINE_COLOR_DISABLED =
		AbstractUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.gef", "icons/dtool16/line_color.gif"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final ImageDescriptor ICON_BACKGROUND =
		AbstractUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.gef", "icons/etool16/bucket.gif"); //$NON-NLS-1$ //$NON-NLS-2$
}

/*
 * Collects shared image descriptors for toolbar buttons, navigation arrows, resize handles and
 * overlays as interface constants, which are implicitly static and final and are resolved once
 * when the interface is first used. Some load files from the com.ibm.rdm.ui.gef plugin, with
 * enabled tool images under etool16, disabled ones under dtool16 and overlays under ovr16. Others
 * reuse the matching BaseIcons constant, so both names yield the same descriptor.
 */
package com.ibm.rdm.ui.gef.icons;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Accessor for commonly-used icons.
 * 
 */
@SuppressWarnings( { "nls", "deprecation" })
public interface Icons {

	// imageDescriptorFromPlugin returns null when the plugin or file cannot be found, so users of
	// these constants can receive a null descriptor.
	public ImageDescriptor CLOSE = AbstractUIPlugin.imageDescriptorFromPlugin(
			"com.ibm.rdm.ui.gef",
			"icons/etool16/close-tab.png"); //$NON-NLS-1$ //$NON-NLS-2$

	public ImageDescriptor CLOSE_HOVER = AbstractUIPlugin
			.imageDescriptorFromPlugin(
					"com.ibm.rdm.ui.gef",
					"icons/etool16/close-tab-hov.png"); //$NON-NLS-1$ //$NON-NLS-2$

	public ImageDescriptor HIGHLIGHT = AbstractUIPlugin
			.imageDescriptorFromPlugin("com.ibm.rdm.ui.gef",
					"icons/etool16/highlight.gif");

	public ImageDescriptor INFO = AbstractUIPlugin.imageDescriptorFromPlugin(
			"com.ibm.rdm.ui.gef", "icons/etool16/info.gif");

	public ImageDescriptor UP = AbstractUIPlugin.imageDescriptorFromPlugin(
			"com.ibm.rdm.ui.gef", "icons/etool16/up.gif");

	public ImageDescriptor DOWN = AbstractUIPlugin.imageDescriptorFromPlugin(
			"com.ibm.rdm.ui.gef", "icons/etool16/down.gif");

	public ImageDescriptor PREVIOUS = BaseIcons.PREVIOUS;

	// Disabled variants differ from the enabled ones only in folder: for example, NEXT and
	// NEXT_DISABLED both name next.gif, under etool16 and dtool16.
	public ImageDescriptor PREVIOUS_DISABLED = AbstractUIPlugin
			.imageDescriptorFromPlugin("com.ibm.rdm.ui.gef",
					"icons/dtool16/previous.gif");

	public ImageDescriptor NEXT = AbstractUIPlugin.imageDescriptorFromPlugin(
			"com.ibm.rdm.ui.gef", "icons/etool16/next.gif");

	public ImageDescriptor NEXT_DISABLED = AbstractUIPlugin
			.imageDescriptorFromPlugin("com.ibm.rdm.ui.gef",
					"icons/dtool16/next.gif");

	// All nine handle constants, the eight compass points plus the centre, come from BaseIcons.
	public ImageDescriptor HANDLE_NW = BaseIcons.HANDLE_NW;

	public ImageDescriptor HANDLE_N = BaseIcons.HANDLE_N;

	public ImageDescriptor HANDLE_NE = BaseIcons.HANDLE_NE;

	public ImageDescriptor HANDLE_E = BaseIcons.HANDLE_E;

	public ImageDescriptor HANDLE_SE = BaseIcons.HANDLE_SE;

	public ImageDescriptor HANDLE_S = BaseIcons.HANDLE_S;

	public ImageDescriptor HANDLE_SW = BaseIcons.HANDLE_SW;

	public ImageDescriptor HANDLE_W = BaseIcons.HANDLE_W;

	public ImageDescriptor HANDLE_C = BaseIcons.HANDLE_C;

	public ImageDescriptor REVISION_OVERLAY = AbstractUIPlugin
			.imageDescriptorFromPlugin("com.ibm.rdm.ui.gef",
					"icons/ovr16/revision_ovr.gif");

	public ImageDescriptor READ_ONLY_OVERLAY = AbstractUIPlugin
			.imageDescriptorFromPlugin("com.ibm.rdm.ui.gef",
					"icons/ovr16/read-only-ovr.gif");

	public ImageDescriptor PROPERTIES = BaseIcons.PROPERTIES;

	public ImageDescriptor PROPERTIES_DISABLED = BaseIcons.PROPERTIES_DISABLED;
}

package com.ibm.rdm.ba.ui.diagram.decoration;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * constants for icons used in the decorators
 */
public interface Icons {
	/** icon shown on linking/decoration entry point */
	public ImageDescriptor EDIT_ANNOTATION = ImageDescriptor.createFromFile(Icons.class,
	"/icons/annotation/add_description.gif"); //$NON-NLS-1$
	/** core tab verb icon */
	public ImageDescriptor CORE = ImageDescriptor.createFromFile(Icons.class,
	"properties-core.gif"); //$NON-NLS-1$
	/** trigger tab verb icon */
	public ImageDescriptor TRIGGER = ImageDescriptor.createFromFile(Icons.class,
	"properties-trigger.gif"); //$NON-NLS-1$
	/** sequence type tab verb icon */
	public ImageDescriptor SEQUENCE = ImageDescriptor.createFromFile(Icons.class,
	"properties-sequencetype.gif"); //$NON-NLS-1$
	/** appearance tab verb icon */
	public ImageDescriptor APPEARANCE = ImageDescriptor.createFromFile(Icons.class,
	"properties-appearance.gif"); //$NON-NLS-1$
	/** location tab verb icon (annotations and tags sections) */
	public ImageDescriptor LOCATION = ImageDescriptor.createFromFile(Icons.class,
	"properties-location.gif"); //$NON-NLS-1$
	/** button/verb add */
	public ImageDescriptor ADD = ImageDescriptor.createFromFile(Icons.class,
	"add.gif"); //$NON-NLS-1$
	/** button/verb remove */
	public ImageDescriptor REMOVE = ImageDescriptor.createFromFile(Icons.class,
	"remove.gif"); //$NON-NLS-1$
	/** button/verb expand */
	public ImageDescriptor EXPAND = ImageDescriptor.createFromFile(Icons.class,
	"expand.gif"); //$NON-NLS-1$
	/** button/verb collapse */
	public ImageDescriptor COLLAPSE = ImageDescriptor.createFromFile(Icons.class,
	"collapse.gif"); //$NON-NLS-1$
}

package com.ibm.rdm.ba.infra.ui.util;

/**
 * The types of the views every diagram may hold, whatever its semantic model.
 */
public final class ViewType {

	/**
	 * Not instantiable. BaseEditPartFactory matches these values to pick edit parts, so a changed
	 * value stops matching views that hold the old one.
	 */
	private ViewType() {
	}

	/** A note. */
	public static final String NOTE = "Note"; //$NON-NLS-1$

	/** A text shape. */
	public static final String TEXT = "Text"; //$NON-NLS-1$

	/** The connection from a note (or text) to another view. */
	public static final String NOTEATTACHMENT = "NoteAttachment"; //$NON-NLS-1$

	/** The description compartment of a note or text. */
	public static final String DESCRIPTION = "Description"; //$NON-NLS-1$

	/** No type. */
	public static final String UNDEFINED = ""; //$NON-NLS-1$
}

/*
 * Provides the one shared transfer type for copying or dragging rich-text objects. It registers a
 * fixed type name with SWT when the instance is created, and it reports that name and the id SWT
 * assigned to it.
 */
package com.ibm.rdm.ui.richtext;

import org.eclipse.gef.dnd.SimpleObjectTransfer;
import org.eclipse.swt.dnd.Transfer;

public class RichTextTransfer extends SimpleObjectTransfer {

	private static final RichTextTransfer INSTANCE = new RichTextTransfer();

	private final String typeName = "com.ibm.rdm.richtext.transfer";//$NON-NLS-1$

	private final int typeId = Transfer.registerType(typeName);

	private RichTextTransfer() {
		super();
	}

	protected int[] getTypeIds() {
		return new int[] { typeId };
	}

	protected String[] getTypeNames() {
		return new String[] { typeName };
	}

	public static RichTextTransfer getInstance() {
		return INSTANCE;
	}
}

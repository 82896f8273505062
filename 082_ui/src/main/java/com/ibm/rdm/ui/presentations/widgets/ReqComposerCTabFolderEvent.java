package com.ibm.rdm.ui.presentations.widgets;

import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Widget;

/**
 * Sent to ReqComposerCTabFolderListener and ReqComposerCTabFolder2Listener when a tab item is
 * closed, or the folder is minimized, maximized, restored or asked for its list of items. A
 * listener sets doit to false to veto the operation.
 */
public class ReqComposerCTabFolderEvent extends TypedEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * The tab item the operation is about.
	 */
	public Widget item;

	/**
	 * Whether the operation goes ahead; true unless a listener vetoes it.
	 */
	public boolean doit;

	/**
	 * Where the list of items would be shown (showList only).
	 */
	public int x;
	public int y;
	public int width;
	public int height;

	public ReqComposerCTabFolderEvent(Widget widget) {
		super(widget);
		// An event that no listener touches lets the operation go ahead.
		this.doit = true;
	}

	@Override
	public String toString() {
		String string = super.toString();
		// The superclass text ends with "}". That brace is cut off so the extra fields land inside
		// the braces and the text closes again.
		return string.substring(0, string.length() - 1) + " item=" + item + " doit=" + doit + " x=" + x + " y=" + y //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ " width=" + width + " height=" + height + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}

/*
 * Editor part whose dirty state can be set from outside it.
 */
package com.ibm.rdm.ui.gef.editor;

import org.eclipse.ui.IEditorPart;

public interface IRRCEditorPart extends IEditorPart {
	public void setDirty(boolean dirty);
}

package com.ibm.sid.ui.tools;

import org.eclipse.gef.tools.SelectionTool;

/**
 * The selection tool of the diagram palettes. Diagram kinds subclass it to change which edit
 * parts are targeted under the mouse (see getTargetingConditional).
 */
public class ExSelectionTool extends SelectionTool {

	/**
	 * Behaves exactly like SelectionTool. The subclasses for each diagram kind change which parts
	 * are targeted.
	 */
	public ExSelectionTool() {
		super();
	}

}

/*
 * A group edit part is a target only when the pointer location passes its isWithinBoundsMargin
 * check. Every other edit part is a target whenever it is selectable.
 */
package com.ibm.rdm.ba.process.ui.diagram.part;

import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GroupEditPart;
import com.ibm.sid.ui.tools.ExSelectionTool;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;

public class ProcessSelectionTool extends ExSelectionTool {

	@Override
	protected EditPartViewer.Conditional getTargetingConditional() {
		return new EditPartViewer.Conditional() {
			public boolean evaluate(EditPart editpart) {
				if (editpart instanceof GroupEditPart) {
					return ((GroupEditPart)editpart).isWithinBoundsMargin(getLocation());
				}
				return editpart.isSelectable();
			}
		};
	}
}

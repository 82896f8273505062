/*
 * Layout manager for process containers that reuses all sizing and placement from
 * ProcessContainerLayoutManager but skips the step that trims empty space above the laid-out
 * children.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;

import java.util.Iterator;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

public class PrivateProcessContainerLayoutManager extends ProcessContainerLayoutManager {
	
	public PrivateProcessContainerLayoutManager(IGraphicalEditPart parentEditPart,
			Insets margins, Dimension minSize) {
		super(parentEditPart, margins, minSize);
	}
	
	@Override
	protected void removeExcessTopSpace(Iterator<Rectangle> rectIter) {
		// do nothing here to keep extra top space
	}
}

package com.ibm.rdm.ba.infra.ui.tools;

import org.eclipse.gef.tools.MarqueeSelectionTool;

/**
 * Selects the diagram elements inside a rectangle dragged with the mouse.
 */
public class RubberbandSelectionTool extends MarqueeSelectionTool {

	public RubberbandSelectionTool() {
		// Connections inside the rectangle are selected along with nodes.
		setMarqueeBehavior(BEHAVIOR_NODES_AND_CONNECTIONS);
	}
}

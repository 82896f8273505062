/*
 * Builds a CustomRootEditPart and checks its layers only after getFigure has built them. The
 * content pane must be the primary layer, with a StackLayout. The feedback layer must be disabled
 * and must come after the primary layer among their shared parent's children.
 */
package com.ibm.rdm.ui.header;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.StackLayout;
import org.junit.jupiter.api.Test;

/**
 * The header viewer's root: content in the primary layer, feedback painted above it without
 * taking the mouse.
 */
class CustomRootEditPartTest {

	@Test
	void contentGoesBelowADisabledFeedbackLayer() {
		CustomRootEditPart root = new CustomRootEditPart();
		assertNull(root.getLayer("Primary Layer"), "no layers before the figure is built");

		// Called only for its side effect of building the figure and, with it, the named layers.
		root.getFigure();
		IFigure primary = root.getLayer("Primary Layer");
		IFigure feedback = root.getLayer("Feedback Layer");
		assertSame(primary, root.getContentPane());
		assertTrue(primary.getLayoutManager() instanceof StackLayout);
		assertFalse(feedback.isEnabled());
		IFigure layers = primary.getParent();
		// Draw2d paints children in list order, so a higher index means the feedback layer is
		// painted over the primary layer.
		assertTrue(layers.getChildren().indexOf(feedback) > layers.getChildren().indexOf(primary));
	}
}

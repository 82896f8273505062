package com.ibm.rdm.ui.sidebar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.junit.jupiter.api.Test;

/**
 * One line of the overview section: the property's name and its value, which later fetches update.
 */
class PropertyFigureTest {

	@Test
	void showsNameAndUpdatedValue() {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		// The name label comes from SidebarMessages. Child 0 is the name and child 1 the value.
		PropertyFigure created = new PropertyFigure(SidebarMessages.Created_On, "May 1", new ToolbarLayout(true));
		assertEquals("Created on:", ((Label) created.getChildren().get(0)).getText());
		assertEquals("May 1", ((Label) created.getChildren().get(1)).getText());

		// setValue changes the text of the existing value label; it adds no new child.
		created.setValue("May 2");
		assertEquals("May 2", ((Label) created.getChildren().get(1)).getText());
	}
}

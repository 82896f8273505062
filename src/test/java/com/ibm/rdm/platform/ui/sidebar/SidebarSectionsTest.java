package com.ibm.rdm.platform.ui.sidebar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

/**
 * The sidebar's sections stacked in its column: one is open, opening another by its title closes
 * the rest, and a section's own controls work inside it. Needs a display.
 */
class SidebarSectionsTest {

	@Test
	void openingASectionClosesTheOthers() {
		// The test is skipped, not failed, where no X display is set.
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		Shell shell = new Shell(Display.getDefault());
		try {
			shell.setLayout(new FillLayout());
			shell.setSize(600, 400);
			// the sections as the sidebar lays them out (its own control also registers its help
			// with the workbench, which this window has not got)
			SidebarContext sidebar = new SidebarContext();
			SampleSection first = new SampleSection();
			SampleSection second = new SampleSection();
			sidebar.add(first);
			sidebar.add(second);
			Composite column = new Composite(shell, SWT.NONE);
			// SidebarLayout stacks the sections in the column.
			column.setLayout(new SidebarLayout());
			first.createPartControl(column);
			second.createPartControl(column);
			shell.open();
			// makeVisible opens first, and second stays closed.
			first.makeVisible();
			assertTrue(first.isExpanded());
			assertFalse(second.isExpanded());

			// Child 0 of a section's control is its title. A mouse-down on it opens that section.
			Composite title = (Composite) ((Composite) second.getControl()).getChildren()[0];
			title.notifyListeners(SWT.MouseDown, new Event());
			assertTrue(second.isExpanded());
			assertFalse(first.isExpanded());

			// Child 1 is the content, with the toolbar first and the tree second.
			Composite content = (Composite) ((Composite) second.getControl()).getChildren()[1];
			ToolBar toolbar = (ToolBar) content.getChildren()[0];
			Tree tree = (Tree) content.getChildren()[1];
			// Selecting the first tool item leaves two rows in the tree, the second named "Item
			// 2".
			toolbar.getItem(0).notifyListeners(SWT.Selection, new Event());
			assertEquals(2, tree.getItemCount());
			assertEquals("Item 2", tree.getItem(1).getText());
		} finally {
			// Disposed in finally, so a failed assertion does not leave the shell open for later
			// tests.
			shell.dispose();
		}
	}
}

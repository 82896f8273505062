/*
 * Builds a tag figure in a viewer whose control is only 4 pixels wide and checks that the name
 * label is cut down to the ellipsis alone.
 */
package com.ibm.rdm.ui.tag.figures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.tag.Tag;

import java.net.URL;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * A tag's name is shortened to fit its viewer; needs an X display (xvfb-run).
 */
class TagFigureTest {

	@Test
	void nameInAViewerTooNarrowForAnyTextShowsOnlyTheEllipsis() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display"); //$NON-NLS-1$
		Shell shell = new Shell(Display.getDefault());
		try {
			ScrollingGraphicalViewer viewer = new ScrollingGraphicalViewer();
			Control control = viewer.createControl(shell);
			viewer.setEditDomain(new DefaultEditDomain(null));
			// Four pixels is too narrow for any character of "urgent" together with the ellipsis.
			control.setSize(4, 20);
			Tag tag = new Tag(new URL("http://rm/tags/1"), Tag.Term.TAG, "P", "urgent", "", Tag.Scope.PUBLIC, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

			// The figure is built against the viewer's root edit part, which belongs to the viewer
			// whose control is 4 pixels wide.
			TagFigure figure = new TagFigure(tag, (GraphicalEditPart) viewer.getRootEditPart());

			assertEquals("...", figure.label.getText()); //$NON-NLS-1$
		} finally {
			// Disposing the shell in finally frees its widgets even when the assertion fails.
			shell.dispose();
		}
	}
}

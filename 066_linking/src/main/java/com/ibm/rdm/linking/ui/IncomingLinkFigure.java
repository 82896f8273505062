/*
 * Shows one incoming link's source artifact as a clickable hyperlink label with the artifact's
 * name and image, a hand cursor and a 2-pixel margin. Hovering shows an IncomingTooltipFigure near
 * the cursor through a tooltip helper bound to the given SWT control, and leaving the figure hides
 * it again. The figure never takes focus but has rollover enabled.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.ui.gef.utils.RRCTooltipHelper;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.swt.widgets.Control;

/**
 * Renders a using artifact as a hyperlink (for a 
 * LinksSidebarComposite.IncomingLink object). 
 * 
 * Also displays a tooltip with information about using links for the artifact.
 */
class IncomingLinkFigure extends Clickable {
	
	static final Border MARGIN = new MarginBorder(2, 2, 2, 2);

	LinksSidebarComposite.IncomingLink incomingLink;
	
	IncomingLinkFigure(LinksSidebarComposite.IncomingLink artifact, final Control control) {
		this.incomingLink = artifact;

		setBorder(MARGIN);
		FlowLayout layout = new FlowLayout();
		layout.setStretchMinorAxis(true);
		setLayoutManager(layout);
		setCursor(Cursors.HAND);

		final HyperlinkLabel sourceArtifact = new HyperlinkLabel(artifact.getArtifactName(), artifact.getArtifactImage());
		add(sourceArtifact);
		// Built once per figure and reused on every hover.
		final IncomingTooltipFigure toolTipFigure = new IncomingTooltipFigure(artifact); 

		final RRCTooltipHelper toolTipHelper = new RRCTooltipHelper(control);
		addMouseMotionListener(new MouseMotionListener.Stub() {
			public void mouseExited(MouseEvent me) {
				toolTipHelper.popdown();
			}

			public void mouseHover(MouseEvent me) {
				// The cursor position comes from the display, in display coordinates.
				toolTipHelper.displayToolTipNear(sourceArtifact, toolTipFigure, 
						control.getDisplay().getCursorLocation().x, control.getDisplay().getCursorLocation().y);
			}
		});
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		// Rollover keeps the button model's mouse-over state current, which HyperlinkLabel reads
		// to colour and underline its text.
		setRolloverEnabled(true);
	}

	LinksSidebarComposite.IncomingLink getDataModel() {
		return incomingLink;
	}
}

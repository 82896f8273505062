/*
 * Middle tile of the getting-started page, drawn over a background tile image. It holds a bold
 * heading, a wrapped description beneath it, and, to the right, an embedded control figure for the
 * getting-started edit part. The tile's height is computed once in the constructor from the
 * heading and from the description wrapped to 400 pixels. The layout then reuses that stored
 * description height.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.draw2d.text.FlowPage;
import com.ibm.rdm.draw2d.text.TextFlow;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboard;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardColorConstants;

import java.util.List;

import org.eclipse.draw2d.AbstractHintLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GettingStartedMidddleFigure extends ImageFigure {

	private static final int FULL_IMAGE_WIDTH = 860;
	private static final int SPACING = 10;
	private static final int DESC_X = 76;
	private static final int DESC_WIDTH = 400;

	private Figure buttonFigure;
	/**
	 * Heading height plus description height plus three 10-pixel gaps, fixed at construction, e.g.
	 * 14 + 40 + 30 = 84.
	 */
	private int calculatedHeight;
	/**
	 * Description height when wrapped to 400 pixels, reused by the layout.
	 */
	private int descHeight;
	private Label addRepoLabel;

	public GettingStartedMidddleFigure(ResourceManager resourceManager, Composite parent, UserDashboard dashboard) {
		super(resourceManager.createImage(Icons.GS_MID_TILE_DLG));
		
		TopLayoutManager layout = new TopLayoutManager();	
		setLayoutManager(layout);

		addRepoLabel = new Label(ExplorerMessages.GettingStartedMidddleFigure_0);
		addRepoLabel.setForegroundColor(resourceManager.createColor(UserDashboardColorConstants.GETTING_STARTED_ADD_REPO_LABEL));
		FontDescriptor desc = FontDescriptor.createFrom("Myriad", 10, SWT.BOLD); //$NON-NLS-1$
		addRepoLabel.setFont(resourceManager.createFont(desc));
		add(addRepoLabel);
		
		// Measured with no hints, so the heading keeps its natural one-line size.
		Dimension labelSize = addRepoLabel.getPreferredSize(-1, -1);
		
		FlowPage description = new FlowPage();
		add(description);

		TextFlow flow = new TextFlow(ExplorerMessages.GettingStartedMidddleFigure_1);
		desc = FontDescriptor.createFrom("Tahoma", 10, SWT.NORMAL); //$NON-NLS-1$
		flow.setFont(resourceManager.createFont(desc));
		description.add(flow);
		// The 400-pixel width hint makes the flow page wrap the text and report the height that
		// wrapping needs.
		Dimension neededSize = description.getPreferredSize(DESC_WIDTH, -1);
		descHeight = neededSize.height;
		
		calculatedHeight = labelSize.height + descHeight + (SPACING * 3);

		
		// Added last, so the layout finds it as child 2.
		buttonFigure = new GettingStartedControlFigure(parent, dashboard, resourceManager);
		add(buttonFigure);
		
	}

	/**
	 * Fixed width 860 with the height computed in the constructor; the hints are ignored.
	 */
	public Dimension getPreferredSize(int wHint, int hHint) {
		return new Dimension(FULL_IMAGE_WIDTH, calculatedHeight);
	}

	/**
	 * Positions children by add order. The heading goes at (76, top + 10) and the description 10
	 * pixels below it, 400 wide and the stored height tall. The control figure goes at x 491,
	 * level with the heading. For example, a 14-pixel heading with top 0 puts the description at y
	 * 34.
	 */
	class TopLayoutManager extends AbstractHintLayout {

		protected Dimension calculatePreferredSize(IFigure container, int wHint,
				int hHint) {
			return container.getPreferredSize(wHint, hHint);
		}

		public void layout(IFigure container) {
			Point top = container.getClientArea().getTop();
			
			IFigure f;
			Dimension size;
			
			List children = container.getChildren();
			
			f = (IFigure) children.get(0);
			size = f.getPreferredSize();
			Rectangle labelBounds = new Rectangle(DESC_X, top.y + SPACING, size.width, size.height);
			f.setBounds(labelBounds);
		
			f = (IFigure) children.get(1);
			f.setBounds(new Rectangle(DESC_X, top.y + SPACING + labelBounds.height + SPACING, DESC_WIDTH, descHeight));
		
			f = (IFigure) children.get(2);
			size = f.getPreferredSize();
			int buttonWidth = size.width;
			// Preferred widths under 300 are widened to 300; wider ones are kept.
			if(buttonWidth < 300) {
				buttonWidth = 300;
			}
			f.setBounds(new Rectangle(491, top.y + SPACING, buttonWidth, size.height));
			
		}
		
	}
}

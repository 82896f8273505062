/*
 * Shows the getting-started banner image with a localized description drawn over it at a fixed
 * position. The constructor measures the description wrapped at DESC_WIDTH once and stores its
 * height. The inner layout and getPreferredSize both read that stored height, so text changes
 * after construction are never re-measured.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.draw2d.text.FlowPage;
import com.ibm.rdm.draw2d.text.TextFlow;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;

import java.util.List;

import org.eclipse.draw2d.AbstractHintLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;

public class GettingStartedTopFigure extends ImageFigure {

	private static final int DESC_X = 76;

	private static final int DESC_Y = 180;

	private static final int DESC_WIDTH = 710;

	private static final int FULL_IMAGE_WIDTH = 860;

	private static final int OFFSET = 15;
	
	private int calculatedHeight;

	private int descHeight;

	/**
	 * Positions only the first child, the description page, at a fixed offset inside the client
	 * area; any other child is left unplaced.
	 */
	class TopLayoutManager extends AbstractHintLayout {

		/**
		 * Returns the container's own preferred size, which for this figure is the fixed size
		 * getPreferredSize gives.
		 */
		@Override
		protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
			return container.getPreferredSize();
		}

		public void layout(IFigure container) {
			List children = container.getChildren();
			IFigure child = (IFigure)children.get(0);
			Rectangle area = container.getClientArea();
			child.setBounds(new Rectangle(area.x + DESC_X, area.y + DESC_Y, DESC_WIDTH, descHeight));
		}
		
	}

	public GettingStartedTopFigure(ResourceManager resourceManager) {
		super(resourceManager.createImage(Icons.GS_TOP_DLG));
		setAlignment(PositionConstants.NORTH);
		
		TopLayoutManager layout = new TopLayoutManager();
		setLayoutManager(layout);
		FlowPage description = new FlowPage();
		add(description);
		TextFlow flow = new TextFlow(ExplorerMessages.GettingStartedTopFigure_0);
		FontDescriptor desc = FontDescriptor.createFrom("Tahoma", 10, SWT.NORMAL);//$NON-NLS-1$
		flow.setFont(resourceManager.createFont(desc));
		description.add(flow);
		// A width hint of 710 with a height hint of -1 asks for the height the text needs when
		// wrapped at that width.
		Dimension neededSize = description.getPreferredSize(DESC_WIDTH, -1);
		descHeight = neededSize.height;
		// Example: a description 40 pixels tall gives 180 + 40 + 15 = 235.
		calculatedHeight = DESC_Y + descHeight + OFFSET;
	}
	

	/**
	 * The width is always the full image width of 860, and both hints are ignored.
	 */
	public Dimension getPreferredSize(int wHint, int hHint) {
		return new Dimension(FULL_IMAGE_WIDTH, calculatedHeight);
	}
	
}

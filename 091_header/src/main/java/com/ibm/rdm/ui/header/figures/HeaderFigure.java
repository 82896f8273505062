/*
 * Builds a header banner out of draw2d figures. A top container holds the left, center and right
 * sections, and a bottom container sits below it. Callers place figures into named slots through
 * the add and remove methods. The center and right sections size themselves from the header's
 * current width. The bold title label shows a default prompt when its text is empty. addNotify
 * makes a new resource manager and removeNotify disposes it. A separator is painted under the top
 * container only while the toolbar flag is set.
 */
package com.ibm.rdm.ui.header.figures;

import com.ibm.rdm.ui.gef.figures.AbstractHeaderFigure;
import com.ibm.rdm.ui.gef.figures.TextFigure;
import com.ibm.rdm.ui.tag.TagUIMessages;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;

public class HeaderFigure extends AbstractHeaderFigure implements TextFigure {

	private Label iconLabel;

	private Label title;

	private IFigure left, center, right;

	private IFigure topRightRow;

	private IFigure bottomRightRow;

	private IFigure topCenterRow;

	private IFigure bottomCenterRow;

	private IFigure topContainer;

	private IFigure bottomContainer;
	
	private boolean toolbarAdded;

	/**
	 * One static color shared by every header, used for the upper line of the separator.
	 */
	private static final Color HEADER_COLOR = new Color(null, 124, 162, 237); 

	public HeaderFigure() {
		this(new AbstractHeaderFigure.DefaultHeaderFigureCustomization());
	}

	public HeaderFigure(HeaderFigureCustomization customization) {
		super(customization);
		// A vertical layout with 4 pixel spacing stacks the top container above the bottom
		// container, in the order they are added.
		ToolbarLayout layout = new ToolbarLayout();
		layout.setSpacing(4);
		this.setLayoutManager(layout);
		
		layout = new ToolbarLayout(true);
		layout.setSpacing(4);
		layout.setStretchMinorAxis(true);
		

		// The top container lays its children out horizontally in the order they are added: left,
		// center, right.
		this.topContainer = new Figure();
		this.bottomContainer = new Figure();
		topContainer.setLayoutManager(layout);
		
		layout = new ToolbarLayout(true);
		layout.setSpacing(2);
		layout.setStretchMinorAxis(true);
		
		bottomContainer.setLayoutManager(layout);
		
		this.add(topContainer);
		this.add(bottomContainer);
		
		
		createSections();
		createTitleFigure();
		// On each move or resize, the title width is capped at the header width minus the left
		// section (600 minus 150 gives 450). Both containers are then laid out again, because the
		// center and right sizes are read from the header bounds.
		this.addFigureListener(new FigureListener() {
			public void figureMoved(IFigure source) {
				if(title != null && left != null) {
					title.setMaximumSize(new Dimension(HeaderFigure.this.getBounds().width - left.getBounds().width, title.getBounds().height));
				}
				topContainer.getLayoutManager().layout(topContainer);
				bottomContainer.getLayoutManager().layout(bottomContainer);
			}
		});
		

	}

	protected void drawSeparator(Graphics graphics) {
		graphics.pushState();
		graphics.setForegroundColor(HEADER_COLOR);
		// Two one-pixel lines, the header color and then white just below it, run 6 pixels past
		// each side of the top container's bottom edge.
		Point leftPoint = new Point(topContainer.getBounds().getBottomLeft().x-6, topContainer.getBounds().getBottomLeft().y-2);
		Point rightPoint = new Point(topContainer.getBounds().getBottomRight().x+6, topContainer.getBounds().getBottomRight().y-2);
		graphics.drawLine(leftPoint, rightPoint);
		graphics.setForegroundColor(ColorConstants.white);
		Point leftPoint2 = new Point(topContainer.getBounds().getBottomLeft().x-6, topContainer.getBounds().getBottomLeft().y-1);
		Point rightPoint2 = new Point(topContainer.getBounds().getBottomRight().x+6, topContainer.getBounds().getBottomRight().y-1);
		graphics.drawLine(leftPoint2, rightPoint2);
		graphics.popState();		
	}


	public void addLeftAligned(IFigure fig, int index) {
		left.add(fig, index);
	}

	public void removeLeftAligned(IFigure fig) {
		// Any exception from remove is swallowed, so removing a figure that is not a child does
		// nothing.
		try {
			left.remove(fig);
		} catch (Exception e) {
		}
	}

	public void addTopCenter(IFigure fig) {
		// With no index given, the figure is appended after the existing top-center figures.
		this.addTopCenter(fig, topCenterRow.getChildren().size());
	}

	public void addTopCenter(IFigure fig, int index) {
		topCenterRow.add(fig, index);
	}

	public void removeTopCenter(Figure figure) {
		topCenterRow.remove(figure);
	}

	public void addBottomCenter(IFigure fig) {
		bottomCenterRow.add(fig, bottomCenterRow.getChildren().size());
	}
	
	public void addVeryBottom(IFigure fig) {
		bottomContainer.add(fig, bottomContainer.getChildren().size());
	}

	public void addTopRight(IFigure fig) {
		// Each figure is inserted at index 0, so the most recently added figure comes first in the
		// row.
		topRightRow.add(fig, 0);
	}

	public void addBottomRight(IFigure fig) {
		bottomRightRow.add(fig, 0);
	}

	public void removeFromBottomRight(IFigure figure) {
		try {
			bottomRightRow.remove(figure);
		} catch (Exception e) {
		}
	}

	public void addTitleMouseListener(MouseListener listener) {
		title.addMouseListener(listener);
	}

	protected void createSections() {
		// stuff on left side
		left = new Figure();
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setMinorAlignment(1);
		layout.setSpacing(8);
		left.setLayoutManager(layout);

		right = new Figure() {
			@Override
			public Dimension getPreferredSize(int w, int h) {
				Dimension d = super.getPreferredSize(w, h);
				// The right section's preferred width is capped at two thirds of the header: a 900
				// pixel header allows at most 594.
				d.width = Math.min(d.width, (int) (HeaderFigure.this.getBounds().width * 0.66));
				return d;
			}
		};
		layout = new ToolbarLayout(false);
		layout.setMinorAlignment(1);
		layout.setStretchMinorAxis(true);
		layout.setSpacing(8);
		right.setLayoutManager(layout);

		center = new Figure() {
			@Override
			public Dimension getMinimumSize(int w, int h) {
				Dimension d = super.getMinimumSize(w, h);
				// The minimum width is a third of the header minus the left section: 900 and 100
				// give 197. It goes negative when the left section is wider.
				d.width = (int) (HeaderFigure.this.getBounds().width * 0.33) - left.getBounds().width;
				return d;
			}

			@Override
			public Dimension getPreferredSize(int w, int h) {
				Dimension d = super.getPreferredSize(w, h);
				// When the right section has children, the center takes all remaining width: 900 -
				// (300 + 100) = 500. Otherwise it keeps its content's preferred width.
				if (!right.getChildren().isEmpty()) {
					d.width = HeaderFigure.this.getBounds().width
					- (right.getPreferredSize().width + left.getBounds().width);
				}

				return d;
			}
		};

		layout = new ToolbarLayout(false);
		layout.setMinorAlignment(1);
		layout.setStretchMinorAxis(true);
		center.setLayoutManager(layout);

		topCenterRow = new Figure();
		layout = new ToolbarLayout(true);
		layout.setMinorAlignment(1);
		layout.setSpacing(5);
		layout.setStretchMinorAxis(true);
		topCenterRow.setLayoutManager(layout);
		center.add(topCenterRow, 0);

		bottomCenterRow = new Figure();
		layout = new ToolbarLayout(false);
		layout.setMinorAlignment(1);
		layout.setStretchMinorAxis(true);
		bottomCenterRow.setLayoutManager(layout);
		center.add(bottomCenterRow, 1);

		topRightRow = new Figure();
		layout = new ToolbarLayout(true);
		layout.setMinorAlignment(1);
		layout.setStretchMinorAxis(true);
		topRightRow.setLayoutManager(layout);
		right.add(topRightRow, 0);

		bottomRightRow = new Figure();
		layout = new ToolbarLayout(true);
		layout.setMinorAlignment(1);
		layout.setStretchMinorAxis(true);
		bottomRightRow.setLayoutManager(layout);
		right.add(bottomRightRow, 1);

		topContainer.add(left, BorderLayout.LEFT);
		topContainer.add(center, BorderLayout.CENTER);
		topContainer.add(right, BorderLayout.RIGHT);

	}

	protected void createTitleFigure() {

		title = new Label();
		// The default font's data is made bold at height 13. The font and color come from the
		// resource manager, which frees them on dispose.
		FontData[] fDatas = JFaceResources.getDefaultFont().getFontData();
		for (FontData fData : fDatas) {
			fData.setStyle(fData.getStyle() | SWT.BOLD);
			fData.setHeight(13);
		}
		title.setForegroundColor(
				localResourceManager.createColor(customization.getTitleFontColor()));
		title.setFont(localResourceManager.createFont(FontDescriptor.createFrom(fDatas)));
		title.setLabelAlignment(1);
		
		// The title starts with the default prompt, and setText also installs its tooltip.
		setText(TagUIMessages.HeaderFigure_Enter_Name);
	}

	public String getText() {
		return title.getText();
	}


	public Font getTextFont() {
		return title.getFont();
	}

	public Rectangle getTextBounds() {
		return title.getTextBounds();
	}

	public void setText(String text) {
		// Null or empty text falls back to the default prompt rather than showing a blank title.
		if(text != null && text.length() != 0) {
			title.setText(text);
		} else {
			title.setText(TagUIMessages.HeaderFigure_Enter_Name);
		}
		
		// Each call replaces the tooltip with a new label holding the text actually shown.
		Label label = new Label();
		label.setText(title.getText());
		title.setToolTip(label);
		
	}

	public void setIcon(Image img) {
		initializeIcon();
		iconLabel.setIcon(img);
	}

	public void setIconText(String text) {
		initializeIcon();
		iconLabel.setText(text);

	}

	public void setIconBorder(Border border) {
		initializeIcon();
		iconLabel.setBorder(border);
	}

	/**
	 * The icon label is created on the first setIcon, setIconText or setIconBorder call. It is
	 * inserted at index 0 so it comes before other left figures, with a 10 pixel top margin until
	 * setIconBorder replaces it.
	 */
	private void initializeIcon() {
		if (iconLabel == null) {
			iconLabel = new Label();
			iconLabel.setFont(JFaceResources.getBannerFont());
			iconLabel.setBorder((new MarginBorder(10, 0, 0, 0)));
			this.addLeftAligned(iconLabel, 0);
		}
	}


	public IFigure getLeft() {
		return left;
	}

	/**
	 * @return the title
	 */
	public Label getTitleFigure() {
		return title;
	}

	public void setToolbarAdded(boolean toolbarAdded) {
		this.toolbarAdded = toolbarAdded;
	}
	
	public boolean isToolbarAdded() {
		return toolbarAdded;
	}
	
	@Override
	public void addNotify() {
		// a new resource manager is created each time the figure is added
		this.localResourceManager = new LocalResourceManager(JFaceResources.getResources());
		// The manager must exist before super.addNotify runs, since child notification may create
		// resources through it.
		super.addNotify();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// Disposed only after the superclass has finished removal, which frees the fonts and
		// colors created through this manager.
		localResourceManager.dispose();
	}
	
	@Override
	protected void paintFigure(Graphics g) {
		super.paintFigure(g);
		// The separator is drawn over the painted background and only while the toolbar flag is
		// set.
		if(isToolbarAdded()) {
			drawSeparator(g);
		}
	}
}

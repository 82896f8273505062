/*
 * Draws one comment or reply in a Draw2d/GEF viewer as nested figures. The outer figure uses a
 * BorderLayout with commentGroup in its center, and commentGroup stacks a header group (an
 * optional separator, then subject and byline) above the text figure. The constructor chooses a
 * border by reply status, builds the children through createFigures and only then registers
 * listeners. The selected and mouseOver flags are shared state: commentGroup's paint reads them to
 * pick its fill, and setSelected and setMouseOver repaint and forward them to the text figure, so
 * those setters need createFigures to have run first.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.model.Comment;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

public class CommentFigure extends Figure {
	
	protected Figure header;
	protected Figure commentGroup;
	protected CommentSubjectFigure subject;
	protected CommentBylineFigure byline;
	protected CommentTextFigure text;
	protected Control control;
	
	private enum HorizontalSeparatorPosition {TOP, MIDDLE, BOTTOM}
	

	protected boolean selected = false;
	protected boolean mouseOver = false;
	
	protected boolean isReply;
	
	private EditPartViewer viewer;
	
	
	/**
	 * Light grey line colour shared by the reply's vertical border and the horizontal separators.
	 */
	private static final Color CLR_SEPARATOR = new Color(null, 204, 204, 204);

	public static final Color CLR_RESOLVED = ColorConstants.gray;
	public static final Color CLR_HOVER = new Color(null, 246, 246, 246);
	public static final Color CLR_SELECTED_BG = new Color(null, 216, 224, 240);
	public static final Color CLR_SELECTED_HOVER = new Color(null, 176, 192, 224);
	
	/**
	 * Alpha out of 255 applied to the hover fill, so the hover colour is partly see-through.
	 */
	public static final int HOVER_TRANSPARENCY = 185;
	public static final int SELECTED_TRANSPARENCY = 185;
		
	/**
	 * custom border that paints a vertical line to the left or right of the margin area.
	 *
	 */
	private class VerticalSeparatorBorder extends MarginBorder {
		/**
		 * When false, paint narrows the area to a 2-pixel strip at the right edge before placing
		 * the line.
		 */
		private boolean drawOnLeft = true;

		public VerticalSeparatorBorder() {
			// Default is a 7-pixel left margin with the line drawn on the left.
			this(0, 7, 0, 0, true);
		}

		public VerticalSeparatorBorder(int top, int left, int bottom, int right, boolean drawOnLeft) {
			super(top, left, bottom, right);
			this.drawOnLeft = drawOnLeft;
		}

		public void paint(IFigure figure, Graphics graphics, Insets insets) {
			Rectangle r = figure.getBounds().getCopy();
			if (!drawOnLeft) {
				r = new Rectangle(r.right() - 2, r.y, 2, r.height);
			}			

			// adjust the rectangle to be inside of the border
			r.height--;
			graphics.setForegroundColor(CLR_SEPARATOR);
			// The line's x is the figure's x plus the left inset, so a reply border (2,18,0,0) on
			// a figure at x=10 draws at x=28; because bottom() is y+height, the decremented height
			// keeps the line's end one pixel inside the bounds.
			graphics.drawLine(r.x + getInsets(figure).left, r.y, r.x + getInsets(figure).left, r.bottom());
		}
	}
	
	private class HorizontalSeparatorFigure extends Figure {
		HorizontalSeparatorPosition position;
		
		private HorizontalSeparatorFigure(HorizontalSeparatorPosition position) {
			this.position = position;
			setForegroundColor(CLR_SEPARATOR);
			setOpaque(true);
			setBorder(new MarginBorder(0,0,0,0));
			setRequestFocusEnabled(false);
			setFocusTraversable(false);
		}

		/**
		 * Width is echoed from the hint and the height hint is ignored: 3 pixels for TOP and
		 * BOTTOM, 4 for MIDDLE.
		 */
		public Dimension getPreferredSize(int wHint, int hHint) {
			switch (position) {
				case TOP:					
					return new Dimension(wHint, 3);
				case MIDDLE:					
					return new Dimension(wHint, 4);
				case BOTTOM:					
					return new Dimension(wHint, 3);
			}
			return new Dimension(wHint, 3);
		}

		/**
		 * Paints the line at the top, middle or bottom of this Figure's area,
		 * depending on the position.
		 */
		@Override
		protected void paintFigure(Graphics graphics) {			
			Rectangle r = getBounds();
			switch (position) {
			case TOP:
				graphics.drawLine(r.getTopLeft(), r.getTopRight());
				break;				
			case MIDDLE:
				// Half the height, rounded down: a 4-pixel MIDDLE strip at y=50 gets its line at
				// y=52.
				int mid = r.height / 2;
				// getTopLeft and getTopRight return new Points, so shifting them leaves the bounds
				// unchanged.
				Point start = r.getTopLeft(); start.y += mid;
				Point end = r.getTopRight(); end.y += mid;
				graphics.drawLine(start, end);
				break;				
			case BOTTOM:
				// getBottomLeft lies at y+height, one row past the figure, so it is moved up one
				// to land on the last row.
				start = r.getBottomLeft(); start.y -= 1;
				end = r.getBottomRight(); end.y -= 1;
				graphics.drawLine(start, end);
				break;
			}
		}
		
	}

	
	public CommentFigure(final Comment comment, String resourceUrl, ResourceManager imageManager, 
			Control control, final EditPartViewer viewer) {
		this.viewer = viewer;
		this.control = control;

		setOpaque(true);		
		// Cached so the reply status is kept without asking the comment again.
		isReply = comment.isReply();
		if(comment.isReply()) {
			// Replies are indented 18 pixels with a vertical line at that offset and 2 pixels of
			// top margin; top-level comments get no margin.
			setBorder(new VerticalSeparatorBorder(2, 18, 0, 0, true));
		}else{
			setBorder(new MarginBorder(0,0,0,0));
		}
		BorderLayout layout = new BorderLayout();
		setLayoutManager(layout);		
		
		// Must precede addListeners and any selection or hover change, because those reach the
		// text figure built here.
		createFigures(comment, resourceUrl, imageManager);
		
		addListeners();

	}
	
	protected void addListeners() {
		// Hover on the whole figure sets the flag, repaints and passes hover to the text figure.
		addMouseMotionListener(new MouseMotionListener.Stub() {
			public void mouseEntered(MouseEvent me) {
				setMouseOver(true);
			}
			public void mouseExited(MouseEvent me) {
				setMouseOver(false);
			}
		});
	}
	
	
	protected GradientHeaderFigure createHeaderFigure() {
		return new GradientHeaderFigure();
	}
	
	protected Figure createCommentHeaderFigure(Comment comment, String resourceUrl, ResourceManager imageManager) {
		GradientHeaderFigure header = createHeaderFigure();
		header.addMouseMotionListener(new MouseMotionListener.Stub() {
			public void mouseEntered(MouseEvent me) {
				handleMouseEntered(me);
			}
			public void mouseExited(MouseEvent me) {
				handleMouseExited(me);
			}
		});
		
		
		subject = new CommentSubjectFigure(comment, imageManager);
		// The subject is built first because the byline takes its horizontal indent so both line
		// up.
		byline = new CommentBylineFigure(comment, resourceUrl, subject.getHorizontalIndent(), control, viewer, imageManager);

		header.add(subject);
		header.add(byline);
		return header;
	}

	/**
	 * gets the text figure
	 * 
	 * @return textFigure
	 */
	protected CommentTextFigure getTextFigure() {
		return this.text;
	}

	/**
	 * Add a horizontal line separator to the given parent figure
	 */
	protected void addHorizontalSeparator(Figure parent) {
		// A TOP separator draws its line at the top of its bounds, and the margin adds 2 pixels
		// above and below.
		HorizontalSeparatorFigure hFigure = new HorizontalSeparatorFigure(HorizontalSeparatorPosition.TOP);
		hFigure.setBorder(new MarginBorder(2, 0, 2, 0));
		parent.add(hFigure);
	}

	
	protected void createFigures(final Comment comment, String resourceUrl, ResourceManager imageManager ) {
		
		//All (byline, subject, text)
		commentGroup = new Figure() {
			@Override
			protected void paintFigure(Graphics graphics) {
				// Selection wins over hover; with neither flag set, the rectangle is filled with
				// whatever background the Graphics already has.
				if (isSelected()) {
					graphics.setBackgroundColor(CLR_SELECTED_BG);				 
				} else if (isMouseOver()) {
					graphics.setAlpha(HOVER_TRANSPARENCY);
					graphics.setBackgroundColor(CLR_HOVER);					
				}
				Rectangle r = commentGroup.getBounds().getCopy();
				// Cropping by the border insets leaves the 2-pixel left margin unfilled.
				r.crop(getBorder().getInsets(commentGroup));
				graphics.fillRectangle(r);				
				super.paintFigure(graphics);
			}
		};

		
		commentGroup.addMouseMotionListener(new MouseMotionListener.Stub() {
			public void mouseEntered(MouseEvent me) {
				handleMouseEntered(me);
			}
			public void mouseExited(MouseEvent me) {
				handleMouseExited(me);
			}
		});
		
		// Not opaque, so the plain Figure background fill is skipped and only the custom fill
		// above is painted.
		commentGroup.setOpaque(false);
		this.add(commentGroup, BorderLayout.CENTER);
		
		BorderLayout commentLayout = new BorderLayout();
		// Zero spacing makes the header and text regions touch without a gap.
		commentLayout.setVerticalSpacing(0);
		commentGroup.setLayoutManager(commentLayout);		
		commentGroup.setBorder(new MarginBorder(0,2,0,0));
		

		
		
		//Header figure (byline, subject)
		ToolbarLayout headerLayout = new ToolbarLayout();
		final Figure headerGroup = new Figure(); 
		headerGroup.addMouseMotionListener(new MouseMotionListener.Stub() {
			public void mouseEntered(MouseEvent me) {
				handleMouseEntered(me);
			}
			public void mouseExited(MouseEvent me) {
				handleMouseExited(me);
			}
		});
		
		headerGroup.setOpaque(false);
		headerGroup.setLayoutManager(headerLayout);
		commentGroup.add(headerGroup, BorderLayout.TOP);

		// Only top-level comments get a line above the header; replies are marked by their
		// vertical border instead.
		if (!comment.isReply()) {
			addHorizontalSeparator(headerGroup);
		}

		header = createCommentHeaderFigure(comment, resourceUrl, imageManager);		
		headerGroup.add(header);		
		
		
		
		//Text Figure (comment content)
		final IFigure textFigure = 
			createCommentTextFigure(comment, resourceUrl, imageManager);		
		// Text is indented by the subject's indent to align with it, with 8 pixels on the right;
		// subject is already set because the header was created just above.
		textFigure.setBorder(new MarginBorder(0,getSubjectFigure().getHorizontalIndent(), 0, 8));
		commentGroup.add(textFigure, BorderLayout.BOTTOM);
	}

	/**
	 * Create and return the text figure for the comment
	 * 
	 * @param comment
	 * @param resourceUrl
	 * @return textFigure
	 */
	protected IFigure createCommentTextFigure(final Comment comment, String resourceUrl, ResourceManager resourceManager) {
		// Stored in the field that getTextFigure, the setters and refresh use, so an override must
		// assign text as well.
		this.text = new CommentTextFigure(comment, resourceUrl,control, viewer, resourceManager);		
		return text;
	}

	
	/**************************************
	 * Mouse over related methods
	 **************************************/	
	
	public boolean isMouseOver() {
		return this.mouseOver;
	}

	public void setMouseOver(boolean isMouseOver) {		
		this.mouseOver = isMouseOver;
		// Repaint makes commentGroup's paint read the new flag.
		repaint();
		getTextFigure().setMouseOver(isMouseOver);
	}
	
	/**
	 * 
	 * @return true if selected. false if not selected.
	 */
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * 
	 * @return the header figure
	 */
	public Figure getHeaderFigure() {
		return header;
	}
	
	/**
	 * 
	 * @return the byline figure
	 */
	protected CommentBylineFigure getBylineFigure() {
		return byline;
	}
	
	/**
	 * Returns the subject figure
	 */
	protected CommentSubjectFigure getSubjectFigure() {
		return subject;
	}
	
	
	public void setSelected(boolean selected) {
		this.selected = selected; 
		repaint();
		// The text figure goes transparent while selected so the selection fill behind it shows,
		// and opaque again when deselected.
		getTextFigure().setOpaque(!selected);
		getTextFigure().setSelected(selected);
	}

	/**
	 * Only the three child figures get the new comment data; the border and separator chosen at
	 * construction stay as they are.
	 */
	protected void refresh(Comment comment, String resoureUrl) {
		//refresh byline, subject, text
		byline.refresh(comment, resoureUrl);
		subject.refresh(comment);
		text.refresh(comment, resoureUrl);
	}
	
}

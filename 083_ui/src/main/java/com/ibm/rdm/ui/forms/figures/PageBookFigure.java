/*
 * Shows a stack of PageFigures in a bordered box under a header. The body lays all pages out side
 * by side and shifts them so that only the page at activePage fills it, while the header title
 * shows that page's name. pushPage and popPage move activePage by one, put a back link showing the
 * previous title into the header or take it out, and wrap the change in a draw2d Animation.
 * setActivePage jumps to a page without animation. Dragging the header moves the active shell.
 */
package com.ibm.rdm.ui.forms.figures;

import java.util.Iterator;

import com.ibm.rdm.ui.forms.Messages;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Animation;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Owns a drawable area that is made up of pages
 */

public class PageBookFigure extends Figure
{
	static final int R1 = 5;
	static final int R2 = 2;
	
	/**
	 * Lays the pages out side by side, shifted so that the active page fills the client area
	 */
	class PagesLayout extends StackLayout
	{
		/**
		 * Every child gets the full client area, and the first child starts activePage widths to
		 * the left. For example, with width 400 and activePage 2 the children land at x-800,
		 * x-400, x and x+400, so child 2 fills the area.
		 */
		public void layout(IFigure parent) {
			Rectangle r = parent.getClientArea();
			r.x -= r.width * activePage;
			for (Iterator i = parent.getChildren().iterator(); i.hasNext();) {
				IFigure child = (IFigure) i.next();
				child.setBounds(r);
				r.x += r.width;
			}
		}
	}
	
	/**
	 * Index of the shown page among body's children; popPage can leave it at -1.
	 */
	int activePage;
	Clickable goBack;
	IFigure head, body, foot;
	CustomLabel title, backTitle;
	
	
	/**
	 * Creates an empty PageBook
	 */
	public PageBookFigure() {
		setLayoutManager(new BorderLayout());
		
		add(head = new Figure(), BorderLayout.TOP);
		add(body = new Figure() {
			// When this add makes the child count reach activePage + 1, the added figure is cast
			// to PageFigure and its name becomes the title. With activePage 0, the first page
			// added titles the header.
			public void add(IFigure figure, Object constraint, int index) {
				super.add(figure, constraint, index);
				if (getChildren().size() - 1 == activePage)
					title.setText(((PageFigure)figure).getName());
			}
		}, BorderLayout.CENTER);
		
		// goBack wraps backTitle, so backTitle's text is the back link. goBack sits in the header
		// only while a pushed page is shown.
		goBack = new Clickable(backTitle = new CustomLabel());
		goBack.setCursor(Cursors.HAND);
		
		head.setLayoutManager(new BorderLayout());
		head.addLayoutListener(ParabolicAnimator.INSTANCE);
		HeaderBackground b = new HeaderBackground();
		head.setBorder(b);
		
		head.add(title = new CustomLabel(), BorderLayout.LEFT);
		title.setFont(Resources.H1);
		// Width 0 leaves the width to the BorderLayout; the header is 23 pixels high.
		head.setPreferredSize(new Dimension(0, 23));

		head.addMouseListener(new MouseListener() {
			public void mousePressed(MouseEvent me) {
				// The press point is kept in figure coordinates; a null value means no drag is in
				// progress.
				originalPosition = new Point(me.x, me.y);
			}

			public void mouseReleased(MouseEvent me) {
				originalPosition = null;
			}

			public void mouseDoubleClicked(MouseEvent me) {
			}
		});
		
		head.addMouseMotionListener(new MouseMotionListener() {

			public void mouseDragged(MouseEvent me) {
				if(originalPosition == null) 
					return;

				// The drag point is mapped from the shell's coordinates to display coordinates,
				// and the press point is subtracted from it to get the shell's new origin.
				Shell shell = Display.getCurrent().getActiveShell();

				org.eclipse.swt.graphics.Point dragLoc = Display.getCurrent().map(shell, null, me.x, me.y);

				shell.setLocation(dragLoc.x - originalPosition.x, dragLoc.y - originalPosition.y);
			}

			public void mouseEntered(MouseEvent me) {
			}

			public void mouseExited(MouseEvent me) {
			}

			public void mouseHover(MouseEvent me) {
			}

			public void mouseMoved(MouseEvent me) {
			}
			
		});
		
		setBackgroundColor(ColorConstants.button);
		setOpaque(true);
		setBorder(new AbstractBorder() {
			public Insets getInsets(IFigure figure) {
				// Reserves one pixel on every side for the frame drawn below.
				return new Insets(1);
			}
			public void paint(IFigure figure, Graphics g, Insets insets) {
				Rectangle r = figure.getBounds().getCopy();
				// The top edge lands one pixel above the bounds, and the reduced width puts the
				// right edge on the last column inside them.
				r.y--;
				r.width--;
				g.setForegroundColor(ColorConstants.buttonDarker);
				g.drawRectangle(r);
			}
		});
		
		body.setLayoutManager(new PagesLayout());
		body.addLayoutListener(ParabolicAnimator.INSTANCE);
	}
	
	
	
	/**
	 * Add a listener which gets fired when a back button is pressed
	 * @param listener
	 */
	public void addBackListener(ActionListener listener) {
		goBack.addActionListener(listener);
	}
	
	/** 
	 * Gets the body of the PageBook which should contain PageFigures
	 */
	public IFigure getBody() {
		return body;
	}
	
	/**
	 * Pops the top PageFigure of this PageBook's page stack
	 */
	public void popPage() {
		// Unlike pushPage, the title shift and goBack's new bounds come after markBegin. goBack is
		// stretched over the whole header and is removed only after the animation has run.
		Animation.markBegin();
		activePage--;
		head.revalidate();
		body.revalidate();

		title.translate(title.getBounds().width, 0);
		goBack.setBounds(head.getBounds());
		Animation.run();
		head.remove(goBack);
		// At -1 no page is active and the title keeps its text.
		if (activePage >= 0) {
			PageFigure top = (PageFigure)body.getChildren().get(activePage);
			title.setText(top.getName());
		}
	}

	/**
	 * Pushes the next PageFigure onto this PageBook's page stack
	 */
	public void pushPage() {
		// Validating first makes the title bounds current before goBack copies them. A page must
		// already exist at activePage + 1 in body.
		validate();
		PageFigure next = (PageFigure) (body.getChildren().get(activePage + 1));
		head.add(goBack, BorderLayout.LEFT);
		goBack.setBounds(title.getBounds());
		backTitle.setText(NLS.bind(Messages.PageBookFigure_Back_Title, title.getText()));
		title.setText(next.getName());
			
		// The title is shifted right by its own width before markBegin records the starting
		// positions, so the animation starts with the new title offset.
		title.translate(title.getBounds().width, 0);
		Animation.markBegin();
		activePage++;
		body.revalidate();
		head.revalidate();
		Animation.run(300);
	}	
		
	/**
	 * Sets the active PageFigure index. 
	 * @param index
	 */
	public void setActivePage(int index) {
		// There is no animation here; the index must name an existing body child. Any back link is
		// removed.
		activePage = index;
		if (goBack.getParent() != null)
			head.remove(goBack);
		PageFigure top = (PageFigure)body.getChildren().get(activePage);
		title.setText(top.getName());		
	}
	
	private Point originalPosition;
	
}

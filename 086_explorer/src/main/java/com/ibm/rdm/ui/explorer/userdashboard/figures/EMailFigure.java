/*
 * Shows a name as a hyperlink-style label and, when the label is pressed, pops up an SWT context
 * menu beside it whose one action sends e-mail to the stored address with the stored subject.
 * Listeners on the label drive two things: the hover state, which the inner label class paints as
 * a colour change plus underline, and the menu. Motion events are also passed on to this figure's
 * parent. A new menu is built on every press, replaces any earlier one still showing, and is
 * disposed after it hides.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.actions.IEmailProvider;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardColorConstants;

import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class EMailFigure extends Figure {
	
	/**
	 * The only child; its bounds are both the hit area for opening the menu and the anchor for
	 * placing it.
	 */
	private HyperlinkLabel userLabel;
	/**
	 * Must be the Canvas hosting this figure, because showMenu casts it to Canvas to convert
	 * coordinates and to parent the menu.
	 */
	private Control control;
	private String address;
	private String subject;
	private String label;
	/**
	 * The menu currently shown, or null before the first press; replaced on each press.
	 */
	private MenuManager manager;
	/**
	 * Adapted to an e-mail action provider each time the menu is built.
	 */
	private Repository repo;

	private MouseListener mouseListener = new MouseListener() {
		public void mouseDoubleClicked(MouseEvent me) {
			// Events outside the label's bounds return early and are left unconsumed.
			if(!userLabel.getBounds().contains(new Point(me.x, me.y))) {
				return;				
			}
			showMenu();
			me.consume();
		}

		public void mouseReleased(MouseEvent me) {
			// Clears the pressed look on release and repaints, so the label leaves the light-grey
			// armed colour.
			userLabel.setArmed(false);
			userLabel.repaint();
			me.consume();
		}

		public void mousePressed(MouseEvent me) {
			// a single press opens the menu as well
			mouseDoubleClicked(me);
		}
	};
	/**
	 * Sets the label's hover flag and repaints it, then forwards every motion event to this
	 * figure's parent so the parent still receives them.
	 */
	private MouseMotionListener mouseMotionListener = new MouseMotionListener() {
		public void mouseEntered(MouseEvent me) {
			userLabel.setMouseOver(true);
			userLabel.repaint();
			getParent().handleMouseEntered(me);
		}

		public void mouseExited(MouseEvent me) {
			userLabel.setMouseOver(false);
			userLabel.repaint();
			getParent().handleMouseExited(me);
		}

		public void mouseDragged(MouseEvent me) {
			getParent().handleMouseDragged(me);
		}

		public void mouseHover(MouseEvent me) {
			getParent().handleMouseHover(me);
		}

		public void mouseMoved(MouseEvent me) {
			getParent().handleMouseMoved(me);
		}
	};

	public EMailFigure(String label, String address, String subject, Control control, ResourceManager resourceManager, Repository repo) {
		this.label = label;
		this.address = address;
		this.subject = subject;
		this.control = control;
		this.repo = repo;
		setLayoutManager(new ToolbarLayout(true));	

		userLabel = new HyperlinkLabel(label);
		userLabel.setOpaque(false);
		userLabel.setLabelAlignment(PositionConstants.LEFT);
		userLabel.setForegroundColor(resourceManager.createColor(UserDashboardColorConstants.SECTION_TEXT_BLUE_FONT));
		add(userLabel);		
		
		// Hand cursor and no focus, so the figure behaves like a link rather than a focusable
		// control.
		setCursor(Cursors.HAND);
		setRequestFocusEnabled(false);
		setFocusTraversable(false);

		// Listeners go on the label, not on this figure, so only the label area reacts.
		userLabel.addMouseListener(mouseListener);
		userLabel.addMouseMotionListener(mouseMotionListener);
	}
	

	
	private void showMenu() {
		userLabel.setArmed(false);
		userLabel.repaint();
		// The anchor is the label's bottom-left corner moved 18 pixels right, e.g. (0, 20) becomes
		// (18, 20). It is made absolute within the canvas and then converted to display
		// coordinates, which is what the SWT menu location expects.
		Point pt = new Point(userLabel.getBounds().getBottomLeft());
		pt.translate(18, 0);

		// convert point to SWT relative structure
	    translateToAbsolute(pt);
		// The canvas is used both for the coordinate conversion and as the parent control of the
		// new menu.
		Canvas canvas = (Canvas)control;
		org.eclipse.swt.graphics.Point point = 
			canvas.toDisplay(pt.x, pt.y);
		
		// clean up existing if appropriate
		if(manager != null && manager.isVisible()) {
			// An earlier menu that is still showing is hidden and then disposed, so only one menu
			// is open at a time.
			manager.setVisible(false);
			manager.dispose();
		}
		
		// show context menu
		manager = new UserActionMenu(address, subject);
		manager.createContextMenu(canvas);
		manager.getMenu().setLocation(point);
		manager.getMenu().setVisible(true);
		
		// dispose on hide
		manager.getMenu().addMenuListener(new MenuAdapter() {
			public void menuHidden(MenuEvent e) {
				// asyncExec defers disposal until after the hide notification has finished,
				// instead of running it inside that notification.
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						manager.dispose();
					}});
			}});

	}

	/**
	 * Context menu holding exactly one e-mail action, built from the address and subject it is
	 * given.
	 */
	class UserActionMenu extends MenuManager {

		public UserActionMenu(String email, String title) {
			super("UserActionMenu");
			add(createEmailAction(email, title));
		}
		
		protected IAction createEmailAction(String email, String title) {  
			
			// The action comes from the platform adapter manager for the repository, so the
			// adapter registered for that repository decides how the mail is sent.
			IEmailProvider action = Platform.getAdapterManager().getAdapter(repo, IEmailProvider.class);
			
			action.setSubject(title);
			action.setToAddress(email);
								
			return action;
		}
	}
	
	
	/**
	 * Label that paints its own pressed and hover states. Armed draws light grey; hover draws the
	 * platform hyperlink colour plus an underline; otherwise the label's own foreground is used.
	 */
	class HyperlinkLabel extends org.eclipse.draw2d.Label {
		
		private boolean armed;
		private boolean mouseOver;

		public HyperlinkLabel(String text) {
			super(text);
		}
		
		protected void paintFigure(Graphics g) {			
			if(isEnabled() && isArmed()) {
				// test for armed to prevent hover happening when mouse down
				g.setForegroundColor(ColorConstants.lightGray);
			}
			else if(isEnabled() && isMouseOver()) {
				g.setForegroundColor(JFaceColors.getHyperlinkText(null));
			};
			
			super.paintFigure(g);
			
			// handle mouseover underline
			if(isEnabled() && isMouseOver() && getText().length() > 0) {
				// The underline is drawn at text top plus font height minus leading plus 1, across
				// the width of the shown (possibly truncated) text. For example, text top 4,
				// height 15 and leading 2 give y = 18.
				Point offset = getTextBounds().getLocation();
				Dimension d = getSubStringTextSize();
				FontMetrics fm = FigureUtilities.getFontMetrics(getFont());
				offset.y += fm.getHeight() - fm.getLeading() + 1;			
				g.drawLine(offset, offset.getTranslated(d.width, 0));
			}		
		}
		
		public boolean isArmed() {
			return armed;
		}
		
		public void setArmed(boolean armed) {
			this.armed = armed;
		}

		public boolean isMouseOver() {
			return mouseOver;
		}
		public void setMouseOver(boolean mouseOver) {
			this.mouseOver = mouseOver;
		}
	}

}

package com.ibm.rdm.ui.figures;

import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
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
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Clickable link showing a user's name, with a user hover figure as its tooltip. Clicks notify the
 * registered action listeners, except when the user is the current repository user.
 */
public class LinkedUserFigure extends Figure {

	public static Color DEFAULT_LINK_COLOR = new Color(null, 49,106,197);
	private HyperlinkLabel userLabel;
	private ResourceManager resourceManager;
	private boolean isResourceManagerLocal;
	private Set<ActionListener> actionListeners;
	private Figure hoverFigure;
	
	/**
	 * Use this constructor for quick and dirty, non-performance-critical scenarios.
	 * It instantiates a new {@link LocalResourceManager} instance backed by the
	 * JFace resources.
	 * <div style="padding: 1em; border-left: 5px solid red"><strong>REMEMBER:</strong>
	 * Make sure to dispose of the resource manager when finished with it in order to
	 * avoid memory leaks!  Since this constructor instantiates the resource manager,
	 * this class will automatically dispose of the resource manager upon receiving a
	 * call to {@link Figure#removeNotify()}.
	 * </div>
	 */
	public LinkedUserFigure(User user) {
		// The flag is set only here, so only a manager created by this constructor is disposed in
		// removeNotify.
		this(user, new LocalResourceManager(JFaceResources.getResources()));
		this.isResourceManagerLocal = true;
	}
	
	/**
	 * 
	 * @param user the user the link shows
	 * @param resourceManager Use this resource manager to manage any figure resources
	 * (Colors, Fonts, etc.).
	 */
	public LinkedUserFigure(User user, ResourceManager resourceManager) {
		setLayoutManager(new StackLayout());
		actionListeners = new HashSet<ActionListener>();
		this.resourceManager = resourceManager;
		userLabel = new HyperlinkLabel(getUserString(user));
		userLabel.setOpaque(false);
		this.userLabel.setLabelAlignment(PositionConstants.LEFT);
		userLabel.setForegroundColor(DEFAULT_LINK_COLOR);
		setOpaque(false);
		
		add(userLabel);
		// The hover figure shares this figure's resource manager, so it must not outlive this
		// figure when that manager is local.
		this.hoverFigure = new UserHoverFigure(user, resourceManager);
		setToolTip(hoverFigure);
		setCursor(Cursors.HAND);
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		// The current user's own name is shown disabled with an arrow cursor and does not act as a
		// link.
		if (isCurrentUser(user)) {
			this.userLabel.setEnabled(false);
			setCursor(Cursors.ARROW);
		}
		// Disabled figures and the current user pass their events to the parent without consuming
		// them. Otherwise the event is consumed so the parent does not handle the same click.
		addMouseListener(new MouseListener() {

			public void mouseDoubleClicked(MouseEvent me) {
				if (!isEnabled() || isCurrentUser(user)) {
					getParent().handleMouseDoubleClicked(me);
					return;
				}
				userLabel.setArmed(false);
				userLabel.repaint();	
				ActionEvent event = new ActionEvent(me.getSource());
				// A HashSet holds the listeners, so each listener is registered once and the order
				// of notification is not defined.
				for(ActionListener listener : actionListeners) {
					listener.actionPerformed(event);
				}

				me.consume();
			}

			// Release fires the action only after a press on this figure; a double click fires it
			// in place of the release that follows it.
			public void mouseReleased(MouseEvent me) {
				if (!isEnabled() || isCurrentUser(user)) {
					getParent().handleMouseReleased(me);
					return;
				}
				boolean armed = userLabel.isArmed();
				userLabel.setArmed(false);
				userLabel.repaint();	
				if (armed) {
					ActionEvent event = new ActionEvent(me.getSource());
					for(ActionListener listener : LinkedUserFigure.this.actionListeners) {
						listener.actionPerformed(event);
					}
				}

				me.consume();
			}

			public void mousePressed(MouseEvent me) {
				if (!isEnabled() || isCurrentUser(user)) {
					getParent().handleMousePressed(me);
					return;
				}
				// Armed state makes the label paint light gray until the mouse is released.
				userLabel.setArmed(true);
				userLabel.repaint();	
				
				me.consume();
			}
			
		});
		
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseEntered(MouseEvent me) {
				hoverFigure.setVisible(true);
				userLabel.setMouseOver(true);
				userLabel.repaint();		
				getParent().handleMouseEntered(me);
			}
			public void mouseExited(MouseEvent me) {
				hoverFigure.setVisible(false);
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
		});
	}
	
	protected String getUserString(User user) {
		return user.getName();
	}

	public void addActionListener(ActionListener listener) {
		actionListeners.add(listener);
	}

	/**
	 * Same as the three-argument form with no menu to override.
	 */
	public ActionListener addShowMenuActionListener(final MenuManager manager, final Control control) {
		return addShowMenuActionListener(manager, control, null);
	}

	/**
	 * Shows the menu below the link; while it is shown, the items of
	 * menuToOverride are taken out and put back once the menu is hidden.
	 */
	public ActionListener addShowMenuActionListener(final MenuManager manager, final Control control, final MenuManager menuToOverride) {
		ActionListener actionListener = new ActionListener() {
			
			IContributionItem[] items;
			
			public void actionPerformed(ActionEvent event) {
				// Anchors the menu 18 pixels to the right of this figure's bottom-left corner,
				// converted to absolute and then display coordinates. The control must be a Canvas
				// or the cast fails.
				Point pt = new Point(getBounds().getBottomLeft()); 
				pt.translate(18,0); 
				translateToAbsolute(pt);
				Canvas canvas = (Canvas) control;
				org.eclipse.swt.graphics.Point point = canvas.toDisplay(pt.x, pt.y);
				
				manager.createContextMenu(canvas);
				manager.getMenu().setLocation(point);				
				manager.getMenu().setVisible(true);
				// The manager is disposed asynchronously, after the hide event has finished. Saved
				// items go back into menuToOverride in their original order.
				manager.getMenu().addMenuListener(new MenuAdapter() {
					public void menuHidden(MenuEvent e) {
						Display.getCurrent().asyncExec(new Runnable() {
							public void run() {
								manager.dispose();
							}
						});
						if (menuToOverride != null && items != null) {
							for (IContributionItem item : items) {
								menuToOverride.add(item);
							}
							items = null;
						}	
					}
				});

				// When menuToOverride is empty, nothing is saved and nothing is removed. Saved
				// items are put back once, by the first hide listener, so a second listener on the
				// same menu adds nothing.
				if (menuToOverride != null) {
					IContributionItem[] items = menuToOverride.getItems();
					if (items.length == 0) {
						return;
					}
					this.items = items;
					menuToOverride.removeAll();
				}
			}
		};

		addActionListener(actionListener);
		return actionListener;
	}
	
	
	public void removeActionListener(ActionListener listener) {
		actionListeners.remove(listener);
	}

	public void removeNotify() {
		if (this.isResourceManagerLocal)
			this.resourceManager.dispose();
		
		super.removeNotify();
	}

	/**
	 * Compares against the default repository's user id. The user must have a non-null id, or
	 * equals throws.
	 */
	private boolean isCurrentUser(User user) {
		String currentUser = RepositoryList.getInstance().getDefaultRepository().getUserId();
		return user.getUserId().equals(currentUser);
	}
	
	public void setForegroundColor(Color fg) {
		userLabel.setForegroundColor(fg);
	}

	private class HyperlinkLabel extends Label {

		private boolean armed;
		private boolean mouseOver;
		
		public HyperlinkLabel() {
			super();
		}
		
		public HyperlinkLabel(String string) {
			super(string);
		}
		public HyperlinkLabel(String string, Image image) {
			super(string, image);
		}

		
		@Override
		protected void paintFigure(Graphics g) {
			if (isEnabled() && isArmed()) {
				g.setForegroundColor(ColorConstants.lightGray);
			} else if (isEnabled() && isMouseOver()) {
				g.setForegroundColor(JFaceColors.getHyperlinkText(null));
			}
			
			super.paintFigure(g);
			// Underline sits one pixel below font height minus leading, measured from the top of
			// the text bounds, and spans the width of the drawn text.
			if (isEnabled() && isMouseOver() && getText().length() > 0) {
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

package com.ibm.rdm.gef;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Lays a sidebar out beside a main control, in the manner of a flyout palette. The sidebar is
 * docked on the east or west side and separated from the main control by a sash: clicking the
 * sash opens or collapses the sidebar, and dragging it while the sidebar is open changes the
 * sidebar's width. Dock location, state and width are kept in {@link FlyoutPreferences}.
 * <p>
 * The sidebar is in one of four states: collapsed (only the sash shows), expanded (the sidebar
 * flies out over the main control and collapses when the main control is clicked), pinned open
 * (the sidebar sits beside the main control) or hidden (neither sidebar nor sash shows).
 * </p>
 */
public class InternalFlyoutSidebarComposite extends Composite {

	/**
	 * Where the sidebar keeps its dock location, state and width.
	 */
	public interface FlyoutPreferences {
		int getDockLocation();

		int getSidebarState();

		int getSidebarWidth();

		void setDockLocation(int location);

		void setSidebarState(int state);

		void setSidebarWidth(int width);
	}

	/**
	 * Creates the sidebar's control.
	 */
	public interface SidebarProvider {
		Control createSidebar(Composite parent);
	}

	/**
	 * Single bits, so isInState can test several states at once with a mask.
	 */
	protected static final int STATE_EXPANDED = 1;
	protected static final int STATE_COLLAPSED = 2;
	protected static final int STATE_PINNED_OPEN = 4;
	protected static final int STATE_HIDDEN = 8;

	private static final int DEFAULT_SIDEBAR_WIDTH = 250;
	/**
	 * Stored and dragged widths are clamped to 20–500 pixels; a stored width of 0 or less means
	 * the default 250.
	 */
	private static final int MIN_SIDEBAR_WIDTH = 20;
	private static final int MAX_SIDEBAR_WIDTH = 500;
	/**
	 * The sash shows in every state but hidden.
	 */
	private static final int SASH_WIDTH = 9;

	private final SidebarProvider provider;
	private final FlyoutPreferences prefs;

	private final Composite sidebarContainer;
	private final Canvas sash;
	private Control sidebar;
	private Control graphicalControl;

	private int dock;
	private int sidebarState;
	private int sidebarWidth;

	/** the sash position and width where a drag started, or null when not dragging */
	private Point dragStart;
	private int dragStartWidth;
	/**
	 * Tells a click from a drag on mouse up: any horizontal movement makes it a drag.
	 */
	private boolean dragged;

	private final Listener collapseOnClick = new Listener() {
		public void handleEvent(Event event) {
			// Only the flying-out sidebar collapses on a click in the main control; a pinned one
			// stays.
			if (isInState(STATE_EXPANDED)) {
				setState(STATE_COLLAPSED);
			}
		}
	};

	public InternalFlyoutSidebarComposite(Composite parent, int style, SidebarProvider provider,
			FlyoutPreferences preferences) {
		super(parent, style);
		this.provider = provider;
		this.prefs = preferences;

		sidebarContainer = new Composite(this, SWT.NONE);
		sidebarContainer.setLayout(new FillLayout());
		sash = createSash();

		dock = prefs.getDockLocation();
		// Any stored location other than east or west falls back to east.
		if (dock != PositionConstants.EAST && dock != PositionConstants.WEST)
			dock = PositionConstants.EAST;
		sidebarWidth = prefs.getSidebarWidth();
		if (sidebarWidth <= 0)
			sidebarWidth = DEFAULT_SIDEBAR_WIDTH;
		sidebarWidth = clampWidth(sidebarWidth);

		addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				// Lays the children out on every resize, since this composite's own layout method
				// places them.
				layout(true);
			}
		});
		// sidebarState starts at 0, so setState always applies the stored state; the sidebar
		// control is created only if that state shows it.
		updateState(null);
	}

	private static int clampWidth(int width) {
		return Math.max(MIN_SIDEBAR_WIDTH, Math.min(MAX_SIDEBAR_WIDTH, width));
	}

	private Canvas createSash() {
		final Canvas canvas = new Canvas(this, SWT.NONE);
		canvas.addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event event) {
				paintSash(event.gc, canvas.getClientArea());
			}
		});
		canvas.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				// Only the left button starts a click or drag.
				if (event.button != 1)
					return;
				// Display coordinates, since the sash itself moves while it is dragged.
				dragStart = canvas.toDisplay(event.x, event.y);
				dragStartWidth = sidebarWidth;
				dragged = false;
			}
		});
		canvas.addListener(SWT.MouseMove, new Listener() {
			public void handleEvent(Event event) {
				// A collapsed sidebar has no width to change; movement is ignored and mouse up
				// still counts as a click.
				if (dragStart == null || isInState(STATE_COLLAPSED))
					return;
				Point now = canvas.toDisplay(event.x, event.y);
				int delta = now.x - dragStart.x;
				if (delta == 0)
					return;
				dragged = true;
				// Dragging towards the docked side narrows the sidebar.
				int width = dock == PositionConstants.EAST ? dragStartWidth - delta : dragStartWidth + delta;
				// Example: docked east at 250, dragging 30 pixels right gives 220.
				setSidebarWidth(width);
			}
		});
		canvas.addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event event) {
				// A mouse up without a mouse down on the sash does nothing.
				boolean click = dragStart != null && !dragged;
				dragStart = null;
				if (click) {
					// A click opens a collapsed sidebar pinned, and collapses it from any other
					// state, expanded included.
					setState(isInState(STATE_COLLAPSED) ? STATE_PINNED_OPEN : STATE_COLLAPSED);
				}
			}
		});
		canvas.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE));
		return canvas;
	}

	/**
	 * Draws a small arrow pointing the way the sidebar moves on a click.
	 */
	private void paintSash(GC gc, Rectangle area) {
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		gc.fillRectangle(area);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawLine(area.x, area.y, area.x, area.y + area.height);
		gc.drawLine(area.x + area.width - 1, area.y, area.x + area.width - 1, area.y + area.height);
		// Docked east, a collapsed sidebar's arrow points west and an open one's east; docked
		// west, the reverse.
		boolean pointsWest = (dock == PositionConstants.EAST) == isInState(STATE_COLLAPSED);
		int cx = area.x + area.width / 2;
		// The arrow sits 12 pixels below the top and is 4 pixels wide and 8 high.
		int cy = area.y + 12;
		int[] arrow = pointsWest ? new int[] { cx + 2, cy - 4, cx - 2, cy, cx + 2, cy + 4 }
				: new int[] { cx - 2, cy - 4, cx + 2, cy, cx - 2, cy + 4 };
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
		gc.fillPolygon(arrow);
	}

	/**
	 * @return true when the sidebar is in one of the given states (a mask of state bits)
	 */
	protected boolean isInState(int state) {
		return (sidebarState & state) != 0;
	}

	public void layout(boolean changed) {
		// The constructor's updateState reaches here before any main control is set.
		if (graphicalControl == null || graphicalControl.isDisposed())
			return;
		Rectangle area = getClientArea();
		boolean sashVisible = !isInState(STATE_HIDDEN);
		boolean sidebarVisible = isInState(STATE_EXPANDED | STATE_PINNED_OPEN);
		int sashWidth = sashVisible ? SASH_WIDTH : 0;
		// Example: client width 200 leaves 191 beside the sash, so a 250 sidebar is cut to 191.
		int width = sidebarVisible ? Math.min(sidebarWidth, Math.max(0, area.width - sashWidth)) : 0;
		// A pinned sidebar takes its room from the main control; a flying-out one covers it.
		int taken = sashWidth + (isInState(STATE_PINNED_OPEN) ? width : 0);
		// Example: width 800, sidebar 250: pinned leaves 800-9-250 = 541 for the main control,
		// expanded 791.
		int mainWidth = Math.max(0, area.width - taken);

		sash.setVisible(sashVisible);
		sidebarContainer.setVisible(sidebarVisible);
		if (dock == PositionConstants.EAST) {
			graphicalControl.setBounds(area.x, area.y, mainWidth, area.height);
			// Docked east, sash and sidebar sit flush against the right edge.
			int sashX = area.x + area.width - sashWidth - width;
			sash.setBounds(sashX, area.y, sashWidth, area.height);
			sidebarContainer.setBounds(sashX + sashWidth, area.y, width, area.height);
		} else {
			sidebarContainer.setBounds(area.x, area.y, width, area.height);
			sash.setBounds(area.x + width, area.y, sashWidth, area.height);
			// When expanded, taken is only the sash, so the sidebar at the left edge covers the
			// main control.
			graphicalControl.setBounds(area.x + taken, area.y, mainWidth, area.height);
		}
		if (isInState(STATE_EXPANDED)) {
			// The flying-out sidebar and its sash must be drawn above the main control they
			// overlap.
			sidebarContainer.moveAbove(graphicalControl);
			sash.moveAbove(graphicalControl);
		}
		sash.redraw();
		sidebarContainer.layout(changed);
	}

	/**
	 * Sets the main control, a child of this composite, that the sidebar is laid out beside.
	 */
	public void setGraphicalControl(Control graphicalControl) {
		// Unhooked from the old control, so a replaced control no longer collapses the sidebar.
		if (this.graphicalControl != null && !this.graphicalControl.isDisposed())
			this.graphicalControl.removeListener(SWT.MouseDown, collapseOnClick);
		this.graphicalControl = graphicalControl;
		if (graphicalControl != null)
			graphicalControl.addListener(SWT.MouseDown, collapseOnClick);
		layout(true);
	}

	private void setSidebarWidth(int width) {
		width = clampWidth(width);
		// Skips the preference write and layout when clamping leaves the width as it was, e.g.
		// dragging past 500.
		if (width == sidebarWidth)
			return;
		sidebarWidth = width;
		prefs.setSidebarWidth(width);
		layout(true);
	}

	/**
	 * Moves the sidebar into the given state. The sidebar control is created the first time the
	 * sidebar shows. Every state but the transient expanded one is stored in the preferences.
	 */
	public void setState(int newState) {
		if (sidebarState == newState)
			return;
		sidebarState = newState;
		// Created on first showing and kept; collapsing or hiding only hides its container.
		if (sidebar == null && isInState(STATE_EXPANDED | STATE_PINNED_OPEN)) {
			sidebar = provider.createSidebar(sidebarContainer);
		}
		// Expanded is not stored, so the next start restores the last collapsed, pinned or hidden
		// state.
		if (newState != STATE_EXPANDED) {
			prefs.setSidebarState(newState);
		}
		layout(true);
	}

	/**
	 * Applies the given state, or the state stored in the preferences when <code>null</code>. A
	 * missing or unknown stored state collapses the sidebar.
	 */
	protected void updateState(Integer state) {
		int newState = state != null ? state.intValue() : prefs.getSidebarState();
		// Only a single state bit is accepted; a combined mask collapses the sidebar too.
		if (newState != STATE_EXPANDED && newState != STATE_COLLAPSED && newState != STATE_PINNED_OPEN
				&& newState != STATE_HIDDEN) {
			newState = STATE_COLLAPSED;
		}
		setState(newState);
	}
}

/*
 * A collapsible sidebar section: a Canvas holding a painted title strip with the client control
 * placed underneath it. SidebarSectionLayout gives the title a fixed 24-pixel height and adds the
 * client's height only while the section is expanded. Mouse events on the title drive the hover
 * repaint and expansion, and expansion notifies IExpansionListeners before and after the state
 * flips. setClient has to run before the first layout or size query, because the layout reads the
 * client directly.
 */
package com.ibm.rdm.platform.ui.sidebar;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ILayoutExtension;
import org.eclipse.ui.forms.widgets.SizeCache;

/*
 * This class represents a section in the sidebar navigation
 */
public class SidebarSectionComposite extends Canvas{
	/**
	 * These are static, so every section shares them; the hover pair replaces the normal gradient
	 * only while the pointer is over a collapsed title.
	 */
	private static Color titleGradientTop = new Color(null, 234, 241, 252);
	private static Color titleGradientBottom = new Color(null, 227, 236, 251);	
	private static Color titleGradientTopHover = new Color(null, 253, 216, 134);
	private static Color titleGradientBottomHover = new Color(null, 254, 180, 86);
	private static Color titleStroke = new Color(null, 187, 210, 245);
	private static Color titleTextColor = new Color(null, 49, 106, 197);
	private static Color titleTextColorHover = new Color(null, 18, 54, 152);
	private static Font titleTextFont = new Font(null, "Tahoma", 8, SWT.NORMAL);
	private static Color titleStorkeSeperator = ColorConstants.white;
	/**
	 * Passed as the height hint to the title's size cache in both computeSize and layout, which
	 * fixes the strip's height.
	 */
	private static int titleHeight = 24;
	/**
	 * Origin of the arrow glyph, which spans x 5 to 11; titlePadding.x of 17 starts the label just
	 * to the right of it.
	 */
	private static Point arrowPadding = new Point(5, 8);
	private static Point titlePadding = new Point(17, 5);
	
	private ListenerList listeners = new ListenerList();
	/**
	 * Starts collapsed; only setExpanded changes this field and the client's visibility.
	 */
	private boolean expanded = false;
	private Control client;
	private Composite title;
	private String label;
	private boolean hover = false;
	
	/**
	 * Sizes through SizeCache wrappers, so repeated layouts reuse the measured sizes until a
	 * changed flag flushes them.
	 */
	private class SidebarSectionLayout extends Layout implements ILayoutExtension{

		private SizeCache titleCache = new SizeCache();
		private SizeCache clientCache = new SizeCache();
		
		public int computeMaximumWidth(Composite parent, boolean changed) {
			return computeSize(parent, -1, -1, changed).x;
		}
		
		/**
		 * A width hint of 0 asks for the narrowest width, while computeMaximumWidth passes no
		 * hint.
		 */
		public int computeMinimumWidth(Composite parent, boolean changed) {
			return computeSize(parent, 0, -1, changed).x;
		}
		
		/**
		 * Width comes from the title alone; height is 24 when collapsed or, for a client measuring
		 * 100, 24 + 100 = 124 when expanded.
		 */
		protected Point computeSize(Composite parent, int wHint, int hHint, boolean changed) {
			initCache(changed);
			Point result = titleCache.computeSize(wHint, titleHeight);
			if (expanded) {
				Point clientSize = clientCache.computeSize(wHint, -1);
				
				result.y += clientSize.y;
			}
			
			return result;
		}
		
		/**
		 * Rebinding on every call picks up a client replaced through setClient; a flush discards
		 * the cached sizes when changed is true.
		 */
		private void initCache(boolean shouldFlush) {
			if (!client.isDisposed()) {
				clientCache.setControl(client);
			}
			if (!title.isDisposed()) {
				titleCache.setControl(title);
			}
			
			if (shouldFlush) {
				titleCache.flush();
				clientCache.flush();
			}
		}

		protected void layout(Composite parent, boolean changed) {
			initCache(changed);
		    // use clientArea because we need our client to account for
			// margins
			Rectangle clientArea = parent.getClientArea();
			// The title is measured against the full client-area width, so the strip stretches
			// across the section.
			Point titleSize = titleCache.computeSize(clientArea.width, titleHeight);
			titleCache.setBounds(clientArea.x, clientArea.y, titleSize.x, titleSize.y);
			
			// A collapsed client is not positioned here; setExpanded has already hidden it.
			if (expanded) {
			    // position our client underneath the title
				clientCache.setBounds(clientArea.x, clientArea.y + titleSize.y, clientArea.width, clientArea.height - titleSize.y);				
			}
		}
    }
	
	/**
	 * One listener serves all three title events: clicks expand the section and enter/exit toggle
	 * the hover highlight.
	 */
	private Listener listener = new Listener(){
		public void handleEvent(Event event) {
			if(event.type == SWT.MouseDown){
				// Clicks only expand: once expanded, a click is ignored, and the section collapses
				// only through setExpanded(false).
				if ((expanded)) {
					return;
				}
				
				// Listeners get expansionStateChanging with the new state before the relayout and
				// expansionStateChanged after it.
				fireExpanding(!expanded, true);
				setExpanded(!expanded);
				fireExpanding(expanded, false);
				
			}else if(event.type == SWT.MouseEnter){
				// The paint listener reads hover, so the title is repainted at once to show or
				// drop the highlight.
				hover = true;
				title.redraw();
			}else if(event.type == SWT.MouseExit){
				hover = false;
				title.redraw();
			}
		}
	};
	
	public SidebarSectionComposite(Composite parent, int style){
		super(parent, style);
		setLayout(new SidebarSectionLayout());
		setBackground(ColorConstants.white);
		
		title = new Canvas(this, SWT.NONE);
		title.setBackground(ColorConstants.white);
		title.addListener(SWT.MouseDown, listener);
		title.addListener(SWT.MouseEnter, listener);
		title.addListener(SWT.MouseExit, listener);
		
		title.addPaintListener(new PaintListener(){
			public void paintControl(PaintEvent e) {
				Composite canvas = (Composite)e.widget;
				Point size = canvas.getSize();
				
				// The hover colors apply only while collapsed, since an expanded title ignores
				// clicks.
				if(hover && !expanded){
					e.gc.setForeground(titleGradientTopHover);
					e.gc.setBackground(titleGradientBottomHover);
				}else{
					e.gc.setForeground(titleGradientTop);
					e.gc.setBackground(titleGradientBottom);
				}
				// The vertical gradient starts at y=2, below the two top border lines.
				e.gc.fillGradientRectangle(0, 2, size.x, size.y-1, true);
				
				// White lines at rows 0, 2 and height-2, with stroke-colored lines at rows 1 and
				// height-1 between them, give a double border.
				e.gc.setForeground(titleStorkeSeperator);
				e.gc.drawLine(0, 0, size.x, 0);
				e.gc.drawLine(0, 2, size.x, 2);
				e.gc.drawLine(0, size.y-2, size.x, size.y-2);
				
				e.gc.setForeground(titleStroke);
				e.gc.drawLine(0, 1, size.x, 1);
				e.gc.drawLine(0, size.y-1, size.x, size.y-1);
				
				Color color = (hover && !expanded)? titleTextColorHover : titleTextColor;
				e.gc.setForeground(color);
				e.gc.setBackground(color);
				int x = arrowPadding.x;
				int y = arrowPadding.y;
				// Expanded draws a down-pointing triangle reaching y+7 under a bar at rows y+2 and
				// y+3; collapsed draws a right-pointing triangle from (x+3,y) to (x+6,y+3), behind
				// a bar at columns x+1 and x+2.
				if(isExpanded()){
					e.gc.drawLine(x+0,y+2,x+6,y+2);
					e.gc.drawLine(x+0,y+3,x+6,y+3);
					e.gc.fillPolygon(new int []{x+1,y+4,x+6,y+4,x+3,y+7});
				}else{					
					e.gc.drawLine(x+1,y+0,x+1,y+6);
					e.gc.drawLine(x+2,y+0,x+2,y+6);
					e.gc.fillPolygon(new int []{x+3,y+0,x+6,y+3,x+3,y+6});
				}

				e.gc.setFont(titleTextFont);
				// Drawn transparently so the gradient shows behind the text.
				e.gc.drawString(label,titlePadding.x,titlePadding.y,true);
			}
		});
	}
	
	public void addExpansionListener(IExpansionListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Returns early to skip building an event when no one listens; state is the new expansion
	 * value and before picks the changing or changed callback.
	 */
	private void fireExpanding(boolean state, boolean before) {
		int size = listeners.size();
		if (size == 0)
			return;

		ExpansionEvent e = new ExpansionEvent(this, state);

		Object[] listenerList = listeners.getListeners();
		for (int i = 0; i < size; i++) {
			IExpansionListener listener = (IExpansionListener) listenerList[i];
			if (before)
				listener.expansionStateChanging(e);
			else
				listener.expansionStateChanged(e);
		}
	}
	
	public Control getClient() {
		return client;
	}
	
	public boolean isExpanded() {
		return expanded;
	}

	public void removeExpansionListener(IExpansionListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Visibility is not set here; only setExpanded calls setVisible on the client.
	 */
	public void setClient(Control client) {
		this.client = client;
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}
	
	public void setExpanded(boolean expanded) {
		// Setting the current state again does nothing: no relayout and no repaint.
		if (this.expanded == expanded)
			return;

		this.expanded = expanded;
		if (client != null)
			client.setVisible(expanded);

		// Lays out this section's children again, then repaints the title so the arrow matches the
		// new state.
		layout();
		title.redraw();
	}

	public void setText(String text) {
		label = text;
		title.redraw();
	}
	
	public String getText() {
		return label;
	}
}

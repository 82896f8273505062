/*
 * A collapsible panel drawn by hand: a title canvas of fixed height, painted with a gradient
 * header and the label, and below it a client control shown only while expanded. The inner layout
 * caches the preferred sizes of both children and places the client under the title to fill the
 * remaining height. A mouse press on a collapsed title fires expansionStateChanging, expands the
 * panel, then fires expansionStateChanged. Calling setExpanded directly changes state and layout
 * without any events. Hover only alters the header colors while collapsed.
 */
package com.ibm.rdm.platform.ui.sidebar;

import org.eclipse.core.runtime.ListenerList;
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

public class SidebarSectionComposite extends Canvas {
	
	private class SidebarSectionLayout extends Layout implements ILayoutExtension {
		
    	private SizeCache titleCache = new SizeCache();
    	private SizeCache clientCache = new SizeCache();
		
    	/**
    	 * Width reported for unconstrained hints; the minimum uses a zero width hint instead.
    	 */
    	public int computeMaximumWidth(Composite parent, boolean changed) {
			return computeSize(parent, SWT.DEFAULT, SWT.DEFAULT, changed).x;
		}
		
		public int computeMinimumWidth(Composite parent, boolean changed) {
			return computeSize(parent, 0, SWT.DEFAULT, changed).x;
		}

		protected Point computeSize(Composite parent, int wHint, int hHint,
				boolean changed) {

			initCache(changed);
			
			// The title is sized at a fixed height hint of titleHeight. The client adds its height
			// only when expanded, so a collapsed section reports just its header.
			Point result = titleCache.computeSize(wHint, SidebarSectionComposite.titleHeight);
			
			if(expanded){
				Point clientSize = clientCache.computeSize(wHint, SWT.DEFAULT);
				result.y += clientSize.y;
			}
			
			return result;
		}
		
		/**
		 * Points the caches at the current controls on each call, since the client is set after
		 * construction, and flushes them when the caller reports changed content.
		 */
		private void initCache(boolean changed){
			clientCache.setControl(client);
			titleCache.setControl(title);
			
			if(changed){
				titleCache.flush();
				clientCache.flush();
			}
		}

		protected void layout(Composite parent, boolean changed) {
			
			initCache(changed);
			
			Rectangle clientArea = parent.getClientArea();
			
			Point titleSize = titleCache.computeSize(clientArea.width, SidebarSectionComposite.titleHeight);
			titleCache.setBounds(clientArea.x, clientArea.y, titleSize.x, titleSize.y);
			
			// The client fills everything under the title; when collapsed it keeps its old bounds
			// but is hidden by setExpanded.
			if(expanded)
				clientCache.setBounds(clientArea.x, clientArea.y + titleSize.y, clientArea.width, clientArea.height - titleSize.y);
		}
		
	}
	
	private static Color titleGradientTop = new Color(null, 231, 239, 248);
	private static Color titleGradientBottom = new Color(null, 211, 224, 241);
	private static Color titleGradientTopHover = new Color(null, 253, 216, 134);
	private static Color titleGradientBottomHover = new Color(null, 254, 180, 86);
	private static Color titleStroke = new Color(null, 124, 162, 237);
	private static Color titleStrokeExpanded = new Color(null, 169, 194, 237);
	private static Color titleTextColor = new Color(null, 67, 117, 197);
	private static Color titleTextColorHover = new Color(null, 18, 54, 152);
	private static Font titleTextFont = new Font(null, "Tahoma", 8, SWT.BOLD); //$NON-NLS-1$
	private static Color titleStorkeSeperator = new Color(null, 240, 240, 230);
	
	private static int titleHeight = 22;
	/**
	 * Offset of the label text from the title's top-left corner.
	 */
	private static Point titlePadding = new Point(6, 4);
	
	private ListenerList listeners = new ListenerList();
	
	private boolean expanded = false;
	private Control client;
	private Composite title;
	private String label;
	private boolean hover = false;

	private Listener listener = new Listener(){
		public void handleEvent(Event event) {
			if(event.type == SWT.MouseDown){
				// A press on an already expanded title is ignored, so a section cannot be
				// collapsed by clicking.
				if(expanded)
					return;
				fireExpanding(!expanded, true);
				setExpanded(!expanded);
				fireExpanding(expanded, false);
			}else if(event.type == SWT.MouseEnter){
				hover = true;
				title.redraw();
			}else if(event.type == SWT.MouseExit){
				hover = false;
				title.redraw();
			}
		}
	};
	
	public SidebarSectionComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new SidebarSectionLayout());

		title = new Canvas(this, SWT.NONE);
		title.addListener(SWT.MouseDown, listener);
		title.addListener(SWT.MouseEnter, listener);
		title.addListener(SWT.MouseExit, listener);
 		title.addPaintListener(new PaintListener(){
			public void paintControl(PaintEvent e) {
				Composite canvas = (Composite)e.widget;
				Point size = canvas.getSize();
				if( hover && !expanded ){
					e.gc.setForeground(titleGradientTopHover);
					e.gc.setBackground(titleGradientBottomHover);
				} else {
					e.gc.setForeground(titleGradientTop);
					e.gc.setBackground(titleGradientBottom);
				}
				// Rows 0 and 1 hold the separator and the top stroke, so the gradient starts at
				// row 2.
				e.gc.fillGradientRectangle(0, 2, size.x, size.y - 1, true);
				e.gc.setForeground(titleStorkeSeperator);
				e.gc.drawLine(0, 0, size.x, 0);
				e.gc.setForeground(titleStroke);
				e.gc.drawLine(0, 1, size.x, 1);
				// The bottom line keeps titleStroke from the line above unless the section is
				// expanded.
				if(expanded)
					e.gc.setForeground(titleStrokeExpanded);
				e.gc.drawLine(0, size.y - 1, size.x, size.y - 1);
				e.gc.setForeground( (hover && !expanded) ? titleTextColorHover : titleTextColor);
		
				e.gc.setFont(titleTextFont);
				e.gc.drawString(label, titlePadding.x, titlePadding.y, true);
			}			
		});

	}
	
	public void addExpansionListener(IExpansionListener listener) {
		this.listeners.add(listener);
	}
	
	private void fireExpanding(boolean state, boolean before){
		// Dispatches over a snapshot from getListeners; before selects expansionStateChanging,
		// otherwise expansionStateChanged.
		int size = listeners.size();
		if(size == 0)
			return;
		
		ExpansionEvent e = new ExpansionEvent(this, state);
		Object[] listenerList = listeners.getListeners();
		for(int i = 0; i < size; ++i){
			IExpansionListener listener = (IExpansionListener)listenerList[i];
			
			if(before)
				listener.expansionStateChanging(e);
			else
				listener.expansionStateChanged(e);
		}		
	}
	
	public Control getClient(){
		return this.client;
	}
	
	public boolean isExpanded(){
		return this.expanded;
	}
	
	public void removeExpansionListener(IExpansionListener listener) {
		this.listeners.remove(listener);
		
	}
	
	public void setClient(Control client) {
		this.client = client;
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));		
		
	}

	public void setExpanded(boolean expand) {
		// Does nothing when the state is unchanged. Otherwise it toggles client visibility and
		// lays out this composite only, so a parent layout is needed to change the sidebar's
		// height split.
		if(expanded != expand){
			expanded = expand;
			if(client != null)
				client.setVisible(expand);
			
			layout();			
		}
	}

	public void setText(String text) {
		this.label = text;
		// Redraws so the paint listener draws the new label.
		title.redraw();
	}

}

/*
 * Draws a bordered progress bar whose percentage comes from subclasses through getPercent,
 * labelled with a "percent complete" text that turns white where the green fill covers it. The
 * composite adds a listener to the review when constructed and removes it when disposed.
 * Subclasses choose which review changes matter by overriding caresAboutChange, and a matching
 * change schedules forceRefresh on the display thread. Sizing and painting measure the same label
 * text, so the bar is sized to fit it.
 */
package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ReviewListener;
import com.ibm.rdm.review.ui.ColorConstants;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public abstract class ProgressComposite extends Composite {

	private ReviewListener listener = new ReviewListener() {
		
		public void reviewChanged(Object property) {
			if (caresAboutChange(property) && !isDisposed()) {
				// The refresh is posted with asyncExec, and isDisposed is checked again inside the
				// runnable because the widget can be disposed between posting and running.
				Display.getDefault().asyncExec(new Runnable() {
					
					public void run() {
						if (!isDisposed()) {
							forceRefresh();
						}
					}
				});
			}
		}
	};

	private ResourceManager manager;
	private ClientSideReview review;

	public ProgressComposite(Composite parent, ResourceManager resourceManager, ClientSideReview rev) {
		super(parent, SWT.NONE);
		manager = resourceManager;
		review = rev;
		// This registration is undone by the dispose listener below, so the review does not keep
		// calling a disposed widget.
		this.review.addListener(listener);

		setFont(EditorUtil.createFont(parent.getFont(), resourceManager, -1, SWT.NORMAL));

		setLayout(new FillLayout());
		setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		
		addDisposeListener(new DisposeListener() {
			
			public void widgetDisposed(DisposeEvent e) {
				ProgressComposite.this.review.removeListener(listener);
			}
		});
		addPaintListener(new PaintListener() {
			
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				paint(gc);
			}
		});
	}
	
	/**
	 * The default returns false, so the base class ignores every review change; subclasses return
	 * true for the properties that should trigger a repaint.
	 */
	public boolean caresAboutChange(Object property) {
		return false;
	}
	
	public int computeMinimumWidth() {
		GC gc = new GC(this);
		gc.setFont(this.getFont());
		int min = gc.textExtent(getDisplayLabel()).x + 20;
		gc.dispose();
		return min;
	}
	
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		gc.setFont(this.getFont());
		int min = gc.textExtent(getDisplayLabel()).x + 20;
		gc.dispose();
		// When wHint is SWT.DEFAULT (-1), max picks the label width plus 20 pixels of padding; a
		// larger explicit hint is kept as given.
		return super.computeSize(Math.max(wHint, min), hHint, changed);
	}
	/**
	 * Disposes any child controls, then lays out and redraws, so paint runs again with the current
	 * percent.
	 */
	private void forceRefresh() {
		Control[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].dispose();
		}
		layout(true);		
		redraw();
	}
	
	public String getDisplayLabel() {
		int percent = getPercent();
		return NLS.bind(Messages.ProgressComposite_Percent_Complate, Integer.toString(percent));		
	}
	

	public abstract int getPercent();
	
	protected ClientSideReview getReview() {
		return review;
	}

	/**
	 * The border is a one-pixel rectangle inset by 1, and the bar area is inset by 3 on each side;
	 * a 100x18 control gives a 94x12 bar.
	 */
	private void paint(GC gc) {
		gc.setFont(this.getFont());
		Point size = getSize();
		gc.setForeground(manager.createColor(ColorConstants.PROGRESS_WIDGET_OUTER_BORDER));
		gc.drawLine(1, 1, size.x - 2, 1);
		gc.drawLine(1, 1, 1, size.y - 2);
		gc.drawLine(size.x - 2, 1, size.x - 2, size.y - 2);
		gc.drawLine(1, size.y - 2, size.x - 2, size.y - 2);
		int startX = 3;
		int startY = 3;
		int width = size.x - 6;
		int height = size.y - 6;
		
		String displayLabel = getDisplayLabel();
		Point extent = gc.textExtent(displayLabel);
		
		int percent = getPercent();
		
		if (percent > 0) {
			float percentWidth = percent / 100f;
			
			// For example, percent 40 with a width of 94 gives a fill of (int) 37.6 = 37 pixels.
			int cutOffWidth = (int)(width * percentWidth);
			int labelY = startY + (height - extent.y)/2;
			gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));			
			gc.drawString(displayLabel, startX + 2, labelY, true);
			Rectangle rectangle = new Rectangle(startX, startY, cutOffWidth, height);
			gc.setBackground(manager.createColor(ColorConstants.PROGRESS_WIDGET_GREEN_BACKGROUND));
			gc.fillRectangle(rectangle);
			// redraw the label in white over the filled part only
			gc.setClipping(rectangle);

			gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			gc.drawString(displayLabel, startX + 2, labelY, true);
			// Clipping is reset so later drawing on this GC is not confined to the filled
			// rectangle.
			gc.setClipping((Rectangle)null);
			
		} else {
			// With a percent of zero or less there is no fill, so the label is drawn once in
			// black, using the non-transparent drawString overload.
			gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
			gc.drawString(displayLabel, startX + 2, startY);
		}
		
	}

}

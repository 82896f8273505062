/*
 * Shows a tooltip popup for a GEF edit part and hides it when the user acts on the control
 * beneath. The constructor installs a DynamicControlCreator and a Closer. The URI and tooltip
 * provider must be set before a popup is created, because the creator passes both to the provider.
 * computeInformation turns the part's figure bounds into an absolute SWT rectangle and hands it to
 * the superclass. While the Closer is started, it listens on the subject control, its scroll bars
 * and the display.
 */
package com.ibm.rdm.ui.utils;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.jface.text.AbstractInformationControlManager;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;

public class TooltipControlManager extends AbstractInformationControlManager {

	private Point referenceLoc;
	/**
	 * Edit part whose figure bounds become the subject area; while it is null, computeInformation
	 * reports no information.
	 */
	private GraphicalEditPart part;

	/**
	 * The Closer's focus-out handler reads the current control through this to check whether focus
	 * moved into the tooltip.
	 */
	@Override
	protected IInformationControl getInformationControl() {
		return super.getInformationControl();
	}
	
	
	/**
	 * Hides the information control on mouse, key, resize, move and scroll
	 * events of the subject control, and when focus moves away from it.
	 */
	class Closer implements IInformationControlCloser, MouseListener, ControlListener, KeyListener, SelectionListener, Listener {
		
		private Control fSubjectControl;
		private org.eclipse.swt.graphics.Rectangle fSubjectArea;
		/**
		 * start returns early when this is already set and stop returns early when it is not, so
		 * listeners are never registered or removed twice.
		 */
		private boolean fIsActive= false;
		/**
		 * Kept so stop can remove the focus filter even after the subject control is disposed; it
		 * is reset to null once the filter is gone.
		 */
		private Display fDisplay;

		public Closer() {
		}

		/*
		 * @see IInformationControlCloser#setSubjectControl
		 */
		public void setSubjectControl(Control control) {
			fSubjectControl= control;
		}

		/*
		 * @see IInformationControlCloser#setInformationControl
		 */
		public void setInformationControl(IInformationControl control) {
		}

		/*
		 * @see IInformationControlCloser#start(Rectangle)
		 */
		public void start(org.eclipse.swt.graphics.Rectangle subjectArea) {
			if (fIsActive)
				return;
			fIsActive= true;
			fSubjectArea= subjectArea;

			// With a null or disposed subject control, the closer is marked active but registers
			// nothing, and only a later stop clears the flag.
			if (fSubjectControl != null && !fSubjectControl.isDisposed()) {
				fSubjectControl.addMouseListener(this);
				fSubjectControl.addControlListener(this);
				fSubjectControl.addKeyListener(this);

				// Scrolling moves content under the tooltip, so a selection on either bar hides
				// it; either bar may be null when the control has none.
				if (fSubjectControl instanceof Scrollable) {
					Scrollable scrollable= (Scrollable)fSubjectControl;

					ScrollBar vBar= scrollable.getVerticalBar();
					if (vBar != null) {
						vBar.addSelectionListener(this);
					}

					ScrollBar hBar= scrollable.getHorizontalBar();
					if (hBar != null) {
						hBar.addSelectionListener(this);
					}
				}

				// A display filter receives FocusOut for every widget, not just the subject
				// control.
				fDisplay= fSubjectControl.getDisplay();
				if (!fDisplay.isDisposed())
					fDisplay.addFilter(SWT.FocusOut, this);
			}
		}

		/*
		 * @see IInformationControlCloser#stop
		 */
		public void stop() {

			if (!fIsActive)
				return;
			fIsActive= false;

			if (fSubjectControl != null && !fSubjectControl.isDisposed()) {
				fSubjectControl.removeMouseListener(this);
				fSubjectControl.removeControlListener(this);
				fSubjectControl.removeKeyListener(this);

				if (fSubjectControl instanceof Scrollable) {
					Scrollable scrollable= (Scrollable)fSubjectControl;

					ScrollBar vBar= scrollable.getVerticalBar();
					if (vBar != null) {
						vBar.removeSelectionListener(this);
					}

					ScrollBar hBar= scrollable.getHorizontalBar();
					if (hBar != null) {
						hBar.removeSelectionListener(this);
					}
				}
			}
			// This sits outside the control check because the display can outlive a disposed
			// subject control.
			if (fDisplay != null && !fDisplay.isDisposed())
				fDisplay.removeFilter(SWT.FocusOut, this);
			fDisplay= null;
		}

		/*
		 * @see MouseListener#mouseUp(MouseEvent)
		 */
		public void mouseUp(MouseEvent e) {
		}

		/*
		 * @see MouseListener#mouseDown(MouseEvent)
		 */
		public void mouseDown(MouseEvent e) {
			// A press or double click hides the tooltip; mouseUp does nothing.
			hideInformationControl();
		}

		/*
		 * @see MouseListener#mouseDoubleClick(MouseEvent)
		 */
		public void mouseDoubleClick(MouseEvent e) {
			hideInformationControl();
		}

		/*
		 * @see ControlListener#controlResized(ControlEvent)
		 */
		public void controlResized(ControlEvent e) {
			// A resize or move of the subject control changes where the area lies, so both hide
			// the tooltip.
			hideInformationControl();
		}

		/*
		 * @see ControlListener#controlMoved(ControlEvent)
		 */
		public void controlMoved(ControlEvent e) {
			hideInformationControl();
		}

		/*
		 * @see KeyListener#keyReleased
		 */
		public void keyReleased(KeyEvent e) {
		}

		/*
		 * @see KeyListener#keyPressed
		 */
		public void keyPressed(KeyEvent e) {
			hideInformationControl();
		}

		/*
		 * @see SelectionListener#widgetSelected
		 */
		public void widgetSelected(SelectionEvent e) {
			hideInformationControl();
		}

		/*
		 * @see SelectionListener#widgetDefaultSelected
		 */
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void handleEvent(Event event) {
			switch (event.type) {
			case SWT.FocusOut: {
				// Focus moving into the tooltip itself keeps it open; focus going anywhere else
				// hides it.
				IInformationControl iControl= getInformationControl();
				if (iControl != null && !iControl.isFocusControl()) {
					hideInformationControl();
				}
				break;
			}
			}
		}
	}

	/**
	 * setUri and setToolTipProvider cast fInformationControlCreator back to DynamicControlCreator,
	 * which works because this constructor passes that type.
	 */
	public TooltipControlManager() {
		super(new DynamicControlCreator());
		setCloser(new Closer());
	}

	public void setUri(URI uri) {
		((DynamicControlCreator)fInformationControlCreator).setURI(uri);
	}

	public void setToolTipProvider(IToolTipProvider toolTipProvider) {
		((DynamicControlCreator)fInformationControlCreator).setToolTipProvider(toolTipProvider);
	}

	public void setPart(GraphicalEditPart part) {
		this.part= part;
	}

	@Override
	protected void computeInformation() {
		// A null part yields null information and area, so nothing is shown.
		if (part != null) {
			Rectangle rect= null;
			IFigure fig= part.getFigure();
			// HandleBounds figures report the area that their handles surround. Copying keeps
			// translateToAbsolute from changing the figure's own rectangle.
			if (fig instanceof HandleBounds) {
				rect= ((HandleBounds)fig).getHandleBounds().getCopy();
			} else {
				rect= fig.getBounds().getCopy();
			}
			// Converts from the figure's local coordinates to absolute ones, then copies the
			// result into the SWT rectangle type that the manager works with.
			fig.translateToAbsolute(rect);
			org.eclipse.swt.graphics.Rectangle rect2= new org.eclipse.swt.graphics.Rectangle(rect.x, rect.y, rect.width, rect.height);
			setInformation(part, rect2);
		} else {
			setInformation(null, null);
		}
	}

	/**
	 * Sets the reference location used to place the toolTip when it's
	 * requested.
	 * 
	 * @param location
	 */
	public void setReferenceLocation(Point location) {
		referenceLoc= location;
	}

	/**
	 * createInformationControl calls the provider without a null check, so setToolTipProvider must
	 * run before the first popup is created.
	 */
	private static class DynamicControlCreator implements IInformationControlCreator {

		private URI uri= null;

		IToolTipProvider toolTipProvider= null;

		public IInformationControl createInformationControl(Shell parent) {
			IInformationControl tooltipPopup= toolTipProvider.getTooltipFor(parent, uri);
			if (tooltipPopup != null) {
				// A null popup is returned as is; otherwise it gets a fixed size of 400 by 100
				// pixels.
				tooltipPopup.setSize(400, 100);
			}
			return tooltipPopup;
		}

		public void setURI(URI uri) {
			this.uri= uri;
		}

		public void setToolTipProvider(IToolTipProvider toolTipProvider) {
			this.toolTipProvider= toolTipProvider;
		}
	}
}

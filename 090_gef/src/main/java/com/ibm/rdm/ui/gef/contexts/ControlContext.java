/*
 * Ties a UI context to an SWT control and activates that context whenever keyboard focus enters
 * the control or any descendant. A static map from registered controls to contexts is read by a
 * display-wide FocusIn filter. The filter is added when the first control is mapped and removed
 * when the last one goes. Subclasses build their control in createPartControl and register it
 * through setControl, which also publishes the Control adapter and attaches help. Visibility
 * queries and requests are forwarded up through parent control contexts.
 */
package com.ibm.rdm.ui.gef.contexts;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public abstract class ControlContext<TInput> extends UIContext<TInput> {
	
	/**
	 * Shared by all contexts; a control maps to one context, and a later put replaces the earlier
	 * one.
	 */
	private static Map<Control, ControlContext> mapControlToContext = new HashMap<Control, ControlContext>();
	
	private static Listener focusListener = new Listener () {
		public void handleEvent (Event event) {
			if (event.widget instanceof Control) {
				ControlContext context = findContext((Control)event.widget);
				if (context != null) {
					context.activate();
				}
			}
		}
	};
	
	private static ControlContext findContext(Control c) {
		// Example: focus lands in a text field inside a composite registered for context A; the
		// field has no entry but its parent does, so A is returned.
		while (c != null) {
			ControlContext context = mapControlToContext.get(c); 			
			if (context != null) {
				return context;
			}
			c = c.getParent();
		}
		return null;
	}
	
	static void putControl(Control control, ControlContext context) {
		// The filter is added only on the step from empty to one entry, so further controls reuse
		// the single listener.
		if (mapControlToContext.size() == 0) {
			Display.getDefault().addFilter(SWT.FocusIn, focusListener);
		}
		mapControlToContext.put(control, context);
	}
	
	static void removeControl(Control control) {
		mapControlToContext.remove(control);
		// Once the last mapping goes, no display-wide listener remains.
		if (mapControlToContext.size() == 0) {
			Display.getDefault().removeFilter(SWT.FocusIn, focusListener);
		}
	}

	private Control control;

	public Control createPartControl(Composite parent) {
		throw new UnsupportedOperationException("method must be overridden in subclass");
	}

	public void dispose() {
		super.dispose();
		removeControl(control);
	}

	protected void doSetFocus() {
		control.setFocus();
	}
	
	public Control getControl() {
		return control;
	}

	protected final void setControl(Control control) {
		// Same control: returns early, so the map, adapter and help are not redone.
		if (this.control == control) {
			return;
		}
		if (this.control != null) {
			removeControl(this.control);
		}
		this.control = control;
		// Also runs for null, which clears the Control adapter while leaving the map without an
		// entry.
		putAdapter(Control.class, control);
		if (control != null) {
			putControl(control, this);
			String helpContextId = getHelpContextId();
			if (helpContextId != null) {
				IWorkbench w = PlatformUI.getWorkbench();
				IWorkbenchHelpSystem h = w.getHelpSystem();
				h.setHelp(getHelpControl(), helpContextId);
			}
		}
	}
	
	protected String getHelpContextId() {
		return null;
	}

	protected Control getHelpControl() {
		return getControl();
	}
	
	public boolean isVisible() {
		// Recurses to the topmost control context, which answers true unless a subclass overrides.
		if (getParent() instanceof ControlContext) {
			return (((ControlContext)getParent()).isVisible());
		}
		return true;
	}
	public void makeVisible() {
		if (getParent() instanceof ControlContext) {
			((ControlContext)getParent()).makeVisible(this);
		}
	}
	/**
	 * By default the parent just makes itself visible, so the request climbs to the top;
	 * subclasses can override this to reveal the given child.
	 */
	void makeVisible(UIContext child) {
		makeVisible();
	}
}

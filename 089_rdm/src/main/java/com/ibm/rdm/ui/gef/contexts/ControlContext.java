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

/**
 * Used as a base class for objects that can be shown in a part or editor area
 *
 * @param <TInput>	The type of object represented by the input
 */
public abstract class ControlContext<TInput> extends UIContext<TInput> {

	/**
	 * Control registered for this context; focus inside it or any descendant activates the
	 * context.
	 */
	private Control control;
	
	/**
	 * Shared across all contexts, so it must be kept in step with putControl and removeControl.
	 */
	private static Map<Control, ControlContext> mapControlToContext = new HashMap<Control, ControlContext>();

	private static Listener focusListener = new Listener() {
		public void handleEvent(Event event){
			if (event.widget instanceof Control){
				ControlContext context = ControlContext.findContext((Control) event.widget);
				if (context != null) {
					context.activate();
				}
			}
		}
	};

	/**
	 * Walks up the parent chain so focus on a nested child control finds the nearest registered
	 * ancestor.
	 */
	private static ControlContext findContext(Control c){
		while (c != null){
			ControlContext context = mapControlToContext.get(c);
			if (context != null){
				return context;
			}
			c = c.getParent();
		}
		return null;
	}
	
	static void putControl(Control control, ControlContext context){
		// The display filter is installed only while at least one control is registered, on the
		// first put.
		if (mapControlToContext.size() == 0){
			Display.getDefault().addFilter(SWT.FocusIn, focusListener);
		}
		mapControlToContext.put(control, context);
	}
	
	static void removeControl(Control control){
		mapControlToContext.remove(control);
		// The filter is taken off once the last control is removed.
		if (mapControlToContext.size() == 0){
			Display.getDefault().removeFilter(SWT.FocusIn, focusListener);
		}
	}
	
	/**
	 * Creates the control. All implementation should ensure that the control created is registered with the 
	 * context object by using the setControl() method.
	 * 
	 * @param parent the parent control to use as parent control
	 * @return the control
	 */
	public Control createPartControl(Composite parent){
		// Subclasses must override this and call setControl with the result.
		throw new UnsupportedOperationException("method must be overridden in subclass");
	}
	
	public void dispose() {
		super.dispose();
		// Unregisters the control so the static map does not keep it or this context alive.
		removeControl(control);
	}
	
	@Override
	protected void doSetFocus(){
		control.setFocus();
	}
	
	/**
	 * Gets the control for this context
	 */
	public Control getControl(){
		return control;
	}

	/**
	 * Sets the control for this context
	 */
	protected final void setControl(Control control){
		// Setting the same control again is a no-op, so the help id is not applied twice.
		if (this.control == control){
			return;			// assumed that the help id is setup no need to do more work
		}
		if (this.control != null){
			removeControl(this.control);
		}
		this.control = control;
		// Also stored as an adapter, including null, so lookups by Control.class match this field.
		putAdapter(Control.class, control);
		if (control != null){
			putControl(control, this);
            String helpContextId = getHelpContextId();
            if (helpContextId != null) {
                IWorkbench workbench = PlatformUI.getWorkbench();
    			IWorkbenchHelpSystem workbenchHelp = workbench.getHelpSystem();
    			workbenchHelp.setHelp(getHelpControl(), helpContextId);
            }
		}
	}
	
	/**
	 * Called when the control needs to setup a help context Id.  The default implementation returns null.
	 */
	protected String getHelpContextId() {
		return null;
	}
	
	/**
	 * Called to get the control to place the help context id on if one is specified in getHelpContextId()
	 */
	protected Control getHelpControl() {
		return getControl();
	}
	
	/**
	 * Visible unless an enclosing ControlContext reports otherwise; the top context counts as
	 * visible.
	 */
	public boolean isVisible() {
		if (getParent() instanceof ControlContext){
			return ((ControlContext)getParent()).isVisible();		// for now assume that it is visible unless it is hidden
		}
		return true;
	}
	
	public void makeVisible() {
		if (getParent() instanceof ControlContext){
			((ControlContext)getParent()).makeVisible(this);
		} 
	}
	
	/**
	 * Default for a child request: bring this context into view through its own parent chain.
	 */
	void makeVisible(UIContext child){
		makeVisible();		// for now, by default just bring this one into view
	}

}

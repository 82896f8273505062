/*
 * Hosts SidebarSection children in one composite laid out by SidebarLayout and links their
 * visibility to an enclosing FlyoutSidebarComposite, if there is one. createPartControl builds
 * each section, expands the first, then finds the flyout and registers a listener that forwards
 * every show or hide to all sections. dispose removes that listener again. Every nested context is
 * cast to SidebarSection, so any other child type fails with a ClassCastException.
 */
package com.ibm.rdm.platform.ui.sidebar;

import com.ibm.rdm.ui.gef.contexts.ControlContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SidebarContext extends ControlContext<Object>{

	private Composite comp;
	private FlyoutSidebarComposite flyout;

	/**
	 * Each section decides for itself whether the flyout change affects what it reports.
	 */
	private IFlyoutStateListener listener = new IFlyoutStateListener(){
		public void stateChanged(boolean isShowing) {
			for(UIContext child : getNestedContexts()){
				((SidebarSection)child).sidebarVisibilityChanged(isShowing);
			}
		}
	};
	
	List<UIContext<?>> getChildren(){return getNestedContexts();}
	
	@Override
	public Control createPartControl(Composite parent) {
		comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new SidebarLayout());
		comp.setBackground(ColorConstants.listBackground);
		
		for(UIContext child : getNestedContexts()){
			((SidebarSection)child).createPartControl(comp);
		}
		
		// Makes sure one section is open when the sidebar first appears.
		if(getNestedContexts().size() > 0)
			((SidebarSection)getNestedContexts().get(0)).makeVisible();
			
		// Found only after the sections exist; with no flyout ancestor, isVisible always returns
		// false.
		flyout = locateFlyout(parent);

		if(flyout != null)
			flyout.addFlyoutStateListener(listener);
		setControl(comp);
		return comp;
	}
	
	@Override
	public void dispose(){
		if(flyout != null){
			flyout.removeFlyoutStateListener(listener);
			flyout = null;
		}
		
		super.dispose();
	}

	protected String getHelpContextId() {
		return "com.ibm.rdm.ui.gef.sb0100"; //$NON-NLS-1$
	}
	
	protected Control getHelpControl(){
		if(flyout != null){
			// Returns the ancestor that sits directly under the flyout, so help binds to the whole
			// flyout panel.
			for(Control c = getControl(); c != null; c = c.getParent()){
				if(c.getParent() == flyout){
					return c;
				}
			}
		}
		
		return super.getHelpControl();
	}
	
	public boolean isVisible(){
		if( (flyout != null && flyout.isFlyoutShowing()) && super.isVisible()){
			return true;
		}
		
		return false;
	}
	
	private FlyoutSidebarComposite locateFlyout(Composite parent){
		while(parent != null){
			if(parent instanceof FlyoutSidebarComposite)
				return (FlyoutSidebarComposite)parent;
			
			parent = parent.getParent();
		}
		
		return null;
	}
	
	public void makeVisible(){
		if( flyout != null )
			flyout.setState(4);
		
		super.makeVisible();
	}

}

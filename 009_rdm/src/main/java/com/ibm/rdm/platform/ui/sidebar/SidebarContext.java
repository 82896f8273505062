/*
 * Builds the sidebar body: a composite with SidebarLayout holding one expandable part per nested
 * context, the first of which is expanded at creation. It looks up the enclosing
 * FlyoutSidebarComposite among its ancestors and registers a listener that forwards the flyout's
 * showing changes to every section. dispose removes that listener. Visibility checks and
 * makeVisible both go through that flyout when one was found.
 */
package com.ibm.rdm.platform.ui.sidebar;

import com.ibm.rdm.ui.gef.contexts.ControlContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 
 * Bucks the trend, this class is really just a control context that can
 * have children added to it.
 */
public class SidebarContext extends ControlContext<Object> {

	private Composite comp;

	List<UIContext<?>> getChildren () {
		return getNestedContexts();
	}
	/**
	 * Each nested context is cast to SidebarSection, so only sections may be added as children of
	 * this context.
	 */
	private IFlyoutStateListener listener = new IFlyoutStateListener() {
		public void stateChanged(boolean isShowing) {
			for (UIContext<?> child : getNestedContexts()) {
				((SidebarSection)child).sidebarVisibilityChanged(isShowing);
			}
		}
	};
	
	private FlyoutSidebarComposite flyout;

	public Control createPartControl(Composite parent) {
		comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new SidebarLayout());
		comp.setBackground(ColorConstants.listBackground);
		for (UIContext<?> child : getNestedContexts()) {
			((SidebarSection)child).createPartControl(comp);
		}
		if (getNestedContexts().size() > 0) {
			(((SidebarSection)getNestedContexts().get(0))).makeVisible();
		}
		// Searched after the sections are created; with no flyout above, isVisible always returns
		// false.
		flyout = locateFlyout(parent);
		if (flyout != null) {
			flyout.addFlyoutStateListener(listener);
		}
		setControl(comp);
		return comp;
	}


	@Override
	public void dispose() {
		if (flyout != null) {
			flyout.removeFlyoutStateListener(listener);
			flyout = null;
		}
		super.dispose();
	}

	
	protected String getHelpContextId() {
		return "com.ibm.rdm.ui.gef.sb0100"; //$NON-NLS-1$
	}
	protected Control getHelpControl() {
		// special case just for the sidebar context, find the 
		// first control directly after the sidebar composite in the
		// flyout
		if (flyout != null) {
			Control c = getControl();
			while (c != null) {
				if (c.getParent() == flyout) {
					return c;
				}
				c = c.getParent();
			}
		}
		return super.getHelpControl();
	}
	public boolean isVisible() {
		if (flyout != null && flyout.isFlyoutShowing() && super.isVisible()) {
			return true;
		}
		return false;
	}


	private FlyoutSidebarComposite locateFlyout(Composite parent) {
		while (parent != null) {
			if (parent instanceof FlyoutSidebarComposite) {
				return (FlyoutSidebarComposite) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Changes the flyout state only when a flyout was found at creation; the inherited behaviour
	 * runs either way.
	 */
	public void makeVisible() {
		if (flyout != null) {
			flyout.setState(4);
		}
		super.makeVisible();
	}

}

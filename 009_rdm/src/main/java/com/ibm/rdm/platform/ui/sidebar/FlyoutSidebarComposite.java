/*
 * Adapts the inherited flyout sidebar to a SidebarContext and a Preferences store, and tells
 * registered listeners when the flyout switches between shown and not shown. The sidebar contents
 * are built by asking the context for its part control. Dock location, state and width are kept as
 * integers under fixed preference keys. setState compares showing before and after the inherited
 * state change, so listeners fire only on a real change and never for a move between two
 * non-showing states.
 */
package com.ibm.rdm.platform.ui.sidebar;

import com.ibm.rdm.gef.InternalFlyoutSidebarComposite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

@SuppressWarnings("restriction")
public class FlyoutSidebarComposite extends InternalFlyoutSidebarComposite {
	
	/**
	 * Reads and writes each value directly in the Preferences store and caches nothing here.
	 */
	static class DefaultFlyoutPreferences implements FlyoutPreferences {
		private Preferences prefs;

		private DefaultFlyoutPreferences(Preferences preferences) {
			this.prefs = preferences;
		}

		public int getDockLocation() {
			return prefs.getInt("com.ibm.rdm.sbdock"); //$NON-NLS-1$
		}
		public int getSidebarState() {
			return prefs.getInt("com.ibm.rdm.sbstate"); //$NON-NLS-1$
		}
		public int getSidebarWidth() {
			return prefs.getInt("com.ibm.rdm.sbsize"); //$NON-NLS-1$
		}
		public void setDockLocation(int location) {
			prefs.setValue("com.ibm.rdm.sbdock", location); //$NON-NLS-1$
		}
		public void setSidebarState(int state) {
			prefs.setValue("com.ibm.rdm.sbstate", state); //$NON-NLS-1$
		}
		public void setSidebarWidth(int width) {
			prefs.setValue("com.ibm.rdm.sbsize", width); //$NON-NLS-1$
		}
	}

	static class ContextSidebarProvider implements SidebarProvider {
		private final SidebarContext context;

		public ContextSidebarProvider(SidebarContext context) {
			this.context = context;
		}
		
		public Control createSidebar(Composite parent) {
			return context.createPartControl(parent);
		}
	}
	
	/**
	 * Created on the first add, so it stays null until someone registers; setState checks for that
	 * before notifying.
	 */
	private List<IFlyoutStateListener> listeners;
	
	public FlyoutSidebarComposite(Composite parent, SidebarContext sidebar, Preferences preferences) {
		super(parent, SWT.NONE, new ContextSidebarProvider(sidebar), new DefaultFlyoutPreferences(preferences));
	}
	
	public boolean isFlyoutShowing() {
		// Showing means the inherited state test for 5 passes; setState derives every listener
		// notification from this check.
		return isInState(5);
	}

	public void addFlyoutStateListener(IFlyoutStateListener listener) {
		getFlyoutStateListeners().add(listener);
	}

	public void removeFlyoutStateListener(IFlyoutStateListener listener) {
		getFlyoutStateListeners().remove(listener);
	}

	private List<IFlyoutStateListener> getFlyoutStateListeners() {
		if (listeners == null) {
			listeners = new ArrayList<IFlyoutStateListener>();
		}
		return listeners;
	}
	
	@Override
	public void setState(int newState) {
		boolean oldShowing = isFlyoutShowing();
		super.setState(newState);
		final boolean newShowing = isFlyoutShowing();
		if (listeners != null && oldShowing != newShowing) {
			for (IFlyoutStateListener listener : listeners) {
				listener.stateChanged(newShowing);
			}
		}
	}

	// Reapplies the stored sidebar state preference
	public void applyStatePreference() {
		updateState(null);
	}
}

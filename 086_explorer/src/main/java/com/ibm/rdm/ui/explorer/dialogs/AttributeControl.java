package com.ibm.rdm.ui.explorer.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.ModifyListener;

/**
 * Base of the controls that edit one attribute: keeps the listeners told of value changes.
 */
public abstract class AttributeControl implements IAttributeControl {

	/**
	 * The listeners told of each change of the control's value.
	 */
	protected List<IAttributeControlModifyListener> modifyListeners = new ArrayList<IAttributeControlModifyListener>();

	public void addModifyListener(IAttributeControlModifyListener modifyListener) {
		// A listener is kept once, so adding it again does not make it hear each change twice.
		if (!modifyListeners.contains(modifyListener)) {
			modifyListeners.add(modifyListener);
		}
	}

	/**
	 * Listens to the SWT control of an attribute control; it can be switched off while the
	 * control's value is set in code (e.g. when a change is undone), so that no change is told.
	 */
	protected static abstract class AttributeModifyListener implements ModifyListener {

		/**
		 * Starts enabled. Disabling has an effect only where a subclass's modifyText checks
		 * isEnabled.
		 */
		private boolean enabled = true;

		public void enable() {
			enabled = true;
		}

		public void disable() {
			enabled = false;
		}

		public boolean isEnabled() {
			return enabled;
		}
	}
}

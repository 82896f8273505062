/*
 * Receives the flyout's new showing flag whenever it changes.
 */
package com.ibm.rdm.platform.ui.sidebar;

public interface IFlyoutStateListener {
	void stateChanged(boolean isShowing);

}

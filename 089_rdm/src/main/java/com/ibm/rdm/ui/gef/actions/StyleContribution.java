package com.ibm.rdm.ui.gef.actions;

/**
 * A contribution that can receive a styleProvider.  This is expected to be
 * implemented by <code>IContributionItem</code>s.
 */
public interface StyleContribution {

	/**
	 * Sets the provider that later style changes are applied through.
	 */
	void setStyleProvider(StyleProvider styleProvider);
}

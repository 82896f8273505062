/*
 * A style change passes the changed id; StyleComboContributionItem refreshes on a null id.
 */
package com.ibm.rdm.ui.gef.actions;

public interface StyleListener {

	public void handleStyleChanged(String styleID);
}

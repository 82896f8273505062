/*
 * Notified after the model adds or removes a link of a given type.
 */
package com.ibm.rdm.integration.calm.ui;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.linking.ui.LinksSidebarComposite;

public interface ICalmLinksModelListener {

	public void linkAdded(OSLCLinkType calmlinkType, LinksSidebarComposite.OutgoingLink link);
	
	public void linkRemoved(OSLCLinkType calmlinkType, LinksSidebarComposite.OutgoingLink link);	
}

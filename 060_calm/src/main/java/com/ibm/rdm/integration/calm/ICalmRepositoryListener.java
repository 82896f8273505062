/*
 * Callback a CalmRepository uses to report that its connection state has changed.
 */
package com.ibm.rdm.integration.calm;

public interface ICalmRepositoryListener {

	public void connectionChanged(CalmRepository caller,boolean isConnected);

}

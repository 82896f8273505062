/*
 * Sync folder tied to one remote activity, testing summary membership.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

public interface IActivityFolder extends ISyncFolder {
	
	IRemoteActivity getActivity();

	boolean contains(IRemoteChangeSummary summary);

}

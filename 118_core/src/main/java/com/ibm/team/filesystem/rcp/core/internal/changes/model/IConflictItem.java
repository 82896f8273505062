/*
 * Describes one versionable item caught up in an update, classified by an int type. It can report
 * its name and paths in local or remote form, and it links to its item conflict report, its
 * logical change and the outgoing activity source.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IConflictItem {

	/**
	 * Type codes 1 to 3 for getType; no zero code is declared here.
	 */
	int CONFLICT = 1;
	int INCIDENTAL = 2;
	int AUTO_MERGE = 3;
	public IVersionableHandle getItem();
	int getType();
	String getResourceName(boolean localRepresentation);
	String getName(boolean localRepresentation);
	String getFullPath(boolean localRepresentation, IProgressMonitor monitor);
	public String getLocalPath(IProgressMonitor monitor);
	IItemConflictReport getItemConflictReport();
    ILogicalChange getLogicalChange();
	IOutgoingActivitySource getOutgoingActivitySource();
	int getId();
}

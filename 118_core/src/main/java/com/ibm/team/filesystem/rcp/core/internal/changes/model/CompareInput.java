/*
 * Carries the two sides of a comparison into the component sync model builder, in one of two
 * modes. With a source and target, optionally narrowed to a component list, there is no custom
 * query. With a source and a change-set list, the change sets are reported as outgoing changes,
 * there are no incoming ones, and the custom query needs no work.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class CompareInput extends ChangeInput {

	IConnection from;
	IConnection to;

	Object source;
	Object target;

	boolean customQuery = false;
	List<IChangeSetHandle> changeSets = null;
	List<IComponentHandle> components = null;
	
	private CompareInput() {
		super();
	}
	
	public CompareInput(Object source, Object target) {		
		this(source, target, null);
	}
	
	public CompareInput(Object source, Object target, List components) {		
		this.source=source;
		this.target=target;
		
		// from and to are set only when a side is already a connection, and are null for handles.
		from = (source instanceof IConnection) ? (IConnection)source : null;
		to = (target instanceof IConnection) ? (IConnection)target : null;
		
		this.components = components;
	}
	
	/**
	 * Leaves target null, so the model builder compares the source against itself.
	 */
	public CompareInput(Object source, List changeSets) {		
		this.source=source;
		this.changeSets = changeSets;
		
		customQuery = true;
	}
	
	public Object getSource() {
		return source;
	}
	
	public Object getTarget() {
		return target;
	}
	
	@Override
	public boolean useCustomQuery() {
		return customQuery;
	}

	@Override
	public boolean runCustomQuery(
			IProgressMonitor monitor) throws TeamRepositoryException {
		// Does nothing: the change sets were already supplied to the constructor.
		return true;
	}

	@Override
	public List getIncoming() {
		return null;
	}

	@Override
	public List getOutgoing() {
		return changeSets;
	}

	@Override
	public final List getComponents() {
		return components;
	}

}

/*
 * Models a directed link between two flow nodes, with a visibility flag read and written through
 * the same property-id get/set scheme as its base connection class. Whether the link is the
 * current flow, the default flow or remote is worked out fresh from the source node on each call.
 * The link keeps no copy of that state, so its answers change as soon as the source's CURRENT_FLOW
 * or DEFAULT_FLOW properties are set.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.model;

import com.ibm.team.internal.filesystem.ui.views.flowvis.FlowVisUtil;

import java.io.Serializable;

public class Collaboration extends FlowVisConnection<FlowNode, FlowNode> implements Serializable {
	
	private static final long serialVersionUID = 5173951168352848795L;
	
	/**
	 * Constant for the properties of this part
	 */
	public enum PropertyId {
		VISIBLE
	}

	private boolean visible;

	/**
	 * @param source
	 * @param target
	 */
	public Collaboration(FlowNode source, FlowNode target) {
		super(FlowNode.class, FlowNode.class, source, target);
		// New links start visible, and only setting VISIBLE with a Boolean changes this.
		visible = true;
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}
	
	public boolean isCurrentFlow() {
		FlowNode currentFlow = getSource().getCurrentFlow();
		if (currentFlow != null && currentFlow.equals(getTarget())) {
			return true;
		}
		return false;
	}
	
	public boolean isRemote() {
		return getSource().isRemote();
	}
	
	public boolean isDefaultFlow() {
		FlowNode defaultFlow = getSource().getDefaultFlow();
		if (defaultFlow != null && defaultFlow.equals(getTarget())) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.lang.Object)
	 */
	@Override
	public Object getPropertyValue(Object id) {
		Collaboration.PropertyId pid = FlowVisUtil.filter(PropertyId.class, id);
		if (pid == null) {
			return super.getPropertyValue(id);
		}
		switch (pid) {
		case VISIBLE:
			return isVisible();
		}
		return super.getPropertyValue(id);
	}
	
	@Override
	protected void setPropertyValue2(Object id, Object value) {
		PropertyId pid = FlowVisUtil.filter(PropertyId.class, id);
		if(pid == null) {
			super.setPropertyValue2(id, value);
			return;
		}
		switch (pid) {
		case VISIBLE:
			// A null or non-Boolean value is ignored and leaves the flag unchanged.
			if (value instanceof Boolean) {
				visible = (Boolean) value;
			}
			break;
		}
	}
	
}

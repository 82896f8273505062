/*
 * Containment list for a flow container's children. When assertions are on, each added child is
 * checked against the owner's acceptsChild. Every change that is not a touch revalidates the owner
 * before listeners are notified.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;

public class FlowTypeContainerList extends EObjectContainmentEList {

	public FlowTypeContainerList(FlowContainerImpl owner, int featureID) {
		super(FlowType.class, owner, featureID);
		// The owner is required because the overrides cast it and call it.
		if (owner == null)
			throw new IllegalArgumentException();
	}
	
	@Override
	public void addUnique(int index, Object object) {
		assert(((FlowContainer)owner).acceptsChild((FlowType)object));
		super.addUnique(index, object);
	}

	@Override
	public void addUnique(Object object) {
		assert(((FlowContainer)owner).acceptsChild((FlowType)object));
		super.addUnique(object);
	}

	@Override
	protected void dispatchNotification(Notification notification) {
		// Touch notifications change no content, so the owner's revalidation is skipped for them.
		if (!notification.isTouch())
			((FlowContainerImpl)owner).revalidate();
		super.dispatchNotification(notification);
	}
}

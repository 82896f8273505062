package com.ibm.rdm.linking.adapter;

import com.ibm.rdm.base.Element;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * 
 * Convenience class for adapting an EObject instance to the ILink interface
 * 
 * @param <TEObject>
 *            The appropriate kind of EObject type that this instance should
 *            wrap.
 * 
 */
public class EObjectAdapter<TEObject extends EObject> extends
		ILinkImpl<TEObject> implements Adapter {

	public EObjectAdapter(TEObject obj) {
		super(obj);
	}

	/**
	 * @see org.eclipse.emf.common.notify.Adapter#getTarget()
	 */
	public Notifier getTarget() {
		return getLinkObject();
	}

	/**
	 * @see org.eclipse.emf.common.notify.Adapter#isAdapterForType(java.lang.Object)
	 */
	public boolean isAdapterForType(Object type) {
		// Only ILink.class matches. EcoreUtil.getAdapter uses this check to find an existing
		// adapter.
		if (type == ILink.class) {
			return true;
		}
		return false;
	}

	public void notifyChanged (Notification notification) {
		// notifications are ignored
	}

	/**
	 * Both the target and notifications are ignored, so attaching this adapter never changes the
	 * wrapped object.
	 */
	public void setTarget (Notifier newTarget) {
		// the target is always the wrapped link object
	}

	/**
	 * The id comes from the link's container rather than the link itself. An Element container
	 * supplies its own id, and any other container goes through EcoreUtil.getID. A link with no
	 * container passes null to EcoreUtil.getID.
	 */
	public static String getLinkID(EObject eObject) {
		if (eObject.eContainer() instanceof Element)
			return ((Element) eObject.eContainer()).getId();
		return EcoreUtil.getID(eObject.eContainer());
	}

}

/*
 * Keeps at most one ILink adapter per EObject: adapt reuses an adapter already in eAdapters that
 * answers for ILink, otherwise it builds one through doAdapt and registers it, so repeated calls
 * return the same instance.
 */
package com.ibm.rdm.linking.adapter;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public abstract class EObjectILinkAdapterFactory implements ILinkAdapterFactory {

	public abstract EObjectAdapter doAdapt(Object obj);

	public boolean canAdapt(Object obj) {
		return obj instanceof EObject;
	}

	public final ILink adapt(Object obj) {
		EObject eObj = (EObject) obj;
		Adapter adapter = EcoreUtil
				.getAdapter(eObj.eAdapters(), ILink.class);
		if (adapter == null) {
			adapter = doAdapt(eObj);
			eObj.eAdapters().add(adapter);
		}
		return (ILink) adapter;
	}

}

/*
 * Wraps another SettingDelegate and forwards each dynamic feature operation to it. Before
 * forwarding, it passes the owner through ElementProxyUtil.INSTANCE.getElementProxy. Where one is
 * present, the other end or an object value is mapped the same way. So the wrapped delegate works
 * on whatever objects that lookup returns, not on the objects EMF handed in. The value holder,
 * feature ID, resolve flags and notification chain go through unchanged.
 */
package com.ibm.rdm.emf.base.proxy;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;

public class SettingDelegateWrapper implements EStructuralFeature.Internal.SettingDelegate {
	
	/**
	 * The delegate that does the real work; every call ends in it.
	 */
	private EStructuralFeature.Internal.SettingDelegate delegate;

	public SettingDelegateWrapper(EStructuralFeature.Internal.SettingDelegate delegate) {
		this.delegate = delegate;
	}
	
	public Object dynamicGet(InternalEObject owner, EStructuralFeature.Internal.DynamicValueHolder settings, int dynamicFeatureID, boolean resolve,
			boolean coreType) {
		InternalEObject newOwner = ElementProxyUtil.INSTANCE.getElementProxy(owner);
		
		// The delegate's result is returned as is, without mapping back from the looked-up owner.
		return delegate.dynamicGet(newOwner, settings, dynamicFeatureID, resolve, coreType);
	}

	public NotificationChain dynamicInverseAdd(InternalEObject owner, EStructuralFeature.Internal.DynamicValueHolder settings, int dynamicFeatureID,
			InternalEObject otherEnd, NotificationChain notifications) {
		
		InternalEObject newOwner = ElementProxyUtil.INSTANCE.getElementProxy(owner);
		
		// The opposite end is mapped as well, so both sides of the inverse link refer to looked-up
		// objects.
		InternalEObject newOtherEnd = ElementProxyUtil.INSTANCE.getElementProxy(otherEnd);
				
		return delegate.dynamicInverseAdd(newOwner, settings, dynamicFeatureID, newOtherEnd, notifications);
	}

	public NotificationChain dynamicInverseRemove(InternalEObject owner, EStructuralFeature.Internal.DynamicValueHolder settings,
			int dynamicFeatureID, InternalEObject otherEnd, NotificationChain notifications) {
		
		InternalEObject newOwner = ElementProxyUtil.INSTANCE.getElementProxy(owner);
		
		InternalEObject newOtherEnd = ElementProxyUtil.INSTANCE.getElementProxy(otherEnd);
		
		return delegate.dynamicInverseRemove(newOwner, settings, dynamicFeatureID, newOtherEnd, notifications);
	}

	public boolean dynamicIsSet(InternalEObject owner, EStructuralFeature.Internal.DynamicValueHolder settings, int dynamicFeatureID) {
		
		InternalEObject newOwner = ElementProxyUtil.INSTANCE.getElementProxy(owner);
		
		return delegate.dynamicIsSet(newOwner, settings, dynamicFeatureID);
	}

	public void dynamicSet(InternalEObject owner, EStructuralFeature.Internal.DynamicValueHolder settings, int dynamicFeatureID, Object newValue) {
		
		InternalEObject newOwner = ElementProxyUtil.INSTANCE.getElementProxy(owner);
		
		Object newNewValue = newValue;
		// Only InternalEObject values are replaced; null, lists and plain data values reach the
		// delegate exactly as given.
		if(newValue instanceof InternalEObject) {
			newNewValue = ElementProxyUtil.INSTANCE.getElementProxy((InternalEObject) newValue);
		}
		
		delegate.dynamicSet(newOwner, settings, dynamicFeatureID, newNewValue);
	}

	public EStructuralFeature.Setting dynamicSetting(InternalEObject owner, EStructuralFeature.Internal.DynamicValueHolder settings, int dynamicFeatureID) {
		InternalEObject newOwner = ElementProxyUtil.INSTANCE.getElementProxy(owner);
		
		// The returned Setting is the one the delegate builds for the looked-up owner.
		return delegate.dynamicSetting(newOwner, settings, dynamicFeatureID);
	}

	public void dynamicUnset(InternalEObject owner, EStructuralFeature.Internal.DynamicValueHolder settings, int dynamicFeatureID) {
		InternalEObject newOwner = ElementProxyUtil.INSTANCE.getElementProxy(owner);
		
		delegate.dynamicUnset(newOwner, settings, dynamicFeatureID);
	}

}

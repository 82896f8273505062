/*
 * Holds a model object that pairs one component reference with a list of service-status
 * references. Both are reachable through typed accessors and through the reflective eGet, eSet,
 * eUnset and eIsSet switches, keyed by feature numbers 0 for the list and 1 for the component. The
 * list is created lazily on first read and tracks its own set state, while the component's set
 * state lives in one bit of ALL_FLAGS. Reading the component through getComponent, or through eGet
 * with resolve true, replaces an unresolved proxy with its target and notifies listeners;
 * basicGetComponent skips that step.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.ComponentDTO;
import com.ibm.team.repository.service.internal.dto.ComponentStatusDTO;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.ServiceStatusDTO;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Component Status DTO</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ComponentStatusDTOImpl#getServiceStatuses <em>Service Statuses</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ComponentStatusDTOImpl#getComponent <em>Component</em>}</li>
 * </ul>
 * </p>
 */
public class ComponentStatusDTOImpl extends EObjectImpl implements ComponentStatusDTO {
	/**
	 * The cached value of the '{@link #getServiceStatuses() <em>Service Statuses</em>}' reference list.
	 * @see #getServiceStatuses()
	 */
	protected EList serviceStatuses;

	/**
	 * Bit set recording which features have been explicitly set.
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The cached value of the '{@link #getComponent() <em>Component</em>}' reference.
	 * @see #getComponent()
	 */
	protected ComponentDTO component;

	/**
	 * This is true if the Component reference has been set.
	 */
	protected static final int COMPONENT_ESETFLAG = 1 << 0;

	protected ComponentStatusDTOImpl() {
		super();
	}

	protected EClass eStaticClass() {
		return DtoPackage.Literals.COMPONENT_STATUS_DTO;
	}

	public List getServiceStatuses() {
		if (serviceStatuses == null) {
			// Created on first access as an unsettable resolving list bound to feature 0, so it
			// records its own set state apart from ALL_FLAGS.
			serviceStatuses = new EObjectResolvingEList.Unsettable(ServiceStatusDTO.class, this, 0);
		}
		return serviceStatuses;
	}

	public void unsetServiceStatuses() {
		// A list that was never created has nothing to clear, so the call does nothing; otherwise
		// the list drops its contents and its set mark.
		if (serviceStatuses != null) ((InternalEList.Unsettable)serviceStatuses).unset();
	}

	public boolean isSetServiceStatuses() {
		// A null list means the feature was never touched, so it counts as unset without
		// allocating the list.
		return serviceStatuses != null && ((InternalEList.Unsettable)serviceStatuses).isSet();
	}

	public ComponentDTO getComponent() {
		// Only a proxy is resolved; the result is stored back into the field so later reads skip
		// resolution.
		if (component != null && ((EObject)component).eIsProxy()) {
			InternalEObject oldComponent = (InternalEObject)component;
			component = (ComponentDTO)eResolveProxy(oldComponent);
			// Listeners get a RESOLVE notification only when resolution returned a different
			// object; a proxy that comes back unchanged produces no event.
			if (component != oldComponent) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 1, oldComponent, component));
			}
		}
		return component;
	}

	/**
	 * Returns the stored reference as is, possibly still a proxy; eGet uses it when resolve is
	 * false.
	 */
	public ComponentDTO basicGetComponent() {
		return component;
	}

	public void setComponent(ComponentDTO newComponent) {
		ComponentDTO oldComponent = component;
		component = newComponent;
		// The prior flag is read before it is set, so the notification can report whether this
		// call moved the feature from unset to set; a first call passes true, a second passes
		// false.
		boolean oldComponentESet = (ALL_FLAGS & COMPONENT_ESETFLAG) != 0;
		ALL_FLAGS |= COMPONENT_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 1, oldComponent, component, !oldComponentESet));
	}

	public void unsetComponent() {
		ComponentDTO oldComponent = component;
		// The notification's last argument is true only if the feature was set before this call.
		boolean oldComponentESet = (ALL_FLAGS & COMPONENT_ESETFLAG) != 0;
		component = null;
		ALL_FLAGS &= ~COMPONENT_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 1, oldComponent, null, oldComponentESet));
	}

	public boolean isSetComponent() {
		return (ALL_FLAGS & COMPONENT_ESETFLAG) != 0;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getServiceStatuses();
			case 1:
				// The resolve argument chooses between proxy resolution and the raw stored
				// reference.
				if (resolve) return getComponent();
				return basicGetComponent();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				// Reflective set replaces the whole list: it is emptied, then filled from the
				// given collection, and getServiceStatuses creates it first if needed.
				getServiceStatuses().clear();
				getServiceStatuses().addAll((Collection)newValue);
				return;
			case 1:
				setComponent((ComponentDTO)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				unsetServiceStatuses();
				return;
			case 1:
				unsetComponent();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return isSetServiceStatuses();
			case 1:
				return isSetComponent();
		}
		return super.eIsSet(featureID);
	}

} //ComponentStatusDTOImpl

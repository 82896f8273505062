package com.ibm.rdm.base.impl;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.ElementWithID;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Element With ID</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.rdm.base.impl.ElementWithIDImpl#getId <em>Id</em>}</li>
 * </ul>
 * </p>
 */
public abstract class ElementWithIDImpl extends ElementImpl implements ElementWithID {
	/**
	 * The default constructor
	 */
	protected ElementWithIDImpl() {
		// The annotations, links, description and name features are inherited from ElementImpl.
		super();
	}

	/**
	 * Returns the meta object for this class
	 */
	@Override
	protected EClass eStaticClass() {
		return BasePackage.Literals.ELEMENT_WITH_ID;
	}

	/**
	 * The default value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @see #getId()
	 */
	protected static final String ID_EDEFAULT = null;

	/**
	 * Returns the value of the '<em><b>Id</b></em>' attribute.
	 * @return the value of the '<em>Id</em>' attribute.
	 * @see #setId(String)
	 */
	public String getId() {
		// Slot 4 follows ElementImpl's slots 0 to 3. This replaces the inherited getId(), which
		// always throws.
		return (String)eVirtualGet(4, ID_EDEFAULT);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.ElementWithID#getId <em>Id</em>}' attribute.
	 * @param newId the new value of the '<em>Id</em>' attribute.
	 * @see #getId()
	 */
	public void setId(String newId) {
		// Unlike names, ids are stored as given, with no length limit and no null check.
		String id = newId;
		Object oldId = eVirtualSet(4, id);
		if (eNotificationRequired()) {
			// A slot that was never set is reported to listeners as the default, null.
			eNotify(new ENotificationImpl(this, Notification.SET, 4, oldId == EVIRTUAL_NO_VALUE ? ID_EDEFAULT : oldId, id));
		}
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			// Only id 4 is handled here. All other ids go to ElementImpl.
			case 4:
				return getId();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 4:
				setId((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 4:
				setId(ID_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 4:
				String id = (String)eVirtualGet(4, ID_EDEFAULT);
				// Any non-null id, the empty string included, counts as set.
				return ID_EDEFAULT == null ? id != null : !ID_EDEFAULT.equals(id);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (id: ");
		// Prints "null" when no id has been set.
		result.append(eVirtualGet(4, ID_EDEFAULT));
		result.append(')');
		return result.toString();
	}

} //ElementWithIDImpl

package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.common.IStackTrace;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.projectmove.internal.projectmove.StackTrace;
import com.ibm.team.repository.common.model.impl.HelperImpl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class StackTraceImpl extends HelperImpl implements StackTrace {

	protected int ALL_FLAGS = 0;
	/**
	 * The default value of the '{@link #getFlattened() <em>Flattened</em>
	 * }' feature.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getFlattened()
	 * @generated
	 * @ordered
	 */
	protected static final String FLATTENED_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getFlattened() <em>Flattened</em>
	 * }' feature.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getFlattened()
	 * @generated
	 * @ordered
	 */
	protected String flattened = FLATTENED_EDEFAULT;

	/**
	 * This is true if the Flattened attribute has been changed from the
	 * default value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	protected static final int FLATTENED_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getComponent() <em>Component</em>}'
	 * attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getComponent()
	 * @generated
	 * @ordered
	 */
	protected static final String COMPONENT_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getComponent() <em>Component</em>}'
	 * attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getComponent()
	 * @generated
	 * @ordered
	 */
	protected String component = COMPONENT_EDEFAULT;

	/**
	 * This is true if the Component attribute has been changed from the default
	 * value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	protected static final int COMPONENT_ESETFLAG = 1 << 2;

	private static final int EOFFSET_CORRECTION = ProjectmovePackage.Literals.STACK_TRACE.getFeatureID(ProjectmovePackage.Literals.STACK_TRACE__FLATTENED) - 1;

	protected StackTraceImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected EClass eStaticClass() {
		return ProjectmovePackage.Literals.STACK_TRACE;
	}

	/**
	 * Returns the value of the '<em><b>Flattened</b></em>
	 * ' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Flattened</em>' attribute isn't clear, there
	 * really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * <!-- begin-model-doc -->
	 * 
	 * A flattened string representation of the stack trace with new lines
	 * indicating individual stack entries.
	 * <!-- end-model-doc -->
	 * @return the value of the '<em>Flattened</em>' attribute.
	 * @see #isSetFlattened()
	 * @see #unsetFlattened()
	 * @see #setFlattened(String)
	 * @see com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage#getStackTrace_Flattened()
	 * @model unsettable="true"
	 * @generated
	 */
	public String getFlattened() {
		return flattened;
	}

	/**
	 * Sets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.StackTrace#getFlattened <em>Flattened</em>}'
	 * attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Flattened</em>' attribute.
	 * @see #isSetFlattened()
	 * @see #unsetFlattened()
	 * @see #getFlattened()
	 * @generated
	 */
	public void setFlattened(String newFlattened) {
		String oldFlattened = flattened;
		flattened = newFlattened;
		boolean oldFlattenedESet = (ALL_FLAGS & FLATTENED_ESETFLAG) != 0;
		ALL_FLAGS |= FLATTENED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldFlattened, flattened, !oldFlattenedESet));
	}

	/**
	 * Unsets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.StackTrace#getFlattened <em>Flattened</em>}'
	 * attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isSetFlattened()
	 * @see #getFlattened()
	 * @see #setFlattened(String)
	 * @generated
	 */
	public void unsetFlattened() {
		String oldFlattened = flattened;
		boolean oldFlattenedESet = (ALL_FLAGS & FLATTENED_ESETFLAG) != 0;
		flattened = FLATTENED_EDEFAULT;
		ALL_FLAGS &= ~FLATTENED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldFlattened, FLATTENED_EDEFAULT, oldFlattenedESet));
	}

	/**
	 * Returns whether the value of the '{@link com.ibm.team.projectmove.internal.projectmove.StackTrace#getFlattened <em>Flattened</em>}'
	 * attribute is set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return whether the value of the '<em>Flattened</em>' attribute is set.
	 * @see #unsetFlattened()
	 * @see #getFlattened()
	 * @see #setFlattened(String)
	 * @generated
	 */
	public boolean isSetFlattened() {
		if ((ALL_FLAGS & FLATTENED_ESETFLAG) != 0)
			return true;
		return false;
	}

	/**
	 * Returns the value of the '<em><b>Component</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Component</em>' attribute isn't clear, there
	 * really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * <!-- begin-model-doc -->
	 * 
	 * The class component in which the stack trace originates.
	 * <!-- end-model-doc -->
	 * @return the value of the '<em>Component</em>' attribute.
	 * @see #isSetComponent()
	 * @see #unsetComponent()
	 * @see #setComponent(String)
	 * @see com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage#getStackTrace_Component()
	 * @model unsettable="true"
	 * @generated
	 */
	public String getComponent() {
		return component;
	}

	/**
	 * Sets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.StackTrace#getComponent <em>Component</em>}'
	 * attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Component</em>' attribute.
	 * @see #isSetComponent()
	 * @see #unsetComponent()
	 * @see #getComponent()
	 * @generated
	 */
	public void setComponent(String newComponent) {
		String oldComponent = component;
		component = newComponent;
		boolean oldComponentESet = (ALL_FLAGS & COMPONENT_ESETFLAG) != 0;
		ALL_FLAGS |= COMPONENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldComponent, component, !oldComponentESet));
	}

	/**
	 * Unsets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.StackTrace#getComponent <em>Component</em>}'
	 * attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isSetComponent()
	 * @see #getComponent()
	 * @see #setComponent(String)
	 * @generated
	 */
	public void unsetComponent() {
		String oldComponent = component;
		boolean oldComponentESet = (ALL_FLAGS & COMPONENT_ESETFLAG) != 0;
		component = COMPONENT_EDEFAULT;
		ALL_FLAGS &= ~COMPONENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldComponent, COMPONENT_EDEFAULT, oldComponentESet));
	}

	/**
	 * Returns whether the value of the '{@link com.ibm.team.projectmove.internal.projectmove.StackTrace#getComponent <em>Component</em>}'
	 * attribute is set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return whether the value of the '<em>Component</em>' attribute is set.
	 * @see #unsetComponent()
	 * @see #getComponent()
	 * @see #setComponent(String)
	 * @generated
	 */
	public boolean isSetComponent() {
		if ((ALL_FLAGS & COMPONENT_ESETFLAG) != 0)
			return true;
		return false;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
		case 1:
			return getFlattened();
		case 2:
			return getComponent();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
		case 1:
			setFlattened((String) newValue);
			return;
		case 2:
			setComponent((String) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
		case 1:
			unsetFlattened();
			return;
		case 2:
			unsetComponent();
			return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
		case 1:
			return isSetFlattened();
		case 2:
			return isSetComponent();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IStackTrace.class) {
			return -1;
		}
		if (baseClass == StackTrace.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
			case 1:
				return 1 + EOFFSET_CORRECTION;
			case 2:
				return 2 + EOFFSET_CORRECTION;
			default:
				return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String toString() {
		if (eIsProxy())
			return super.toString();
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (flattened: "); //$NON-NLS-1$
		if ((ALL_FLAGS & FLATTENED_ESETFLAG) != 0)
			result.append(flattened);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", component: "); //$NON-NLS-1$
		if ((ALL_FLAGS & COMPONENT_ESETFLAG) != 0)
			result.append(component);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(')');
		return result.toString();
	}

}

package com.ibm.sid.model.parts.internal;

import com.ibm.sid.model.parts.PartDiagram;
import com.ibm.sid.model.parts.PartsPackage;
import com.ibm.sid.model.parts.Reuse;
import com.ibm.sid.model.widgets.internal.WidgetImpl;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Reuse</b></em>'.
 * @generated
 */
public class ReuseImpl extends WidgetImpl implements Reuse {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = PartsPackage.Literals.REUSE.getFeatureID(PartsPackage.Literals.REUSE__PART) - 8;

	/**
	 * The cached value of the '{@link #getPart() <em>Part</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected PartDiagram part;

	/**
	 * @generated
	 */
	protected ReuseImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return PartsPackage.Literals.REUSE;
	}

	/**
	 * @generated
	 */
	public PartDiagram getPart() {
		if (part != null && ((EObject)part).eIsProxy()) {
			InternalEObject oldPart = (InternalEObject)part;
			part = (PartDiagram)eResolveProxy(oldPart);
			if (part != oldPart) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 8 + EOFFSET_CORRECTION, oldPart, part));
			}
		}
		return part;
	}

	/**
	 * @generated
	 */
	public PartDiagram basicGetPart() {
		return part;
	}

	/**
	 * @generated
	 */
	public void setPart(PartDiagram newPart) {
		PartDiagram oldPart = part;
		part = newPart;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8 + EOFFSET_CORRECTION, oldPart, part));
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 8:
				if (resolve) return getPart();
				return basicGetPart();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 8:
				setPart((PartDiagram)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 8:
				setPart((PartDiagram)null);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 8:
				return part != null;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == Reuse.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 8: return 8 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //ReuseImpl

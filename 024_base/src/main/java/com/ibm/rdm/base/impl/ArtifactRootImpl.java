package com.ibm.rdm.base.impl;

import com.ibm.rdm.base.ArtifactRoot;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.util.SimpleLiteralUtil;

import org.eclipse.emf.ecore.EClass;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>Artifact Root</b></em>'. <!--
 * end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 * <li>{@link com.ibm.rdm.base.impl.ArtifactRootImpl#getId <em>Id</em>}</li>
 * </ul>
 * 
 * @generated
 */
public abstract class ArtifactRootImpl extends TitledElementImpl implements ArtifactRoot {
	/**
	 * The default value of the '{@link #getId() <em>Id</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getId()
	 * @generated
	 * @ordered
	 */
	protected static final String ID_EDEFAULT = null;

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	protected ArtifactRootImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return BasePackage.Literals.ARTIFACT_ROOT;
	}

	/**
	 * <!-- begin-user-doc --> The derived Id feature is read through {@link #getId()}. <!--
	 * end-user-doc -->
	 * 
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case BasePackage.ARTIFACT_ROOT__ID:
				return getId();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc --> The derived Id feature is written through {@link #setId(String)}.
	 * <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case BasePackage.ARTIFACT_ROOT__ID:
				setId((String) newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc --> The derived Id feature is reset to its default through
	 * {@link #setId(String)}. <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case BasePackage.ARTIFACT_ROOT__ID:
				setId(ID_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc --> The derived Id feature counts as set when {@link #getId()} differs
	 * from its default. <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case BasePackage.ARTIFACT_ROOT__ID:
				return ID_EDEFAULT == null ? getId() != null : !ID_EDEFAULT.equals(getId());
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc --> Get the ID from the identifier. <!-- end-user-doc -->
	 * 
	 * @generated NOT
	 */
	@Override
	public String getId() {
		return SimpleLiteralUtil.getStringFromLiteral(getIdentifier());
	}

	/**
	 * <!-- begin-user-doc --> Set the identifier from the ID. <!-- end-user-doc -->
	 * 
	 * @generated NOT
	 */
	@Override
	public void setId(String newId) {
		setIdentifier(newId);
	}

} // ArtifactRootImpl

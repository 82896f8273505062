package com.ibm.team.repository.service.internal.rdbmap;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A representation of the model object '<em><b>FeatureMap</b></em>'.
 * @generated
 */
public interface FeatureMap extends AbstractORMap {
	/**
	 * Returns the value of the '<em><b>Feature</b></em>' reference.
	 * @generated
	 */
	EStructuralFeature getFeature();

	/**
	 * Sets the value of the '{@link #getFeature() <em>Feature</em>}' reference.
	 * @generated
	 */
	void setFeature(EStructuralFeature value);

	/**
	 * @generated
	 */
	void unsetFeature();

	/**
	 * @generated
	 */
	boolean isSetFeature();

	/**
	 * Returns the value of the '<em><b>Kind</b></em>' attribute.
	 * @generated
	 */
	FeatureKind getKind();

	/**
	 * Sets the value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 */
	void setKind(FeatureKind value);

	/**
	 * @generated
	 */
	void unsetKind();

	/**
	 * @generated
	 */
	boolean isSetKind();

	/** @generated NOT */
	AbstractORMap getParent();
	/** @generated NOT */
	ColumnMap getFirstAttributeColumn();
	/** @generated NOT */
	ColumnMap getReferenceDiscriminatorColumn();
	/** @generated NOT */
	boolean isMany();
	/** @generated NOT */
	boolean isItemRef();
	/** @generated NOT */
	boolean isHelperRef();
	/** @generated NOT */
	EClass getEReferenceType();
	/** @generated NOT */
	boolean isAbstractReferenceType();
	/** @generated NOT */
	boolean isURLStringAttribute();
	/** @generated NOT */
	boolean isURLStringAttributeToHash();
} // FeatureMap

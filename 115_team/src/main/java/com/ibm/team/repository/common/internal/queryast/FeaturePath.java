package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A representation of the model object '<em><b>FeaturePath</b></em>'.
 * @generated
 */
public interface FeaturePath extends QueryDataElement, IQueryPath {
	/**
	 * Returns the value of the '<em><b>Path</b></em>' attribute.
	 * @generated
	 */
	String getPath();

	/**
	 * Sets the value of the '{@link #getPath() <em>Path</em>}' attribute.
	 * @generated
	 */
	void setPath(String value);

	/**
	 * @generated
	 */
	void unsetPath();

	/**
	 * @generated
	 */
	boolean isSetPath();

	/**
	 * Returns the value of the '<em><b>Kind</b></em>' attribute.
	 * @generated
	 */
	ElementType getKind();

	/**
	 * Sets the value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 */
	void setKind(ElementType value);

	/**
	 * @generated
	 */
	void unsetKind();

	/**
	 * @generated
	 */
	boolean isSetKind();

	/**
	 * Returns the value of the '<em><b>EFeature</b></em>' reference.
	 * @generated
	 */
	EStructuralFeature getEFeature();

	/**
	 * Sets the value of the '{@link #getEFeature() <em>EFeature</em>}' reference.
	 * @generated
	 */
	void setEFeature(EStructuralFeature value);

	/**
	 * @generated
	 */
	void unsetEFeature();

	/**
	 * @generated
	 */
	boolean isSetEFeature();

	/**
	 * Returns the value of the '<em><b>PathRootItemType</b></em>' attribute.
	 * @generated
	 */
	IItemType getPathRootItemType();

	/**
	 * Sets the value of the '{@link #getPathRootItemType() <em>PathRootItemType</em>}' attribute.
	 * @generated
	 */
	void setPathRootItemType(IItemType value);

	/**
	 * @generated
	 */
	void unsetPathRootItemType();

	/**
	 * @generated
	 */
	boolean isSetPathRootItemType();

	/** @generated NOT */
	boolean hasPath();
} // FeaturePath

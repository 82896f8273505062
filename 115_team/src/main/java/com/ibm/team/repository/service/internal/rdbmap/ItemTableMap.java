package com.ibm.team.repository.service.internal.rdbmap;

import java.util.List;
import org.eclipse.emf.ecore.EClass;

/**
 * A representation of the model object '<em><b>ItemTableMap</b></em>'.
 * @generated
 */
public interface ItemTableMap extends TableMap {
	/**
	 * Returns the value of the '<em><b>ItemClass</b></em>' reference.
	 * @generated
	 */
	EClass getItemClass();

	/**
	 * Sets the value of the '{@link #getItemClass() <em>ItemClass</em>}' reference.
	 * @generated
	 */
	void setItemClass(EClass value);

	/**
	 * @generated
	 */
	void unsetItemClass();

	/**
	 * @generated
	 */
	boolean isSetItemClass();

	/**
	 * Returns the value of the '<em><b>Kind</b></em>' attribute.
	 * @generated
	 */
	ItemKind getKind();

	/**
	 * Sets the value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 */
	void setKind(ItemKind value);

	/**
	 * @generated
	 */
	void unsetKind();

	/**
	 * @generated
	 */
	boolean isSetKind();

	/** @generated NOT */
	boolean isInheritanceHierarchy();
	/** @generated NOT */
	void collectSubclassChildTables(List result, EClass subClass);
} // ItemTableMap

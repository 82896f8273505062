package com.ibm.team.repository.service.internal.rdbmodel;

import com.ibm.team.repository.service.db.provider.ISchema;
import org.eclipse.emf.common.util.EList;
import com.ibm.team.repository.common.model.Virtual;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import java.util.List;

/**
 * A representation of the model object '<em><b>Schema</b></em>'.
 * @generated
 */
public interface Schema extends DbElement, ISchema {
	/**
	 * Returns the value of the '<em><b>Tables</b></em>' reference.
	 * @generated
	 */
	EList<Table> getTables();

	/**
	 * @generated
	 */
	void unsetTables();

	/**
	 * @generated
	 */
	boolean isSetTables();

	/**
	 * Returns the value of the '<em><b>Views</b></em>' reference.
	 * @generated
	 */
	EList<View> getViews();

	/**
	 * @generated
	 */
	void unsetViews();

	/**
	 * @generated
	 */
	boolean isSetViews();

	/**
	 * Returns the value of the '<em><b>Virtual</b></em>' attribute.
	 * @generated
	 */
	boolean isVirtual();

	/**
	 * Sets the value of the '{@link #isVirtual() <em>Virtual</em>}' attribute.
	 * @generated
	 */
	void setVirtual(boolean value);

	/**
	 * @generated
	 */
	void unsetVirtual();

	/**
	 * @generated
	 */
	boolean isSetVirtual();

	/**
	 * Returns the value of the '<em><b>DbProvider</b></em>' attribute.
	 * @generated
	 */
	IDbProvider getDbProvider();

	/**
	 * Sets the value of the '{@link #getDbProvider() <em>DbProvider</em>}' attribute.
	 * @generated
	 */
	void setDbProvider(IDbProvider value);

	/**
	 * @generated
	 */
	void unsetDbProvider();

	/**
	 * @generated
	 */
	boolean isSetDbProvider();

	/**
	 * Returns the table with the given logical name, or null.
	 * @generated NOT
	 */
	Table getTable(String logicalName);
} // Schema

package com.ibm.team.repository.service.internal.rdbmap;

import org.eclipse.emf.common.util.EList;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import java.util.List;
import org.eclipse.emf.ecore.EClass;

/**
 * A representation of the model object '<em><b>TableMap</b></em>'.
 * @generated
 */
public interface TableMap extends AbstractORMap {
	/**
	 * Returns the value of the '<em><b>Table</b></em>' reference.
	 * @generated
	 */
	Table getTable();

	/**
	 * Sets the value of the '{@link #getTable() <em>Table</em>}' reference.
	 * @generated
	 */
	void setTable(Table value);

	/**
	 * @generated
	 */
	void unsetTable();

	/**
	 * @generated
	 */
	boolean isSetTable();

	/**
	 * Returns the value of the '<em><b>VersionTable</b></em>' reference.
	 * @generated
	 */
	Table getVersionTable();

	/**
	 * Sets the value of the '{@link #getVersionTable() <em>VersionTable</em>}' reference.
	 * @generated
	 */
	void setVersionTable(Table value);

	/**
	 * @generated
	 */
	void unsetVersionTable();

	/**
	 * @generated
	 */
	boolean isSetVersionTable();

	/**
	 * Returns the value of the '<em><b>Depth</b></em>' attribute.
	 * @generated
	 */
	int getDepth();

	/**
	 * Sets the value of the '{@link #getDepth() <em>Depth</em>}' attribute.
	 * @generated
	 */
	void setDepth(int value);

	/**
	 * @generated
	 */
	void unsetDepth();

	/**
	 * @generated
	 */
	boolean isSetDepth();

	/**
	 * Returns the value of the '<em><b>SubclassContributions</b></em>' reference.
	 * @generated
	 */
	EList<SubclassContributionMap> getSubclassContributions();

	/**
	 * @generated
	 */
	void unsetSubclassContributions();

	/**
	 * @generated
	 */
	boolean isSetSubclassContributions();

	/** @generated NOT */
	String getDbName();
	/** @generated NOT */
	String getQualifiedName();
	/** @generated NOT */
	ColumnMap getInheritanceDiscriminatorColumn();
	/** @generated NOT */
	List getPrimaryKeyColumns();
	/** @generated NOT */
	boolean isHelperCollection();
	/** @generated NOT */
	EClass getTopLevelEClass();
	/** @generated NOT */
	void collectAllChildTables(List result);
	/** @generated NOT */
	boolean isItem();
} // TableMap

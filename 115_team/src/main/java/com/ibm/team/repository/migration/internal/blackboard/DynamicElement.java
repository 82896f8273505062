package com.ibm.team.repository.migration.internal.blackboard;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.blackboard.IDynamicElement;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import java.sql.Timestamp;
import java.util.List;

/**
 * A representation of the model object '<em><b>DynamicElement</b></em>'.
 * @generated
 */
public interface DynamicElement extends IDynamicElement {
	/**
	 * Returns the value of the '<em><b>NamespaceURI</b></em>' attribute.
	 * @generated
	 */
	String getNamespaceURI();

	/**
	 * Sets the value of the '{@link #getNamespaceURI() <em>NamespaceURI</em>}' attribute.
	 * @generated
	 */
	void setNamespaceURI(String value);

	/**
	 * @generated
	 */
	void unsetNamespaceURI();

	/**
	 * @generated
	 */
	boolean isSetNamespaceURI();

	/**
	 * Returns the value of the '<em><b>TypeName</b></em>' attribute.
	 * @generated
	 */
	String getTypeName();

	/**
	 * Sets the value of the '{@link #getTypeName() <em>TypeName</em>}' attribute.
	 * @generated
	 */
	void setTypeName(String value);

	/**
	 * @generated
	 */
	void unsetTypeName();

	/**
	 * @generated
	 */
	boolean isSetTypeName();

	/**
	 * Returns the value of the '<em><b>Properties</b></em>' reference.
	 * @generated
	 */
	List getProperties();

	/**
	 * @generated
	 */
	void unsetProperties();

	/**
	 * @generated
	 */
	boolean isSetProperties();

	/**
	 * Returns the property with the given name, or null.
	 * @generated NOT
	 */
	DynamicProperty getProperty(String name);

	/**
	 * Sets the text value of the property with the given name, adding the property if needed.
	 * @generated NOT
	 */
	void setString(String name, String value);

	/** @generated NOT */
	void setBoolean(String name, boolean value);

	/** @generated NOT */
	void setInt(String name, int value);

	/** @generated NOT */
	void setLong(String name, long value);

	/** @generated NOT */
	void setUUID(String name, UUID value);

	/** @generated NOT */
	void setTimestamp(String name, Timestamp value);

	/** @generated NOT */
	void setReferencedItem(String name, IItemHandle value);

	/** @generated NOT */
	void setReferencedItems(String name, List<IItemHandle> values);

	/** @generated NOT */
	void setDynamicReferencedItem(String name, IDynamicItemHandle value);

	/** @generated NOT */
	void setDynamicReferencedItems(String name, List<IDynamicItemHandle> values);
} // DynamicElement

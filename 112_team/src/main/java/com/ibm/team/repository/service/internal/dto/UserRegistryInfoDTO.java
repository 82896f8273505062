package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.model.Helper;
import java.util.List;

/**
 * A representation of the model object '<em><b>UserRegistryInfoDTO</b></em>'.
 * @generated
 */
public interface UserRegistryInfoDTO extends Helper {
	/**
	 * Returns the value of the '<em><b>Queryable</b></em>' attribute.
	 * @generated
	 */
	boolean isQueryable();

	/**
	 * Sets the value of the '{@link #isQueryable() <em>Queryable</em>}' attribute.
	 * @generated
	 */
	void setQueryable(boolean value);

	/**
	 * @generated
	 */
	void unsetQueryable();

	/**
	 * @generated
	 */
	boolean isSetQueryable();

	/**
	 * Returns the value of the '<em><b>ReadOnlyAttributes</b></em>' attribute.
	 * @generated
	 */
	List getReadOnlyAttributes();

	/**
	 * @generated
	 */
	void unsetReadOnlyAttributes();

	/**
	 * @generated
	 */
	boolean isSetReadOnlyAttributes();

	/**
	 * Returns the value of the '<em><b>Writable</b></em>' attribute.
	 * @generated
	 */
	boolean isWritable();

	/**
	 * Sets the value of the '{@link #isWritable() <em>Writable</em>}' attribute.
	 * @generated
	 */
	void setWritable(boolean value);

	/**
	 * @generated
	 */
	void unsetWritable();

	/**
	 * @generated
	 */
	boolean isSetWritable();
} // UserRegistryInfoDTO

package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import java.util.List;

/**
 * A representation of the model object '<em><b>ImplicitArchive</b></em>'.
 * @generated
 */
public interface ImplicitArchive extends SimpleItem, ImplicitArchiveHandle {
	/**
	 * Returns the value of the '<em><b>ArchivedItem</b></em>' reference.
	 * @generated
	 */
	ItemHandle getArchivedItem();

	/**
	 * Sets the value of the '{@link #getArchivedItem() <em>ArchivedItem</em>}' reference.
	 * @generated
	 */
	void setArchivedItem(ItemHandle value);

	/**
	 * @generated
	 */
	void unsetArchivedItem();

	/**
	 * @generated
	 */
	boolean isSetArchivedItem();

	/**
	 * Returns the value of the '<em><b>ImplicitlyArchivedItems</b></em>' reference.
	 * @generated
	 */
	List getImplicitlyArchivedItems();

	/**
	 * @generated
	 */
	void unsetImplicitlyArchivedItems();

	/**
	 * @generated
	 */
	boolean isSetImplicitlyArchivedItems();
} // ImplicitArchive

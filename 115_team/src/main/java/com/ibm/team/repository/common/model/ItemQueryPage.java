package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.query.IItemQueryPage;
import java.util.List;

/**
 * A representation of the model object '<em><b>ItemQueryPage</b></em>'.
 * @generated
 */
public interface ItemQueryPage extends QueryPage, IItemQueryPage {
	/**
	 * Returns the value of the '<em><b>ItemHandles</b></em>' reference.
	 * @generated
	 */
	List getItemHandles();

	/**
	 * @generated
	 */
	void unsetItemHandles();

	/**
	 * @generated
	 */
	boolean isSetItemHandles();
} // ItemQueryPage

package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.query.IDataQueryPage;
import java.util.List;

/**
 * A representation of the model object '<em><b>DataQueryPage</b></em>'.
 * @generated
 */
public interface DataQueryPage extends QueryPage, IDataQueryPage {
	/**
	 * Returns the value of the '<em><b>Rows</b></em>' attribute.
	 * @generated
	 */
	List getRows();

	/**
	 * @generated
	 */
	void unsetRows();

	/**
	 * @generated
	 */
	boolean isSetRows();
} // DataQueryPage

package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.query.ITextQueryPage;
import java.util.List;

/**
 * A representation of the model object '<em><b>TextQueryPage</b></em>'.
 * @generated
 */
public interface TextQueryPage extends QueryPage, ITextQueryPage {
	/**
	 * Returns the value of the '<em><b>ScoredResults</b></em>' reference.
	 * @generated
	 */
	List getScoredResults();

	/**
	 * @generated
	 */
	void unsetScoredResults();

	/**
	 * @generated
	 */
	boolean isSetScoredResults();
} // TextQueryPage

package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ScoredQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>Scored</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseScoredQueryModel extends BaseHelperQueryModel {
	public BaseItemQueryModel.ItemQueryModel item();
	public INumericField score();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ScoredQueryModel extends BaseScoredQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyScoredQueryModel extends BaseScoredQueryModel, IManyItemQueryModel {
	}
}

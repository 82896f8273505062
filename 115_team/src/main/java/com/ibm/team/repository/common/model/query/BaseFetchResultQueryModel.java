package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.FetchResultQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>FetchResult</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseFetchResultQueryModel extends BaseHelperQueryModel {
	public BaseItemQueryModel.ManyItemQueryModel retrievedItems();
	public BaseItemQueryModel.ManyItemQueryModel notFoundItems();
	public BaseItemQueryModel.ManyItemQueryModel permissionDeniedItems();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface FetchResultQueryModel extends BaseFetchResultQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyFetchResultQueryModel extends BaseFetchResultQueryModel, IManyItemQueryModel {
	}
}

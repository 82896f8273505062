package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ServerDescriptionQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>ServerDescription</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseServerDescriptionQueryModel extends BaseHelperQueryModel {
	public BasePackageDescriptionQueryModel.ManyPackageDescriptionQueryModel packageDescriptions();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ServerDescriptionQueryModel extends BaseServerDescriptionQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyServerDescriptionQueryModel extends BaseServerDescriptionQueryModel, IManyItemQueryModel {
	}
}

package com.ibm.team.repository.service.vvc.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The public query model of '<em><b>DeliverSession</b></em>'.
 * @generated
 */
public interface IBaseDeliverSessionQueryModel {

	/**
	 * @generated
	 */
	public interface IDeliverSessionQueryModel extends IBaseDeliverSessionQueryModel, ISingleItemQueryModel {
	}

	/**
	 * @generated
	 */
	public interface IManyDeliverSessionQueryModel extends IBaseDeliverSessionQueryModel, IManyItemQueryModel {
	}
}

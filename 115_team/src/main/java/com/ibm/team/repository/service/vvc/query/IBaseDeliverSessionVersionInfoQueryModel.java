package com.ibm.team.repository.service.vvc.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The public query model of '<em><b>DeliverSessionVersionInfo</b></em>'.
 * @generated
 */
public interface IBaseDeliverSessionVersionInfoQueryModel {

	/**
	 * @generated
	 */
	public interface IDeliverSessionVersionInfoQueryModel extends IBaseDeliverSessionVersionInfoQueryModel, ISingleItemQueryModel {
	}

	/**
	 * @generated
	 */
	public interface IManyDeliverSessionVersionInfoQueryModel extends IBaseDeliverSessionVersionInfoQueryModel, IManyItemQueryModel {
	}
}

package com.ibm.team.repository.service.vvc.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The public query model of '<em><b>DeliveredChange</b></em>'.
 * @generated
 */
public interface IBaseDeliveredChangeQueryModel {

	/**
	 * @generated
	 */
	public interface IDeliveredChangeQueryModel extends IBaseDeliveredChangeQueryModel, ISingleItemQueryModel {
	}

	/**
	 * @generated
	 */
	public interface IManyDeliveredChangeQueryModel extends IBaseDeliveredChangeQueryModel, IManyItemQueryModel {
	}
}

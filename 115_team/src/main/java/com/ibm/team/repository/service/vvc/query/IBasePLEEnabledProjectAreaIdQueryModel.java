package com.ibm.team.repository.service.vvc.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The public query model of '<em><b>PLEEnabledProjectAreaId</b></em>'.
 * @generated
 */
public interface IBasePLEEnabledProjectAreaIdQueryModel {

	/**
	 * @generated
	 */
	public interface IPLEEnabledProjectAreaIdQueryModel extends IBasePLEEnabledProjectAreaIdQueryModel, ISingleItemQueryModel {
	}

	/**
	 * @generated
	 */
	public interface IManyPLEEnabledProjectAreaIdQueryModel extends IBasePLEEnabledProjectAreaIdQueryModel, IManyItemQueryModel {
	}
}

package com.ibm.team.repository.service.vvc.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The public query model of '<em><b>Component</b></em>'.
 * @generated
 */
public interface IBaseComponentQueryModel {

	/**
	 * @generated
	 */
	public interface IComponentQueryModel extends IBaseComponentQueryModel, ISingleItemQueryModel {
	}

	/**
	 * @generated
	 */
	public interface IManyComponentQueryModel extends IBaseComponentQueryModel, IManyItemQueryModel {
	}
}

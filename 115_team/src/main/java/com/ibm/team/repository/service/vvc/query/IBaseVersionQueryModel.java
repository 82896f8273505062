package com.ibm.team.repository.service.vvc.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The public query model of '<em><b>Version</b></em>'.
 * @generated
 */
public interface IBaseVersionQueryModel {

	/**
	 * @generated
	 */
	public interface IVersionQueryModel extends IBaseVersionQueryModel, ISingleItemQueryModel {
	}

	/**
	 * @generated
	 */
	public interface IManyVersionQueryModel extends IBaseVersionQueryModel, IManyItemQueryModel {
	}
}

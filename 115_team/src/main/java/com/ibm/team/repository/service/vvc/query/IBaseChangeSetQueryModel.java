package com.ibm.team.repository.service.vvc.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The public query model of '<em><b>ChangeSet</b></em>'.
 * @generated
 */
public interface IBaseChangeSetQueryModel {

	/**
	 * @generated
	 */
	public interface IChangeSetQueryModel extends IBaseChangeSetQueryModel, ISingleItemQueryModel {
	}

	/**
	 * @generated
	 */
	public interface IManyChangeSetQueryModel extends IBaseChangeSetQueryModel, IManyItemQueryModel {
	}
}

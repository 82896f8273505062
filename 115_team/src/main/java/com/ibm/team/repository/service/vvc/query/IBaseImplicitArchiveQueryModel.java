package com.ibm.team.repository.service.vvc.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The public query model of '<em><b>ImplicitArchive</b></em>'.
 * @generated
 */
public interface IBaseImplicitArchiveQueryModel {

	/**
	 * @generated
	 */
	public interface IImplicitArchiveQueryModel extends IBaseImplicitArchiveQueryModel, ISingleItemQueryModel {
	}

	/**
	 * @generated
	 */
	public interface IManyImplicitArchiveQueryModel extends IBaseImplicitArchiveQueryModel, IManyItemQueryModel {
	}
}

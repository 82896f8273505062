package com.ibm.team.repository.service.vvc.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The public query model of '<em><b>Configuration</b></em>'.
 * @generated
 */
public interface IBaseConfigurationQueryModel {

	/**
	 * @generated
	 */
	public interface IConfigurationQueryModel extends IBaseConfigurationQueryModel, ISingleItemQueryModel {
	}

	/**
	 * @generated
	 */
	public interface IManyConfigurationQueryModel extends IBaseConfigurationQueryModel, IManyItemQueryModel {
	}
}

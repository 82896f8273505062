package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.internal.dto.query.impl.UserRegistryInfoDTOQueryModelImpl;

/**
 * The query model of '<em><b>UserRegistryInfoDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseUserRegistryInfoDTOQueryModel extends BaseHelperQueryModel {
	public IBooleanField queryable();
	public IBooleanField writable();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface UserRegistryInfoDTOQueryModel extends BaseUserRegistryInfoDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyUserRegistryInfoDTOQueryModel extends BaseUserRegistryInfoDTOQueryModel, IManyItemQueryModel {
	}
}

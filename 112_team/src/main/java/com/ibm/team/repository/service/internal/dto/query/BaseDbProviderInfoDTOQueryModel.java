package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.DbProviderInfoDTOQueryModelImpl;

/**
 * The query model of '<em><b>DbProviderInfoDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseDbProviderInfoDTOQueryModel {
	public IStringField id();
	public IStringField implementationClass();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface DbProviderInfoDTOQueryModel extends BaseDbProviderInfoDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyDbProviderInfoDTOQueryModel extends BaseDbProviderInfoDTOQueryModel, IManyItemQueryModel {
	}
}

package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.service.internal.dto.query.impl.ExternalUserRegistryUpdateResponseDTOQueryModelImpl;

/**
 * The query model of '<em><b>ExternalUserRegistryUpdateResponseDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseExternalUserRegistryUpdateResponseDTOQueryModel {
	public IUUIDField oldContributorState();
	public IUUIDField newContributorState();
	public IUUIDField contributor();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ExternalUserRegistryUpdateResponseDTOQueryModel extends BaseExternalUserRegistryUpdateResponseDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyExternalUserRegistryUpdateResponseDTOQueryModel extends BaseExternalUserRegistryUpdateResponseDTOQueryModel, IManyItemQueryModel {
	}
}

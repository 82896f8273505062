package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.ExtensionServiceDTOQueryModelImpl;

/**
 * The query model of '<em><b>ExtensionServiceDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseExtensionServiceDTOQueryModel {
	public IStringField implementationClassName();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ExtensionServiceDTOQueryModel extends BaseExtensionServiceDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyExtensionServiceDTOQueryModel extends BaseExtensionServiceDTOQueryModel, IManyItemQueryModel {
	}
}

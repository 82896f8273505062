package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.internal.dto.query.impl.ComponentConfigDTOQueryModelImpl;

/**
 * The query model of '<em><b>ComponentConfigDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseComponentConfigDTOQueryModel extends BaseHelperQueryModel {
	public BaseComponentExtensionServiceConfigDTOQueryModel.ManyComponentExtensionServiceConfigDTOQueryModel extensionServices();
	public BaseComponentServiceConfigDTOQueryModel.ManyComponentServiceConfigDTOQueryModel services();
	public BaseComponentDTOQueryModel.ComponentDTOQueryModel componentInfo();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ComponentConfigDTOQueryModel extends BaseComponentConfigDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyComponentConfigDTOQueryModel extends BaseComponentConfigDTOQueryModel, IManyItemQueryModel {
	}
}

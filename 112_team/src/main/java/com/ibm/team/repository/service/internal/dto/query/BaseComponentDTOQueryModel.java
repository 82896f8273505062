package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.ComponentDTOQueryModelImpl;

/**
 * The query model of '<em><b>ComponentDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseComponentDTOQueryModel {
	public BaseServiceDTOQueryModel.ManyServiceDTOQueryModel services();
	public IStringField id();
	public IStringField name();
	public IStringField modelURI();
	public BaseExtensionServiceDTOQueryModel.ManyExtensionServiceDTOQueryModel extensionServices();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ComponentDTOQueryModel extends BaseComponentDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyComponentDTOQueryModel extends BaseComponentDTOQueryModel, IManyItemQueryModel {
	}
}

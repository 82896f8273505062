package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.ServiceConfigurationDTOQueryModelImpl;

/**
 * The query model of '<em><b>ServiceConfigurationDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseServiceConfigurationDTOQueryModel {
	public IStringField service();
	public BaseConfigurationPropertyDTOQueryModel.ManyConfigurationPropertyDTOQueryModel properties();
	public IStringField implementationClassName();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ServiceConfigurationDTOQueryModel extends BaseServiceConfigurationDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyServiceConfigurationDTOQueryModel extends BaseServiceConfigurationDTOQueryModel, IManyItemQueryModel {
	}
}

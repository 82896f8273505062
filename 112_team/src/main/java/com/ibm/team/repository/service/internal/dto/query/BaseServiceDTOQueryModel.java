package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.ServiceDTOQueryModelImpl;

/**
 * The query model of '<em><b>ServiceDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseServiceDTOQueryModel {
	public IStringField interfaceName();
	public IEnumField visibililty();
	public IStringField implementationClassName();
	public IStringField aliasName();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ServiceDTOQueryModel extends BaseServiceDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyServiceDTOQueryModel extends BaseServiceDTOQueryModel, IManyItemQueryModel {
	}
}

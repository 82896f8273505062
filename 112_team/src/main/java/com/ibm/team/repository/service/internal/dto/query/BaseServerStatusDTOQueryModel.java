package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.ServerStatusDTOQueryModelImpl;

/**
 * The query model of '<em><b>ServerStatusDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseServerStatusDTOQueryModel {
	public IStringField version();
	public IStringField buildId();
	public INumericField servicesInitSuccess();
	public IBooleanField repoInitSuccess();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ServerStatusDTOQueryModel extends BaseServerStatusDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyServerStatusDTOQueryModel extends BaseServerStatusDTOQueryModel, IManyItemQueryModel {
	}
}

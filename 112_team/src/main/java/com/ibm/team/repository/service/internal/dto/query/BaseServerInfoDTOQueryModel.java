package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.ServerInfoDTOQueryModelImpl;

/**
 * The query model of '<em><b>ServerInfoDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseServerInfoDTOQueryModel {
	public IStringField version();
	public INumericField uptime();
	public INumericField maxMemory();
	public INumericField totalMemory();
	public INumericField freeMemory();
	public IBooleanField databaseAvailable();
	public IStringField vmInfo();
	public IBooleanField usingRepositoryRoles();
	public IStringField buildId();
	public IStringField javaVersion();
	public IStringField vmVendor();
	public IStringField vmName();
	public IStringField vmErrorMessage();
	public IStringField publicURI();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ServerInfoDTOQueryModel extends BaseServerInfoDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyServerInfoDTOQueryModel extends BaseServerInfoDTOQueryModel, IManyItemQueryModel {
	}
}

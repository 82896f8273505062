package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.ConfigurationPropertyDTOQueryModelImpl;

/**
 * The query model of '<em><b>ConfigurationPropertyDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseConfigurationPropertyDTOQueryModel {
	public IStringField displayName();
	public IStringField name();
	public IStringField defaultValue();
	public IStringField overrideValue();
	public IStringField description();
	public IEnumField accessPolicy();
	public IEnumField updatePolicy();
	public IEnumField propertyType();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ConfigurationPropertyDTOQueryModel extends BaseConfigurationPropertyDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyConfigurationPropertyDTOQueryModel extends BaseConfigurationPropertyDTOQueryModel, IManyItemQueryModel {
	}
}

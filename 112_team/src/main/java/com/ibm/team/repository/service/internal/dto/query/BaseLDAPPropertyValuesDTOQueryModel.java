package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.LDAPPropertyValuesDTOQueryModelImpl;

/**
 * The query model of '<em><b>LDAPPropertyValuesDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseLDAPPropertyValuesDTOQueryModel extends BaseHelperQueryModel {
	public IStringField findUsersByUserIdQuery();
	public IStringField findUsersByNameQuery();
	public IStringField findUsersByAnyNameQuery();
	public IStringField findGroupsForUserQuery();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface LDAPPropertyValuesDTOQueryModel extends BaseLDAPPropertyValuesDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyLDAPPropertyValuesDTOQueryModel extends BaseLDAPPropertyValuesDTOQueryModel, IManyItemQueryModel {
	}
}

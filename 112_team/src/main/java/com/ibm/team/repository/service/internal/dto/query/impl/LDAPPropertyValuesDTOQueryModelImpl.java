package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.service.internal.dto.query.BaseLDAPPropertyValuesDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>LDAPPropertyValuesDTO</b></em>'.
 * @generated
 */
public class LDAPPropertyValuesDTOQueryModelImpl extends HelperQueryModelImpl implements BaseLDAPPropertyValuesDTOQueryModel.ManyLDAPPropertyValuesDTOQueryModel, BaseLDAPPropertyValuesDTOQueryModel.LDAPPropertyValuesDTOQueryModel {

	private StringField findUsersByUserIdQuery;
	private StringField findUsersByNameQuery;
	private StringField findUsersByAnyNameQuery;
	private StringField findGroupsForUserQuery;

	/**
	 * @generated
	 */
	public LDAPPropertyValuesDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField findUsersByUserIdQuery() {
		return this.findUsersByUserIdQuery;
	}

	/**
	 * @generated
	 */
	public StringField findUsersByNameQuery() {
		return this.findUsersByNameQuery;
	}

	/**
	 * @generated
	 */
	public StringField findUsersByAnyNameQuery() {
		return this.findUsersByAnyNameQuery;
	}

	/**
	 * @generated
	 */
	public StringField findGroupsForUserQuery() {
		return this.findGroupsForUserQuery;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.findUsersByUserIdQuery = new StringField(_implementation, "findUsersByUserIdQuery"); //$NON-NLS-1$
		allFieldNames.add("findUsersByUserIdQuery"); //$NON-NLS-1$
		allFields.put("findUsersByUserIdQuery", this.findUsersByUserIdQuery); //$NON-NLS-1$
		this.findUsersByNameQuery = new StringField(_implementation, "findUsersByNameQuery"); //$NON-NLS-1$
		allFieldNames.add("findUsersByNameQuery"); //$NON-NLS-1$
		allFields.put("findUsersByNameQuery", this.findUsersByNameQuery); //$NON-NLS-1$
		this.findUsersByAnyNameQuery = new StringField(_implementation, "findUsersByAnyNameQuery"); //$NON-NLS-1$
		allFieldNames.add("findUsersByAnyNameQuery"); //$NON-NLS-1$
		allFields.put("findUsersByAnyNameQuery", this.findUsersByAnyNameQuery); //$NON-NLS-1$
		this.findGroupsForUserQuery = new StringField(_implementation, "findGroupsForUserQuery"); //$NON-NLS-1$
		allFieldNames.add("findGroupsForUserQuery"); //$NON-NLS-1$
		allFields.put("findGroupsForUserQuery", this.findGroupsForUserQuery); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

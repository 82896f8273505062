package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.service.internal.dto.query.BaseUserRegistryInfoDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>UserRegistryInfoDTO</b></em>'.
 * @generated
 */
public class UserRegistryInfoDTOQueryModelImpl extends HelperQueryModelImpl implements BaseUserRegistryInfoDTOQueryModel.ManyUserRegistryInfoDTOQueryModel, BaseUserRegistryInfoDTOQueryModel.UserRegistryInfoDTOQueryModel {

	private BooleanField queryable;
	private BooleanField writable;

	/**
	 * @generated
	 */
	public UserRegistryInfoDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public BooleanField queryable() {
		return this.queryable;
	}

	/**
	 * @generated
	 */
	public BooleanField writable() {
		return this.writable;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.queryable = new BooleanField(_implementation, "queryable"); //$NON-NLS-1$
		allFieldNames.add("queryable"); //$NON-NLS-1$
		allFields.put("queryable", this.queryable); //$NON-NLS-1$
		this.writable = new BooleanField(_implementation, "writable"); //$NON-NLS-1$
		allFieldNames.add("writable"); //$NON-NLS-1$
		allFields.put("writable", this.writable); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

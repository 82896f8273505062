package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.BaseContributorUserIdQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ContributorUserId</b></em>'.
 * @generated
 */
public class ContributorUserIdQueryModelImpl extends HelperQueryModelImpl implements BaseContributorUserIdQueryModel.ManyContributorUserIdQueryModel, BaseContributorUserIdQueryModel.ContributorUserIdQueryModel {

	private StringField userId;

	/**
	 * @generated
	 */
	public ContributorUserIdQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField userId() {
		return this.userId;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.userId = new StringField(_implementation, "userId"); //$NON-NLS-1$
		allFieldNames.add("userId"); //$NON-NLS-1$
		allFields.put("userId", this.userId); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

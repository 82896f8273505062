package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.BaseContributorIdentityQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ContributorIdentity</b></em>'.
 * @generated
 */
public class ContributorIdentityQueryModelImpl extends HelperQueryModelImpl implements BaseContributorIdentityQueryModel.ManyContributorIdentityQueryModel, BaseContributorIdentityQueryModel.ContributorIdentityQueryModel {

	private UUIDField id;
	private UUIDField stateId;

	/**
	 * @generated
	 */
	public ContributorIdentityQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public UUIDField id() {
		return this.id;
	}

	/**
	 * @generated
	 */
	public UUIDField stateId() {
		return this.stateId;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.id = new UUIDField(_implementation, "id"); //$NON-NLS-1$
		allFieldNames.add("id"); //$NON-NLS-1$
		allFields.put("id", this.id); //$NON-NLS-1$
		this.stateId = new UUIDField(_implementation, "stateId"); //$NON-NLS-1$
		allFieldNames.add("stateId"); //$NON-NLS-1$
		allFields.put("stateId", this.stateId); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

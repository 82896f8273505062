package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.BaseContributorRecordQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ContributorRecord</b></em>'.
 * @generated
 */
public class ContributorRecordQueryModelImpl extends AuditableQueryModelImpl implements BaseContributorRecordQueryModel.ManyContributorRecordQueryModel, BaseContributorRecordQueryModel.ContributorRecordQueryModel {

	private StringField name;
	private StringField emailAddress;
	private BooleanField archived;
	private ContributorDetailsQueryModelImpl details;
	private ContributorUserIdQueryModelImpl userIds;
	private ContributorIdentityQueryModelImpl identities;

	/**
	 * @generated
	 */
	public ContributorRecordQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("ContributorRecord", "com.ibm.team.repository"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @generated
	 */
	public StringField name() {
		return this.name;
	}

	/**
	 * @generated
	 */
	public StringField emailAddress() {
		return this.emailAddress;
	}

	/**
	 * @generated
	 */
	public BooleanField archived() {
		return this.archived;
	}

	/**
	 * @generated
	 */
	public ContributorDetailsQueryModelImpl details() {
		synchronized (this) {
			if (details == null) {
				this.details = new ContributorDetailsQueryModelImpl(this._implementation, "details"); //$NON-NLS-1$
			}
			return this.details;
		}
	}

	/**
	 * @generated
	 */
	public ContributorUserIdQueryModelImpl userIds() {
		synchronized (this) {
			if (userIds == null) {
				this.userIds = new ContributorUserIdQueryModelImpl(this._implementation, "userIds"); //$NON-NLS-1$
				getImplementation(this.userIds).setSingleValueRef(false);
			}
			return this.userIds;
		}
	}

	/**
	 * @generated
	 */
	public ContributorIdentityQueryModelImpl identities() {
		synchronized (this) {
			if (identities == null) {
				this.identities = new ContributorIdentityQueryModelImpl(this._implementation, "identities"); //$NON-NLS-1$
				getImplementation(this.identities).setSingleValueRef(false);
			}
			return this.identities;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.name = new StringField(_implementation, "name"); //$NON-NLS-1$
		allFieldNames.add("name"); //$NON-NLS-1$
		allFields.put("name", this.name); //$NON-NLS-1$
		this.emailAddress = new StringField(_implementation, "emailAddress"); //$NON-NLS-1$
		allFieldNames.add("emailAddress"); //$NON-NLS-1$
		allFields.put("emailAddress", this.emailAddress); //$NON-NLS-1$
		this.archived = new BooleanField(_implementation, "archived"); //$NON-NLS-1$
		allFieldNames.add("archived"); //$NON-NLS-1$
		allFields.put("archived", this.archived); //$NON-NLS-1$
		allReferenceNames.add("details"); //$NON-NLS-1$
		allReferenceNames.add("userIds"); //$NON-NLS-1$
		allReferenceNames.add("identities"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("details".equals(name)) //$NON-NLS-1$
			return this.details();
		if ("userIds".equals(name)) //$NON-NLS-1$
			return this.userIds();
		if ("identities".equals(name)) //$NON-NLS-1$
			return this.identities();
		return super.getReference(name);
	}
}

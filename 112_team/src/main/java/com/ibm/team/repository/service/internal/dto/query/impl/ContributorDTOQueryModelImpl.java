package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseContributorDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ContributorDTO</b></em>'.
 * @generated
 */
public class ContributorDTOQueryModelImpl extends RepoItemQueryModelImpl implements BaseContributorDTOQueryModel.ManyContributorDTOQueryModel, BaseContributorDTOQueryModel.ContributorDTOQueryModel {

	private BooleanField archived;
	private StringField emailAddress;
	private StringField name;
	private BooleanField photoExists;
	private StringField uri;
	private StringField userId;

	/**
	 * @generated
	 */
	public ContributorDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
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
	public StringField emailAddress() {
		return this.emailAddress;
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
	public BooleanField photoExists() {
		return this.photoExists;
	}

	/**
	 * @generated
	 */
	public StringField uri() {
		return this.uri;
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
		this.archived = new BooleanField(_implementation, "archived"); //$NON-NLS-1$
		allFieldNames.add("archived"); //$NON-NLS-1$
		allFields.put("archived", this.archived); //$NON-NLS-1$
		this.emailAddress = new StringField(_implementation, "emailAddress"); //$NON-NLS-1$
		allFieldNames.add("emailAddress"); //$NON-NLS-1$
		allFields.put("emailAddress", this.emailAddress); //$NON-NLS-1$
		this.name = new StringField(_implementation, "name"); //$NON-NLS-1$
		allFieldNames.add("name"); //$NON-NLS-1$
		allFields.put("name", this.name); //$NON-NLS-1$
		this.photoExists = new BooleanField(_implementation, "photoExists"); //$NON-NLS-1$
		allFieldNames.add("photoExists"); //$NON-NLS-1$
		allFields.put("photoExists", this.photoExists); //$NON-NLS-1$
		this.uri = new StringField(_implementation, "uri"); //$NON-NLS-1$
		allFieldNames.add("uri"); //$NON-NLS-1$
		allFields.put("uri", this.uri); //$NON-NLS-1$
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

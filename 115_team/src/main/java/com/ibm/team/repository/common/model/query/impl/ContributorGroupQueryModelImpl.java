package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.BaseContributorGroupQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ContributorGroup</b></em>'.
 * @generated
 */
public class ContributorGroupQueryModelImpl extends AuditableQueryModelImpl implements BaseContributorGroupQueryModel.ManyContributorGroupQueryModel, BaseContributorGroupQueryModel.ContributorGroupQueryModel {

	private StringField internalName;
	private StringField summary;
	private StringField description;
	private ContributorQueryModelImpl contributors;

	/**
	 * @generated
	 */
	public ContributorGroupQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("ContributorGroup", "com.ibm.team.repository"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @generated
	 */
	public StringField internalName() {
		return this.internalName;
	}

	/**
	 * @generated
	 */
	public StringField summary() {
		return this.summary;
	}

	/**
	 * @generated
	 */
	public StringField description() {
		return this.description;
	}

	/**
	 * @generated
	 */
	public ContributorQueryModelImpl contributors() {
		synchronized (this) {
			if (contributors == null) {
				this.contributors = new ContributorQueryModelImpl(this._implementation, "contributors"); //$NON-NLS-1$
				getImplementation(this.contributors).setSingleValueRef(false);
			}
			return this.contributors;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.internalName = new StringField(_implementation, "internalName"); //$NON-NLS-1$
		allFieldNames.add("internalName"); //$NON-NLS-1$
		allFields.put("internalName", this.internalName); //$NON-NLS-1$
		this.summary = new StringField(_implementation, "summary"); //$NON-NLS-1$
		allFieldNames.add("summary"); //$NON-NLS-1$
		allFields.put("summary", this.summary); //$NON-NLS-1$
		this.description = new StringField(_implementation, "description"); //$NON-NLS-1$
		allFieldNames.add("description"); //$NON-NLS-1$
		allFields.put("description", this.description); //$NON-NLS-1$
		allReferenceNames.add("contributors"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("contributors".equals(name)) //$NON-NLS-1$
			return this.contributors();
		return super.getReference(name);
	}
}

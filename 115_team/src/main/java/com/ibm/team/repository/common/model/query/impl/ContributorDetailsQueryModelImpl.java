package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.BaseContributorDetailsQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ContributorDetails</b></em>'.
 * @generated
 */
public class ContributorDetailsQueryModelImpl extends AuditableQueryModelImpl implements BaseContributorDetailsQueryModel.ManyContributorDetailsQueryModel, BaseContributorDetailsQueryModel.ContributorDetailsQueryModel {

	private ContentQueryModelImpl photo;

	/**
	 * @generated
	 */
	public ContributorDetailsQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("ContributorDetails", "com.ibm.team.repository"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @generated
	 */
	public ContentQueryModelImpl photo() {
		synchronized (this) {
			if (photo == null) {
				this.photo = new ContentQueryModelImpl(this._implementation, "photo"); //$NON-NLS-1$
			}
			return this.photo;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("photo"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("photo".equals(name)) //$NON-NLS-1$
			return this.photo();
		return super.getReference(name);
	}
}

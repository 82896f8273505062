package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.BaseExternalUserQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ExternalUser</b></em>'.
 * @generated
 */
public class ExternalUserQueryModelImpl extends HelperQueryModelImpl implements BaseExternalUserQueryModel.ManyExternalUserQueryModel, BaseExternalUserQueryModel.ExternalUserQueryModel {

	private ExternalUserStatusQueryModelImpl status;

	/**
	 * @generated
	 */
	public ExternalUserQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public ExternalUserStatusQueryModelImpl status() {
		synchronized (this) {
			if (status == null) {
				this.status = new ExternalUserStatusQueryModelImpl(this._implementation, "status"); //$NON-NLS-1$
			}
			return this.status;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("status"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("status".equals(name)) //$NON-NLS-1$
			return this.status();
		return super.getReference(name);
	}
}

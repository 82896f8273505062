package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.BaseExternalUserStatusQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ExternalUserStatus</b></em>'.
 * @generated
 */
public class ExternalUserStatusQueryModelImpl extends HelperQueryModelImpl implements BaseExternalUserStatusQueryModel.ManyExternalUserStatusQueryModel, BaseExternalUserStatusQueryModel.ExternalUserStatusQueryModel {

	private BooleanField valid;
	private StringField message;

	/**
	 * @generated
	 */
	public ExternalUserStatusQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public BooleanField valid() {
		return this.valid;
	}

	/**
	 * @generated
	 */
	public StringField message() {
		return this.message;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.valid = new BooleanField(_implementation, "valid"); //$NON-NLS-1$
		allFieldNames.add("valid"); //$NON-NLS-1$
		allFields.put("valid", this.valid); //$NON-NLS-1$
		this.message = new StringField(_implementation, "message"); //$NON-NLS-1$
		allFieldNames.add("message"); //$NON-NLS-1$
		allFields.put("message", this.message); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

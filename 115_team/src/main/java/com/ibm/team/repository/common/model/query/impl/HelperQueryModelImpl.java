package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>Helper</b></em>'.
 * @generated
 */
public class HelperQueryModelImpl extends AbstractQueryPathModel implements BaseHelperQueryModel.ManyHelperQueryModel, BaseHelperQueryModel.HelperQueryModel {

	private UUIDField internalId;

	/**
	 * @generated
	 */
	public HelperQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public UUIDField internalId() {
		return this.internalId;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.internalId = new UUIDField(_implementation, "internalId"); //$NON-NLS-1$
		allFieldNames.add("internalId"); //$NON-NLS-1$
		allFields.put("internalId", this.internalId); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

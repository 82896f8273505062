package com.ibm.team.projectmove.internal.projectmovedto.query.impl;

import com.ibm.team.projectmove.internal.projectmovedto.query.BaseLinkCopyStatusQueryModel;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>LinkCopyStatus</b></em>'.
 * @generated
 */
public class LinkCopyStatusQueryModelImpl extends HelperQueryModelImpl implements BaseLinkCopyStatusQueryModel.ManyLinkCopyStatusQueryModel, BaseLinkCopyStatusQueryModel.LinkCopyStatusQueryModel {

	private EnumField statusCode;

	/**
	 * @generated
	 */
	public LinkCopyStatusQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public EnumField statusCode() {
		return this.statusCode;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.statusCode = new EnumField(_implementation, "statusCode"); //$NON-NLS-1$
		allFieldNames.add("statusCode"); //$NON-NLS-1$
		allFields.put("statusCode", this.statusCode); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

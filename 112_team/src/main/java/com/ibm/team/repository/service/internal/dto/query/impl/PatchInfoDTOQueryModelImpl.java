package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BasePatchInfoDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>PatchInfoDTO</b></em>'.
 * @generated
 */
public class PatchInfoDTOQueryModelImpl extends ProductInfoDTOQueryModelImpl implements BasePatchInfoDTOQueryModel.ManyPatchInfoDTOQueryModel, BasePatchInfoDTOQueryModel.PatchInfoDTOQueryModel {

	private StringField parentVersion;

	/**
	 * @generated
	 */
	public PatchInfoDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField parentVersion() {
		return this.parentVersion;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.parentVersion = new StringField(_implementation, "parentVersion"); //$NON-NLS-1$
		allFieldNames.add("parentVersion"); //$NON-NLS-1$
		allFields.put("parentVersion", this.parentVersion); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

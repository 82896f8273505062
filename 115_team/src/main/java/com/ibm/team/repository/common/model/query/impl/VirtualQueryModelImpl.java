package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.BaseVirtualQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>Virtual</b></em>'.
 * @generated
 */
public class VirtualQueryModelImpl extends AbstractQueryPathModel implements BaseVirtualQueryModel.ManyVirtualQueryModel, BaseVirtualQueryModel.VirtualQueryModel {


	/**
	 * @generated
	 */
	public VirtualQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}


	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

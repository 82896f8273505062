package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.service.internal.dto.query.BaseCountersInfoDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>CountersInfoDTO</b></em>'.
 * @generated
 */
public class CountersInfoDTOQueryModelImpl extends AbstractQueryPathModel implements BaseCountersInfoDTOQueryModel.ManyCountersInfoDTOQueryModel, BaseCountersInfoDTOQueryModel.CountersInfoDTOQueryModel {

	private CounterGroupDTOQueryModelImpl groups;

	/**
	 * @generated
	 */
	public CountersInfoDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public CounterGroupDTOQueryModelImpl groups() {
		synchronized (this) {
			if (groups == null) {
				this.groups = new CounterGroupDTOQueryModelImpl(this._implementation, "groups"); //$NON-NLS-1$
				getImplementation(this.groups).setSingleValueRef(false);
			}
			return this.groups;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("groups"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("groups".equals(name)) //$NON-NLS-1$
			return this.groups();
		return super.getReference(name);
	}
}

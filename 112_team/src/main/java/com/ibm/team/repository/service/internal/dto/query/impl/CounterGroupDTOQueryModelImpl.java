package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseCounterGroupDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>CounterGroupDTO</b></em>'.
 * @generated
 */
public class CounterGroupDTOQueryModelImpl extends AbstractQueryPathModel implements BaseCounterGroupDTOQueryModel.ManyCounterGroupDTOQueryModel, BaseCounterGroupDTOQueryModel.CounterGroupDTOQueryModel {

	private StringField name;
	private CounterDTOQueryModelImpl counters;

	/**
	 * @generated
	 */
	public CounterGroupDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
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
	public CounterDTOQueryModelImpl counters() {
		synchronized (this) {
			if (counters == null) {
				this.counters = new CounterDTOQueryModelImpl(this._implementation, "counters"); //$NON-NLS-1$
				getImplementation(this.counters).setSingleValueRef(false);
			}
			return this.counters;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.name = new StringField(_implementation, "name"); //$NON-NLS-1$
		allFieldNames.add("name"); //$NON-NLS-1$
		allFields.put("name", this.name); //$NON-NLS-1$
		allReferenceNames.add("counters"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("counters".equals(name)) //$NON-NLS-1$
			return this.counters();
		return super.getReference(name);
	}
}

package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseCounterDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>CounterDTO</b></em>'.
 * @generated
 */
public class CounterDTOQueryModelImpl extends AbstractQueryPathModel implements BaseCounterDTOQueryModel.ManyCounterDTOQueryModel, BaseCounterDTOQueryModel.CounterDTOQueryModel {

	private StringField name;
	private CounterFacetDTOQueryModelImpl facets;

	/**
	 * @generated
	 */
	public CounterDTOQueryModelImpl(IQueryPath anExtent, String aField) {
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
	public CounterFacetDTOQueryModelImpl facets() {
		synchronized (this) {
			if (facets == null) {
				this.facets = new CounterFacetDTOQueryModelImpl(this._implementation, "facets"); //$NON-NLS-1$
				getImplementation(this.facets).setSingleValueRef(false);
			}
			return this.facets;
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
		allReferenceNames.add("facets"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("facets".equals(name)) //$NON-NLS-1$
			return this.facets();
		return super.getReference(name);
	}
}

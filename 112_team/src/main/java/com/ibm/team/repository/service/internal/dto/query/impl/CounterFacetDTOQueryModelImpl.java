package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseCounterFacetDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>CounterFacetDTO</b></em>'.
 * @generated
 */
public class CounterFacetDTOQueryModelImpl extends AbstractQueryPathModel implements BaseCounterFacetDTOQueryModel.ManyCounterFacetDTOQueryModel, BaseCounterFacetDTOQueryModel.CounterFacetDTOQueryModel {

	private StringField name;
	private NumericField count;
	private NumericField min;
	private NumericField max;
	private NumericField stdv;
	private NumericField total;
	private EnumField counterType;
	private NumericField average;

	/**
	 * @generated
	 */
	public CounterFacetDTOQueryModelImpl(IQueryPath anExtent, String aField) {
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
	public NumericField count() {
		return this.count;
	}

	/**
	 * @generated
	 */
	public NumericField min() {
		return this.min;
	}

	/**
	 * @generated
	 */
	public NumericField max() {
		return this.max;
	}

	/**
	 * @generated
	 */
	public NumericField stdv() {
		return this.stdv;
	}

	/**
	 * @generated
	 */
	public NumericField total() {
		return this.total;
	}

	/**
	 * @generated
	 */
	public EnumField counterType() {
		return this.counterType;
	}

	/**
	 * @generated
	 */
	public NumericField average() {
		return this.average;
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
		this.count = new NumericField(_implementation, "count"); //$NON-NLS-1$
		allFieldNames.add("count"); //$NON-NLS-1$
		allFields.put("count", this.count); //$NON-NLS-1$
		this.min = new NumericField(_implementation, "min"); //$NON-NLS-1$
		allFieldNames.add("min"); //$NON-NLS-1$
		allFields.put("min", this.min); //$NON-NLS-1$
		this.max = new NumericField(_implementation, "max"); //$NON-NLS-1$
		allFieldNames.add("max"); //$NON-NLS-1$
		allFields.put("max", this.max); //$NON-NLS-1$
		this.stdv = new NumericField(_implementation, "stdv"); //$NON-NLS-1$
		allFieldNames.add("stdv"); //$NON-NLS-1$
		allFields.put("stdv", this.stdv); //$NON-NLS-1$
		this.total = new NumericField(_implementation, "total"); //$NON-NLS-1$
		allFieldNames.add("total"); //$NON-NLS-1$
		allFields.put("total", this.total); //$NON-NLS-1$
		this.counterType = new EnumField(_implementation, "counterType"); //$NON-NLS-1$
		allFieldNames.add("counterType"); //$NON-NLS-1$
		allFields.put("counterType", this.counterType); //$NON-NLS-1$
		this.average = new NumericField(_implementation, "average"); //$NON-NLS-1$
		allFieldNames.add("average"); //$NON-NLS-1$
		allFields.put("average", this.average); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

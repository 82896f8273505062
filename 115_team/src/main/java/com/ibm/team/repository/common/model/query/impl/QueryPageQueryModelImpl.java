package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.BaseQueryPageQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>QueryPage</b></em>'.
 * @generated
 */
public class QueryPageQueryModelImpl extends HelperQueryModelImpl implements BaseQueryPageQueryModel.ManyQueryPageQueryModel, BaseQueryPageQueryModel.QueryPageQueryModel {

	private UUIDField token;
	private NumericField startPosition;
	private NumericField size;
	private NumericField resultSize;

	/**
	 * @generated
	 */
	public QueryPageQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public UUIDField token() {
		return this.token;
	}

	/**
	 * @generated
	 */
	public NumericField startPosition() {
		return this.startPosition;
	}

	/**
	 * @generated
	 */
	public NumericField size() {
		return this.size;
	}

	/**
	 * @generated
	 */
	public NumericField resultSize() {
		return this.resultSize;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.token = new UUIDField(_implementation, "token"); //$NON-NLS-1$
		allFieldNames.add("token"); //$NON-NLS-1$
		allFields.put("token", this.token); //$NON-NLS-1$
		this.startPosition = new NumericField(_implementation, "startPosition"); //$NON-NLS-1$
		allFieldNames.add("startPosition"); //$NON-NLS-1$
		allFields.put("startPosition", this.startPosition); //$NON-NLS-1$
		this.size = new NumericField(_implementation, "size"); //$NON-NLS-1$
		allFieldNames.add("size"); //$NON-NLS-1$
		allFields.put("size", this.size); //$NON-NLS-1$
		this.resultSize = new NumericField(_implementation, "resultSize"); //$NON-NLS-1$
		allFieldNames.add("resultSize"); //$NON-NLS-1$
		allFields.put("resultSize", this.resultSize); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

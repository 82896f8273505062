package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.service.internal.dto.query.BaseResultSetDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ResultSetDTO</b></em>'.
 * @generated
 */
public class ResultSetDTOQueryModelImpl extends HelperQueryModelImpl implements BaseResultSetDTOQueryModel.ManyResultSetDTOQueryModel, BaseResultSetDTOQueryModel.ResultSetDTOQueryModel {

	private NumericField count;
	private RepoItemQueryModelImpl elements;

	/**
	 * @generated
	 */
	public ResultSetDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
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
	public RepoItemQueryModelImpl elements() {
		synchronized (this) {
			if (elements == null) {
				this.elements = new RepoItemQueryModelImpl(this._implementation, "elements"); //$NON-NLS-1$
				getImplementation(this.elements).setSingleValueRef(false);
			}
			return this.elements;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.count = new NumericField(_implementation, "count"); //$NON-NLS-1$
		allFieldNames.add("count"); //$NON-NLS-1$
		allFields.put("count", this.count); //$NON-NLS-1$
		allReferenceNames.add("elements"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("elements".equals(name)) //$NON-NLS-1$
			return this.elements();
		return super.getReference(name);
	}
}

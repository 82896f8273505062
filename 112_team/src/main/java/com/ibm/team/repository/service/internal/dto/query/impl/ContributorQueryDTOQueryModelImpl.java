package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.VirtualQueryModelImpl;
import com.ibm.team.repository.service.internal.dto.query.BaseContributorQueryDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ContributorQueryDTO</b></em>'.
 * @generated
 */
public class ContributorQueryDTOQueryModelImpl extends VirtualQueryModelImpl implements BaseContributorQueryDTOQueryModel.ManyContributorQueryDTOQueryModel, BaseContributorQueryDTOQueryModel.ContributorQueryDTOQueryModel {

	private ContributorDTOQueryModelImpl contributors;
	private NumericField totalResults;
	private NumericField startIndex;
	private StringField token;

	/**
	 * @generated
	 */
	public ContributorQueryDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public ContributorDTOQueryModelImpl contributors() {
		synchronized (this) {
			if (contributors == null) {
				this.contributors = new ContributorDTOQueryModelImpl(this._implementation, "contributors"); //$NON-NLS-1$
				getImplementation(this.contributors).setSingleValueRef(false);
			}
			return this.contributors;
		}
	}

	/**
	 * @generated
	 */
	public NumericField totalResults() {
		return this.totalResults;
	}

	/**
	 * @generated
	 */
	public NumericField startIndex() {
		return this.startIndex;
	}

	/**
	 * @generated
	 */
	public StringField token() {
		return this.token;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("contributors"); //$NON-NLS-1$
		this.totalResults = new NumericField(_implementation, "totalResults"); //$NON-NLS-1$
		allFieldNames.add("totalResults"); //$NON-NLS-1$
		allFields.put("totalResults", this.totalResults); //$NON-NLS-1$
		this.startIndex = new NumericField(_implementation, "startIndex"); //$NON-NLS-1$
		allFieldNames.add("startIndex"); //$NON-NLS-1$
		allFields.put("startIndex", this.startIndex); //$NON-NLS-1$
		this.token = new StringField(_implementation, "token"); //$NON-NLS-1$
		allFieldNames.add("token"); //$NON-NLS-1$
		allFields.put("token", this.token); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("contributors".equals(name)) //$NON-NLS-1$
			return this.contributors();
		return super.getReference(name);
	}
}

package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.BaseTextQueryPageQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>TextQueryPage</b></em>'.
 * @generated
 */
public class TextQueryPageQueryModelImpl extends QueryPageQueryModelImpl implements BaseTextQueryPageQueryModel.ManyTextQueryPageQueryModel, BaseTextQueryPageQueryModel.TextQueryPageQueryModel {

	private ScoredQueryModelImpl scoredResults;

	/**
	 * @generated
	 */
	public TextQueryPageQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public ScoredQueryModelImpl scoredResults() {
		synchronized (this) {
			if (scoredResults == null) {
				this.scoredResults = new ScoredQueryModelImpl(this._implementation, "scoredResults"); //$NON-NLS-1$
				getImplementation(this.scoredResults).setSingleValueRef(false);
			}
			return this.scoredResults;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("scoredResults"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("scoredResults".equals(name)) //$NON-NLS-1$
			return this.scoredResults();
		return super.getReference(name);
	}
}

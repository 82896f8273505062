package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.model.query.BaseScoredQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>Scored</b></em>'.
 * @generated
 */
public class ScoredQueryModelImpl extends HelperQueryModelImpl implements BaseScoredQueryModel.ManyScoredQueryModel, BaseScoredQueryModel.ScoredQueryModel {

	private ItemQueryModelImpl item;
	private NumericField score;

	/**
	 * @generated
	 */
	public ScoredQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public ItemQueryModelImpl item() {
		synchronized (this) {
			if (item == null) {
				this.item = new ItemQueryModelImpl(this._implementation, "item"); //$NON-NLS-1$
			}
			return this.item;
		}
	}

	/**
	 * @generated
	 */
	public NumericField score() {
		return this.score;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("item"); //$NON-NLS-1$
		this.score = new NumericField(_implementation, "score"); //$NON-NLS-1$
		allFieldNames.add("score"); //$NON-NLS-1$
		allFields.put("score", this.score); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("item".equals(name)) //$NON-NLS-1$
			return this.item();
		return super.getReference(name);
	}
}

package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.service.internal.dto.query.BaseRepoItemQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>RepoItem</b></em>'.
 * @generated
 */
public class RepoItemQueryModelImpl extends HelperQueryModelImpl implements BaseRepoItemQueryModel.ManyRepoItemQueryModel, BaseRepoItemQueryModel.RepoItemQueryModel {

	private StringField itemId;
	private StringField stateId;

	/**
	 * @generated
	 */
	public RepoItemQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField itemId() {
		return this.itemId;
	}

	/**
	 * @generated
	 */
	public StringField stateId() {
		return this.stateId;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.itemId = new StringField(_implementation, "itemId"); //$NON-NLS-1$
		allFieldNames.add("itemId"); //$NON-NLS-1$
		allFields.put("itemId", this.itemId); //$NON-NLS-1$
		this.stateId = new StringField(_implementation, "stateId"); //$NON-NLS-1$
		allFieldNames.add("stateId"); //$NON-NLS-1$
		allFields.put("stateId", this.stateId); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

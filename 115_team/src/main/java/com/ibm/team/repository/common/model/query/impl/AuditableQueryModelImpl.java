package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>Auditable</b></em>'.
 * @generated
 */
public class AuditableQueryModelImpl extends ManagedItemQueryModelImpl implements BaseAuditableQueryModel.ManyAuditableQueryModel, BaseAuditableQueryModel.AuditableQueryModel {

	private UUIDField predecessor;
	private UUIDField mergePredecessor;

	/**
	 * @generated
	 */
	public AuditableQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public UUIDField predecessor() {
		return this.predecessor;
	}

	/**
	 * @generated
	 */
	public UUIDField mergePredecessor() {
		return this.mergePredecessor;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.predecessor = new UUIDField(_implementation, "predecessor"); //$NON-NLS-1$
		allFieldNames.add("predecessor"); //$NON-NLS-1$
		allFields.put("predecessor", this.predecessor); //$NON-NLS-1$
		this.mergePredecessor = new UUIDField(_implementation, "mergePredecessor"); //$NON-NLS-1$
		allFieldNames.add("mergePredecessor"); //$NON-NLS-1$
		allFields.put("mergePredecessor", this.mergePredecessor); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

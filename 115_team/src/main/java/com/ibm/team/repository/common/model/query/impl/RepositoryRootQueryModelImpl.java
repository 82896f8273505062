package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.BaseRepositoryRootQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>RepositoryRoot</b></em>'.
 * @generated
 */
public class RepositoryRootQueryModelImpl extends AuditableQueryModelImpl implements BaseRepositoryRootQueryModel.ManyRepositoryRootQueryModel, BaseRepositoryRootQueryModel.RepositoryRootQueryModel {

	private StringField name;
	private BooleanField resetRequired;
	private StringField licenseState;
	private StringField mode;

	/**
	 * @generated
	 */
	public RepositoryRootQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("RepositoryRoot", "com.ibm.team.repository"); //$NON-NLS-1$ //$NON-NLS-2$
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
	public BooleanField resetRequired() {
		return this.resetRequired;
	}

	/**
	 * @generated
	 */
	public StringField licenseState() {
		return this.licenseState;
	}

	/**
	 * @generated
	 */
	public StringField mode() {
		return this.mode;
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
		this.resetRequired = new BooleanField(_implementation, "resetRequired"); //$NON-NLS-1$
		allFieldNames.add("resetRequired"); //$NON-NLS-1$
		allFields.put("resetRequired", this.resetRequired); //$NON-NLS-1$
		this.licenseState = new StringField(_implementation, "licenseState"); //$NON-NLS-1$
		allFieldNames.add("licenseState"); //$NON-NLS-1$
		allFields.put("licenseState", this.licenseState); //$NON-NLS-1$
		this.mode = new StringField(_implementation, "mode"); //$NON-NLS-1$
		allFieldNames.add("mode"); //$NON-NLS-1$
		allFields.put("mode", this.mode); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseServerStatusDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ServerStatusDTO</b></em>'.
 * @generated
 */
public class ServerStatusDTOQueryModelImpl extends AbstractQueryPathModel implements BaseServerStatusDTOQueryModel.ManyServerStatusDTOQueryModel, BaseServerStatusDTOQueryModel.ServerStatusDTOQueryModel {

	private StringField version;
	private StringField buildId;
	private NumericField servicesInitSuccess;
	private BooleanField repoInitSuccess;

	/**
	 * @generated
	 */
	public ServerStatusDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField version() {
		return this.version;
	}

	/**
	 * @generated
	 */
	public StringField buildId() {
		return this.buildId;
	}

	/**
	 * @generated
	 */
	public NumericField servicesInitSuccess() {
		return this.servicesInitSuccess;
	}

	/**
	 * @generated
	 */
	public BooleanField repoInitSuccess() {
		return this.repoInitSuccess;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.version = new StringField(_implementation, "version"); //$NON-NLS-1$
		allFieldNames.add("version"); //$NON-NLS-1$
		allFields.put("version", this.version); //$NON-NLS-1$
		this.buildId = new StringField(_implementation, "buildId"); //$NON-NLS-1$
		allFieldNames.add("buildId"); //$NON-NLS-1$
		allFields.put("buildId", this.buildId); //$NON-NLS-1$
		this.servicesInitSuccess = new NumericField(_implementation, "servicesInitSuccess"); //$NON-NLS-1$
		allFieldNames.add("servicesInitSuccess"); //$NON-NLS-1$
		allFields.put("servicesInitSuccess", this.servicesInitSuccess); //$NON-NLS-1$
		this.repoInitSuccess = new BooleanField(_implementation, "repoInitSuccess"); //$NON-NLS-1$
		allFieldNames.add("repoInitSuccess"); //$NON-NLS-1$
		allFields.put("repoInitSuccess", this.repoInitSuccess); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

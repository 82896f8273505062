package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseActiveServiceDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ActiveServiceDTO</b></em>'.
 * @generated
 */
public class ActiveServiceDTOQueryModelImpl extends AbstractQueryPathModel implements BaseActiveServiceDTOQueryModel.ManyActiveServiceDTOQueryModel, BaseActiveServiceDTOQueryModel.ActiveServiceDTOQueryModel {

	private StringField service;
	private StringField method;
	private NumericField startTime;
	private StringField stacktrace;
	private StringField userId;
	private NumericField threadId;
	private StringField serviceId;

	/**
	 * @generated
	 */
	public ActiveServiceDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField service() {
		return this.service;
	}

	/**
	 * @generated
	 */
	public StringField method() {
		return this.method;
	}

	/**
	 * @generated
	 */
	public NumericField startTime() {
		return this.startTime;
	}

	/**
	 * @generated
	 */
	public StringField stacktrace() {
		return this.stacktrace;
	}

	/**
	 * @generated
	 */
	public StringField userId() {
		return this.userId;
	}

	/**
	 * @generated
	 */
	public NumericField threadId() {
		return this.threadId;
	}

	/**
	 * @generated
	 */
	public StringField serviceId() {
		return this.serviceId;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.service = new StringField(_implementation, "service"); //$NON-NLS-1$
		allFieldNames.add("service"); //$NON-NLS-1$
		allFields.put("service", this.service); //$NON-NLS-1$
		this.method = new StringField(_implementation, "method"); //$NON-NLS-1$
		allFieldNames.add("method"); //$NON-NLS-1$
		allFields.put("method", this.method); //$NON-NLS-1$
		this.startTime = new NumericField(_implementation, "startTime"); //$NON-NLS-1$
		allFieldNames.add("startTime"); //$NON-NLS-1$
		allFields.put("startTime", this.startTime); //$NON-NLS-1$
		this.stacktrace = new StringField(_implementation, "stacktrace"); //$NON-NLS-1$
		allFieldNames.add("stacktrace"); //$NON-NLS-1$
		allFields.put("stacktrace", this.stacktrace); //$NON-NLS-1$
		this.userId = new StringField(_implementation, "userId"); //$NON-NLS-1$
		allFieldNames.add("userId"); //$NON-NLS-1$
		allFields.put("userId", this.userId); //$NON-NLS-1$
		this.threadId = new NumericField(_implementation, "threadId"); //$NON-NLS-1$
		allFieldNames.add("threadId"); //$NON-NLS-1$
		allFields.put("threadId", this.threadId); //$NON-NLS-1$
		this.serviceId = new StringField(_implementation, "serviceId"); //$NON-NLS-1$
		allFieldNames.add("serviceId"); //$NON-NLS-1$
		allFields.put("serviceId", this.serviceId); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.DateTimeField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.service.internal.dto.query.BaseDiagnosticTestResultDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>DiagnosticTestResultDTO</b></em>'.
 * @generated
 */
public class DiagnosticTestResultDTOQueryModelImpl extends HelperQueryModelImpl implements BaseDiagnosticTestResultDTOQueryModel.ManyDiagnosticTestResultDTOQueryModel, BaseDiagnosticTestResultDTOQueryModel.DiagnosticTestResultDTOQueryModel {

	private StringField id;
	private StringField title;
	private StringField description;
	private BooleanField error;
	private BooleanField warning;
	private DateTimeField executionTime;
	private NumericField executionDuration;
	private StringField status;
	private NumericField currentProgress;

	/**
	 * @generated
	 */
	public DiagnosticTestResultDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField id() {
		return this.id;
	}

	/**
	 * @generated
	 */
	public StringField title() {
		return this.title;
	}

	/**
	 * @generated
	 */
	public StringField description() {
		return this.description;
	}

	/**
	 * @generated
	 */
	public BooleanField error() {
		return this.error;
	}

	/**
	 * @generated
	 */
	public BooleanField warning() {
		return this.warning;
	}

	/**
	 * @generated
	 */
	public DateTimeField executionTime() {
		return this.executionTime;
	}

	/**
	 * @generated
	 */
	public NumericField executionDuration() {
		return this.executionDuration;
	}

	/**
	 * @generated
	 */
	public StringField status() {
		return this.status;
	}

	/**
	 * @generated
	 */
	public NumericField currentProgress() {
		return this.currentProgress;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.id = new StringField(_implementation, "id"); //$NON-NLS-1$
		allFieldNames.add("id"); //$NON-NLS-1$
		allFields.put("id", this.id); //$NON-NLS-1$
		this.title = new StringField(_implementation, "title"); //$NON-NLS-1$
		allFieldNames.add("title"); //$NON-NLS-1$
		allFields.put("title", this.title); //$NON-NLS-1$
		this.description = new StringField(_implementation, "description"); //$NON-NLS-1$
		allFieldNames.add("description"); //$NON-NLS-1$
		allFields.put("description", this.description); //$NON-NLS-1$
		this.error = new BooleanField(_implementation, "error"); //$NON-NLS-1$
		allFieldNames.add("error"); //$NON-NLS-1$
		allFields.put("error", this.error); //$NON-NLS-1$
		this.warning = new BooleanField(_implementation, "warning"); //$NON-NLS-1$
		allFieldNames.add("warning"); //$NON-NLS-1$
		allFields.put("warning", this.warning); //$NON-NLS-1$
		this.executionTime = new DateTimeField(_implementation, "executionTime"); //$NON-NLS-1$
		allFieldNames.add("executionTime"); //$NON-NLS-1$
		allFields.put("executionTime", this.executionTime); //$NON-NLS-1$
		this.executionDuration = new NumericField(_implementation, "executionDuration"); //$NON-NLS-1$
		allFieldNames.add("executionDuration"); //$NON-NLS-1$
		allFields.put("executionDuration", this.executionDuration); //$NON-NLS-1$
		this.status = new StringField(_implementation, "status"); //$NON-NLS-1$
		allFieldNames.add("status"); //$NON-NLS-1$
		allFields.put("status", this.status); //$NON-NLS-1$
		this.currentProgress = new NumericField(_implementation, "currentProgress"); //$NON-NLS-1$
		allFieldNames.add("currentProgress"); //$NON-NLS-1$
		allFields.put("currentProgress", this.currentProgress); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

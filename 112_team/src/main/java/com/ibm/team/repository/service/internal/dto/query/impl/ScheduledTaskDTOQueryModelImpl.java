package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseScheduledTaskDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ScheduledTaskDTO</b></em>'.
 * @generated
 */
public class ScheduledTaskDTOQueryModelImpl extends AbstractQueryPathModel implements BaseScheduledTaskDTOQueryModel.ManyScheduledTaskDTOQueryModel, BaseScheduledTaskDTOQueryModel.ScheduledTaskDTOQueryModel {

	private StringField TaskId;
	private EnumField State;
	private StringField StackTrace;
	private NumericField FixedDelay;
	private StringField RunAsUserId;

	/**
	 * @generated
	 */
	public ScheduledTaskDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField TaskId() {
		return this.TaskId;
	}

	/**
	 * @generated
	 */
	public EnumField State() {
		return this.State;
	}

	/**
	 * @generated
	 */
	public StringField StackTrace() {
		return this.StackTrace;
	}

	/**
	 * @generated
	 */
	public NumericField FixedDelay() {
		return this.FixedDelay;
	}

	/**
	 * @generated
	 */
	public StringField RunAsUserId() {
		return this.RunAsUserId;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.TaskId = new StringField(_implementation, "TaskId"); //$NON-NLS-1$
		allFieldNames.add("TaskId"); //$NON-NLS-1$
		allFields.put("TaskId", this.TaskId); //$NON-NLS-1$
		this.State = new EnumField(_implementation, "State"); //$NON-NLS-1$
		allFieldNames.add("State"); //$NON-NLS-1$
		allFields.put("State", this.State); //$NON-NLS-1$
		this.StackTrace = new StringField(_implementation, "StackTrace"); //$NON-NLS-1$
		allFieldNames.add("StackTrace"); //$NON-NLS-1$
		allFields.put("StackTrace", this.StackTrace); //$NON-NLS-1$
		this.FixedDelay = new NumericField(_implementation, "FixedDelay"); //$NON-NLS-1$
		allFieldNames.add("FixedDelay"); //$NON-NLS-1$
		allFields.put("FixedDelay", this.FixedDelay); //$NON-NLS-1$
		this.RunAsUserId = new StringField(_implementation, "RunAsUserId"); //$NON-NLS-1$
		allFieldNames.add("RunAsUserId"); //$NON-NLS-1$
		allFields.put("RunAsUserId", this.RunAsUserId); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.service.internal.dto.query.BaseTaskAdministrationDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>TaskAdministrationDTO</b></em>'.
 * @generated
 */
public class TaskAdministrationDTOQueryModelImpl extends AbstractQueryPathModel implements BaseTaskAdministrationDTOQueryModel.ManyTaskAdministrationDTOQueryModel, BaseTaskAdministrationDTOQueryModel.TaskAdministrationDTOQueryModel {

	private ScheduledTaskDTOQueryModelImpl scheduledTaskDTOs;
	private PostOutermostTransactionTaskDTOQueryModelImpl postOutermostTransactionTaskDTOs;

	/**
	 * @generated
	 */
	public TaskAdministrationDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public ScheduledTaskDTOQueryModelImpl scheduledTaskDTOs() {
		synchronized (this) {
			if (scheduledTaskDTOs == null) {
				this.scheduledTaskDTOs = new ScheduledTaskDTOQueryModelImpl(this._implementation, "scheduledTaskDTOs"); //$NON-NLS-1$
				getImplementation(this.scheduledTaskDTOs).setSingleValueRef(false);
			}
			return this.scheduledTaskDTOs;
		}
	}

	/**
	 * @generated
	 */
	public PostOutermostTransactionTaskDTOQueryModelImpl postOutermostTransactionTaskDTOs() {
		synchronized (this) {
			if (postOutermostTransactionTaskDTOs == null) {
				this.postOutermostTransactionTaskDTOs = new PostOutermostTransactionTaskDTOQueryModelImpl(this._implementation, "postOutermostTransactionTaskDTOs"); //$NON-NLS-1$
				getImplementation(this.postOutermostTransactionTaskDTOs).setSingleValueRef(false);
			}
			return this.postOutermostTransactionTaskDTOs;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("scheduledTaskDTOs"); //$NON-NLS-1$
		allReferenceNames.add("postOutermostTransactionTaskDTOs"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("scheduledTaskDTOs".equals(name)) //$NON-NLS-1$
			return this.scheduledTaskDTOs();
		if ("postOutermostTransactionTaskDTOs".equals(name)) //$NON-NLS-1$
			return this.postOutermostTransactionTaskDTOs();
		return super.getReference(name);
	}
}

package com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.DateTimeField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliveredChangeQueryModel;
import com.ibm.team.repository.service.vvc.query.IBaseDeliveredChangeQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>DeliveredChange</b></em>'.
 * @generated
 */
public class DeliveredChangeQueryModelImpl extends SimpleItemQueryModelImpl implements BaseDeliveredChangeQueryModel.ManyDeliveredChangeQueryModel, BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel, IBaseDeliveredChangeQueryModel.IManyDeliveredChangeQueryModel, IBaseDeliveredChangeQueryModel.IDeliveredChangeQueryModel {

	private DateTimeField creationTime;
	private ConfigurationQueryModelImpl targetStream;
	private ChangeSetQueryModelImpl changeSet;

	/**
	 * @generated
	 */
	public DeliveredChangeQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("DeliveredChange", "com.ibm.team.vvc"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @generated
	 */
	public DateTimeField creationTime() {
		return this.creationTime;
	}

	/**
	 * @generated
	 */
	public ConfigurationQueryModelImpl targetStream() {
		synchronized (this) {
			if (targetStream == null) {
				this.targetStream = new ConfigurationQueryModelImpl(this._implementation, "targetStream"); //$NON-NLS-1$
			}
			return this.targetStream;
		}
	}

	/**
	 * @generated
	 */
	public ChangeSetQueryModelImpl changeSet() {
		synchronized (this) {
			if (changeSet == null) {
				this.changeSet = new ChangeSetQueryModelImpl(this._implementation, "changeSet"); //$NON-NLS-1$
			}
			return this.changeSet;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.creationTime = new DateTimeField(_implementation, "creationTime"); //$NON-NLS-1$
		allFieldNames.add("creationTime"); //$NON-NLS-1$
		allFields.put("creationTime", this.creationTime); //$NON-NLS-1$
		allReferenceNames.add("targetStream"); //$NON-NLS-1$
		allReferenceNames.add("changeSet"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("targetStream".equals(name)) //$NON-NLS-1$
			return this.targetStream();
		if ("changeSet".equals(name)) //$NON-NLS-1$
			return this.changeSet();
		return super.getReference(name);
	}
}

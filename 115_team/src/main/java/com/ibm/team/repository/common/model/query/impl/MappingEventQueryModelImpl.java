package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.BaseMappingEventQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>MappingEvent</b></em>'.
 * @generated
 */
public class MappingEventQueryModelImpl extends SimpleItemQueryModelImpl implements BaseMappingEventQueryModel.ManyMappingEventQueryModel, BaseMappingEventQueryModel.MappingEventQueryModel {

	private URLChangeEventQueryModelImpl uRLChanges;
	private EnumField appRenameStatus;

	/**
	 * @generated
	 */
	public MappingEventQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("MappingEvent", "com.ibm.team.repository"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @generated
	 */
	public URLChangeEventQueryModelImpl uRLChanges() {
		synchronized (this) {
			if (uRLChanges == null) {
				this.uRLChanges = new URLChangeEventQueryModelImpl(this._implementation, "uRLChanges"); //$NON-NLS-1$
				getImplementation(this.uRLChanges).setSingleValueRef(false);
			}
			return this.uRLChanges;
		}
	}

	/**
	 * @generated
	 */
	public EnumField appRenameStatus() {
		return this.appRenameStatus;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("uRLChanges"); //$NON-NLS-1$
		this.appRenameStatus = new EnumField(_implementation, "appRenameStatus"); //$NON-NLS-1$
		allFieldNames.add("appRenameStatus"); //$NON-NLS-1$
		allFields.put("appRenameStatus", this.appRenameStatus); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("uRLChanges".equals(name)) //$NON-NLS-1$
			return this.uRLChanges();
		return super.getReference(name);
	}
}

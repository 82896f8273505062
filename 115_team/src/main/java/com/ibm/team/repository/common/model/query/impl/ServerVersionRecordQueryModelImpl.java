package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.BaseServerVersionRecordQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ServerVersionRecord</b></em>'.
 * @generated
 */
public class ServerVersionRecordQueryModelImpl extends SimpleItemQueryModelImpl implements BaseServerVersionRecordQueryModel.ManyServerVersionRecordQueryModel, BaseServerVersionRecordQueryModel.ServerVersionRecordQueryModel {

	private StringField verticalId;
	private StringField verticalVersion;

	/**
	 * @generated
	 */
	public ServerVersionRecordQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("ServerVersionRecord", "com.ibm.team.repository"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @generated
	 */
	public StringField verticalId() {
		return this.verticalId;
	}

	/**
	 * @generated
	 */
	public StringField verticalVersion() {
		return this.verticalVersion;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.verticalId = new StringField(_implementation, "verticalId"); //$NON-NLS-1$
		allFieldNames.add("verticalId"); //$NON-NLS-1$
		allFields.put("verticalId", this.verticalId); //$NON-NLS-1$
		this.verticalVersion = new StringField(_implementation, "verticalVersion"); //$NON-NLS-1$
		allFieldNames.add("verticalVersion"); //$NON-NLS-1$
		allFields.put("verticalVersion", this.verticalVersion); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

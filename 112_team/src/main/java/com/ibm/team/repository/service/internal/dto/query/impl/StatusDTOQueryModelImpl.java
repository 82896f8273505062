package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseStatusDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>StatusDTO</b></em>'.
 * @generated
 */
public class StatusDTOQueryModelImpl extends AbstractQueryPathModel implements BaseStatusDTOQueryModel.ManyStatusDTOQueryModel, BaseStatusDTOQueryModel.StatusDTOQueryModel {

	private StringField message;
	private EnumField code;
	private StringField interfaceName;
	private StringField stacktrace;
	private NumericField id;

	/**
	 * @generated
	 */
	public StatusDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField message() {
		return this.message;
	}

	/**
	 * @generated
	 */
	public EnumField code() {
		return this.code;
	}

	/**
	 * @generated
	 */
	public StringField interfaceName() {
		return this.interfaceName;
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
	public NumericField id() {
		return this.id;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.message = new StringField(_implementation, "message"); //$NON-NLS-1$
		allFieldNames.add("message"); //$NON-NLS-1$
		allFields.put("message", this.message); //$NON-NLS-1$
		this.code = new EnumField(_implementation, "code"); //$NON-NLS-1$
		allFieldNames.add("code"); //$NON-NLS-1$
		allFields.put("code", this.code); //$NON-NLS-1$
		this.interfaceName = new StringField(_implementation, "interfaceName"); //$NON-NLS-1$
		allFieldNames.add("interfaceName"); //$NON-NLS-1$
		allFields.put("interfaceName", this.interfaceName); //$NON-NLS-1$
		this.stacktrace = new StringField(_implementation, "stacktrace"); //$NON-NLS-1$
		allFieldNames.add("stacktrace"); //$NON-NLS-1$
		allFields.put("stacktrace", this.stacktrace); //$NON-NLS-1$
		this.id = new NumericField(_implementation, "id"); //$NON-NLS-1$
		allFieldNames.add("id"); //$NON-NLS-1$
		allFields.put("id", this.id); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.BaseBooleanExtensionEntryQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>BooleanExtensionEntry</b></em>'.
 * @generated
 */
public class BooleanExtensionEntryQueryModelImpl extends HelperQueryModelImpl implements BaseBooleanExtensionEntryQueryModel.ManyBooleanExtensionEntryQueryModel, BaseBooleanExtensionEntryQueryModel.BooleanExtensionEntryQueryModel {

	private StringField key;
	private BooleanField value;

	/**
	 * @generated
	 */
	public BooleanExtensionEntryQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField key() {
		return this.key;
	}

	/**
	 * @generated
	 */
	public BooleanField value() {
		return this.value;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.key = new StringField(_implementation, "key"); //$NON-NLS-1$
		allFieldNames.add("key"); //$NON-NLS-1$
		allFields.put("key", this.key); //$NON-NLS-1$
		this.value = new BooleanField(_implementation, "value"); //$NON-NLS-1$
		allFieldNames.add("value"); //$NON-NLS-1$
		allFields.put("value", this.value); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

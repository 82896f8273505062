package com.ibm.team.projectmove.internal.projectmovedto.query.impl;

import com.ibm.team.projectmove.internal.projectmovedto.query.BaseItemCopyStatusQueryModel;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ItemCopyStatus</b></em>'.
 * @generated
 */
public class ItemCopyStatusQueryModelImpl extends HelperQueryModelImpl implements BaseItemCopyStatusQueryModel.ManyItemCopyStatusQueryModel, BaseItemCopyStatusQueryModel.ItemCopyStatusQueryModel {

	private EnumField copyStatus;
	private ItemQueryModelImpl copiedItem;

	/**
	 * @generated
	 */
	public ItemCopyStatusQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public EnumField copyStatus() {
		return this.copyStatus;
	}

	/**
	 * @generated
	 */
	public ItemQueryModelImpl copiedItem() {
		synchronized (this) {
			if (copiedItem == null) {
				this.copiedItem = new ItemQueryModelImpl(this._implementation, "copiedItem"); //$NON-NLS-1$
			}
			return this.copiedItem;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.copyStatus = new EnumField(_implementation, "copyStatus"); //$NON-NLS-1$
		allFieldNames.add("copyStatus"); //$NON-NLS-1$
		allFields.put("copyStatus", this.copyStatus); //$NON-NLS-1$
		allReferenceNames.add("copiedItem"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("copiedItem".equals(name)) //$NON-NLS-1$
			return this.copiedItem();
		return super.getReference(name);
	}
}

package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.BaseItemQueryPageQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ItemQueryPage</b></em>'.
 * @generated
 */
public class ItemQueryPageQueryModelImpl extends QueryPageQueryModelImpl implements BaseItemQueryPageQueryModel.ManyItemQueryPageQueryModel, BaseItemQueryPageQueryModel.ItemQueryPageQueryModel {

	private ItemQueryModelImpl itemHandles;

	/**
	 * @generated
	 */
	public ItemQueryPageQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public ItemQueryModelImpl itemHandles() {
		synchronized (this) {
			if (itemHandles == null) {
				this.itemHandles = new ItemQueryModelImpl(this._implementation, "itemHandles"); //$NON-NLS-1$
				getImplementation(this.itemHandles).setSingleValueRef(false);
			}
			return this.itemHandles;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("itemHandles"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("itemHandles".equals(name)) //$NON-NLS-1$
			return this.itemHandles();
		return super.getReference(name);
	}
}

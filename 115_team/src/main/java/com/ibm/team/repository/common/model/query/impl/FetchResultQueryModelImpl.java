package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.BaseFetchResultQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>FetchResult</b></em>'.
 * @generated
 */
public class FetchResultQueryModelImpl extends HelperQueryModelImpl implements BaseFetchResultQueryModel.ManyFetchResultQueryModel, BaseFetchResultQueryModel.FetchResultQueryModel {

	private ItemQueryModelImpl retrievedItems;
	private ItemQueryModelImpl notFoundItems;
	private ItemQueryModelImpl permissionDeniedItems;

	/**
	 * @generated
	 */
	public FetchResultQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public ItemQueryModelImpl retrievedItems() {
		synchronized (this) {
			if (retrievedItems == null) {
				this.retrievedItems = new ItemQueryModelImpl(this._implementation, "retrievedItems"); //$NON-NLS-1$
				getImplementation(this.retrievedItems).setSingleValueRef(false);
			}
			return this.retrievedItems;
		}
	}

	/**
	 * @generated
	 */
	public ItemQueryModelImpl notFoundItems() {
		synchronized (this) {
			if (notFoundItems == null) {
				this.notFoundItems = new ItemQueryModelImpl(this._implementation, "notFoundItems"); //$NON-NLS-1$
				getImplementation(this.notFoundItems).setSingleValueRef(false);
			}
			return this.notFoundItems;
		}
	}

	/**
	 * @generated
	 */
	public ItemQueryModelImpl permissionDeniedItems() {
		synchronized (this) {
			if (permissionDeniedItems == null) {
				this.permissionDeniedItems = new ItemQueryModelImpl(this._implementation, "permissionDeniedItems"); //$NON-NLS-1$
				getImplementation(this.permissionDeniedItems).setSingleValueRef(false);
			}
			return this.permissionDeniedItems;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("retrievedItems"); //$NON-NLS-1$
		allReferenceNames.add("notFoundItems"); //$NON-NLS-1$
		allReferenceNames.add("permissionDeniedItems"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("retrievedItems".equals(name)) //$NON-NLS-1$
			return this.retrievedItems();
		if ("notFoundItems".equals(name)) //$NON-NLS-1$
			return this.notFoundItems();
		if ("permissionDeniedItems".equals(name)) //$NON-NLS-1$
			return this.permissionDeniedItems();
		return super.getReference(name);
	}
}

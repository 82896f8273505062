package com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseImplicitArchiveQueryModel;
import com.ibm.team.repository.service.vvc.query.IBaseImplicitArchiveQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ImplicitArchive</b></em>'.
 * @generated
 */
public class ImplicitArchiveQueryModelImpl extends SimpleItemQueryModelImpl implements BaseImplicitArchiveQueryModel.ManyImplicitArchiveQueryModel, BaseImplicitArchiveQueryModel.ImplicitArchiveQueryModel, IBaseImplicitArchiveQueryModel.IManyImplicitArchiveQueryModel, IBaseImplicitArchiveQueryModel.IImplicitArchiveQueryModel {

	private ItemQueryModelImpl archivedItem;
	private ItemQueryModelImpl implicitlyArchivedItems;

	/**
	 * @generated
	 */
	public ImplicitArchiveQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("ImplicitArchive", "com.ibm.team.vvc"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @generated
	 */
	public ItemQueryModelImpl archivedItem() {
		synchronized (this) {
			if (archivedItem == null) {
				this.archivedItem = new ItemQueryModelImpl(this._implementation, "archivedItem"); //$NON-NLS-1$
			}
			return this.archivedItem;
		}
	}

	/**
	 * @generated
	 */
	public ItemQueryModelImpl implicitlyArchivedItems() {
		synchronized (this) {
			if (implicitlyArchivedItems == null) {
				this.implicitlyArchivedItems = new ItemQueryModelImpl(this._implementation, "implicitlyArchivedItems"); //$NON-NLS-1$
				getImplementation(this.implicitlyArchivedItems).setSingleValueRef(false);
			}
			return this.implicitlyArchivedItems;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("archivedItem"); //$NON-NLS-1$
		allReferenceNames.add("implicitlyArchivedItems"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("archivedItem".equals(name)) //$NON-NLS-1$
			return this.archivedItem();
		if ("implicitlyArchivedItems".equals(name)) //$NON-NLS-1$
			return this.implicitlyArchivedItems();
		return super.getReference(name);
	}
}

package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.DateTimeField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ChangeEvent</b></em>'.
 * @generated
 */
public class ChangeEventQueryModelImpl extends SimpleItemQueryModelImpl implements BaseChangeEventQueryModel.ManyChangeEventQueryModel, BaseChangeEventQueryModel.ChangeEventQueryModel {

	private StringField eventCategory;
	private ItemQueryModelImpl item;
	private StringField eventTitle;
	private StringField eventDescription;
	private ContributorQueryModelImpl eventAuthor;
	private ItemQueryModelImpl eventProcessArea;
	private DateTimeField eventTime;
	private DateTimeField expiration;
	private StringField ownerNamespace;
	private ContributorQueryModelImpl contributors;

	/**
	 * @generated
	 */
	public ChangeEventQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("ChangeEvent", "com.ibm.team.repository"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @generated
	 */
	public StringField eventCategory() {
		return this.eventCategory;
	}

	/**
	 * @generated
	 */
	public ItemQueryModelImpl item() {
		synchronized (this) {
			if (item == null) {
				this.item = new ItemQueryModelImpl(this._implementation, "item"); //$NON-NLS-1$
			}
			return this.item;
		}
	}

	/**
	 * @generated
	 */
	public StringField eventTitle() {
		return this.eventTitle;
	}

	/**
	 * @generated
	 */
	public StringField eventDescription() {
		return this.eventDescription;
	}

	/**
	 * @generated
	 */
	public ContributorQueryModelImpl eventAuthor() {
		synchronized (this) {
			if (eventAuthor == null) {
				this.eventAuthor = new ContributorQueryModelImpl(this._implementation, "eventAuthor"); //$NON-NLS-1$
			}
			return this.eventAuthor;
		}
	}

	/**
	 * @generated
	 */
	public ItemQueryModelImpl eventProcessArea() {
		synchronized (this) {
			if (eventProcessArea == null) {
				this.eventProcessArea = new ItemQueryModelImpl(this._implementation, "eventProcessArea"); //$NON-NLS-1$
			}
			return this.eventProcessArea;
		}
	}

	/**
	 * @generated
	 */
	public DateTimeField eventTime() {
		return this.eventTime;
	}

	/**
	 * @generated
	 */
	public DateTimeField eventExpiration() {
		return this.expiration;
	}

	/**
	 * @generated
	 */
	public StringField ownerNamespace() {
		return this.ownerNamespace;
	}

	/**
	 * @generated
	 */
	public ContributorQueryModelImpl contributors() {
		synchronized (this) {
			if (contributors == null) {
				this.contributors = new ContributorQueryModelImpl(this._implementation, "contributors"); //$NON-NLS-1$
				getImplementation(this.contributors).setSingleValueRef(false);
			}
			return this.contributors;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.eventCategory = new StringField(_implementation, "eventCategory"); //$NON-NLS-1$
		allFieldNames.add("eventCategory"); //$NON-NLS-1$
		allFields.put("eventCategory", this.eventCategory); //$NON-NLS-1$
		allReferenceNames.add("item"); //$NON-NLS-1$
		this.eventTitle = new StringField(_implementation, "eventTitle"); //$NON-NLS-1$
		allFieldNames.add("eventTitle"); //$NON-NLS-1$
		allFields.put("eventTitle", this.eventTitle); //$NON-NLS-1$
		this.eventDescription = new StringField(_implementation, "eventDescription"); //$NON-NLS-1$
		allFieldNames.add("eventDescription"); //$NON-NLS-1$
		allFields.put("eventDescription", this.eventDescription); //$NON-NLS-1$
		allReferenceNames.add("eventAuthor"); //$NON-NLS-1$
		allReferenceNames.add("eventProcessArea"); //$NON-NLS-1$
		this.eventTime = new DateTimeField(_implementation, "eventTime"); //$NON-NLS-1$
		allFieldNames.add("eventTime"); //$NON-NLS-1$
		allFields.put("eventTime", this.eventTime); //$NON-NLS-1$
		this.expiration = new DateTimeField(_implementation, "expiration"); //$NON-NLS-1$
		allFieldNames.add("expiration"); //$NON-NLS-1$
		allFields.put("expiration", this.expiration); //$NON-NLS-1$
		this.ownerNamespace = new StringField(_implementation, "ownerNamespace"); //$NON-NLS-1$
		allFieldNames.add("ownerNamespace"); //$NON-NLS-1$
		allFields.put("ownerNamespace", this.ownerNamespace); //$NON-NLS-1$
		allReferenceNames.add("contributors"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("item".equals(name)) //$NON-NLS-1$
			return this.item();
		if ("eventAuthor".equals(name)) //$NON-NLS-1$
			return this.eventAuthor();
		if ("eventProcessArea".equals(name)) //$NON-NLS-1$
			return this.eventProcessArea();
		if ("contributors".equals(name)) //$NON-NLS-1$
			return this.contributors();
		return super.getReference(name);
	}
}

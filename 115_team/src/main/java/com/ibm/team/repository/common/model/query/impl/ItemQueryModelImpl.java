package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.DateTimeField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>Item</b></em>'.
 * @generated
 */
public class ItemQueryModelImpl extends ItemHandleQueryModelImpl implements BaseItemQueryModel.ManyItemQueryModel, BaseItemQueryModel.ItemQueryModel {

	private UUIDField contextId;
	private DateTimeField modified;
	private ContributorQueryModelImpl modifiedBy;
	private StringExtensionEntryQueryModelImpl stringExtensions;
	private IntExtensionEntryQueryModelImpl intExtensions;
	private BooleanExtensionEntryQueryModelImpl booleanExtensions;
	private TimestampExtensionEntryQueryModelImpl timestampExtensions;
	private LongExtensionEntryQueryModelImpl longExtensions;
	private LargeStringExtensionEntryQueryModelImpl largeStringExtensions;
	private MediumStringExtensionEntryQueryModelImpl mediumStringExtensions;
	private BigDecimalExtensionEntryQueryModelImpl bigDecimalExtensions;

	/**
	 * @generated
	 */
	public ItemQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public UUIDField contextId() {
		return this.contextId;
	}

	/**
	 * @generated
	 */
	public DateTimeField modified() {
		return this.modified;
	}

	/**
	 * @generated
	 */
	public ContributorQueryModelImpl modifiedBy() {
		synchronized (this) {
			if (modifiedBy == null) {
				this.modifiedBy = new ContributorQueryModelImpl(this._implementation, "modifiedBy"); //$NON-NLS-1$
			}
			return this.modifiedBy;
		}
	}

	/**
	 * @generated
	 */
	public StringExtensionEntryQueryModelImpl stringExtensions() {
		synchronized (this) {
			if (stringExtensions == null) {
				this.stringExtensions = new StringExtensionEntryQueryModelImpl(this._implementation, "stringExtensions"); //$NON-NLS-1$
				getImplementation(this.stringExtensions).setSingleValueRef(false);
			}
			return this.stringExtensions;
		}
	}

	/**
	 * @generated
	 */
	public IntExtensionEntryQueryModelImpl intExtensions() {
		synchronized (this) {
			if (intExtensions == null) {
				this.intExtensions = new IntExtensionEntryQueryModelImpl(this._implementation, "intExtensions"); //$NON-NLS-1$
				getImplementation(this.intExtensions).setSingleValueRef(false);
			}
			return this.intExtensions;
		}
	}

	/**
	 * @generated
	 */
	public BooleanExtensionEntryQueryModelImpl booleanExtensions() {
		synchronized (this) {
			if (booleanExtensions == null) {
				this.booleanExtensions = new BooleanExtensionEntryQueryModelImpl(this._implementation, "booleanExtensions"); //$NON-NLS-1$
				getImplementation(this.booleanExtensions).setSingleValueRef(false);
			}
			return this.booleanExtensions;
		}
	}

	/**
	 * @generated
	 */
	public TimestampExtensionEntryQueryModelImpl timestampExtensions() {
		synchronized (this) {
			if (timestampExtensions == null) {
				this.timestampExtensions = new TimestampExtensionEntryQueryModelImpl(this._implementation, "timestampExtensions"); //$NON-NLS-1$
				getImplementation(this.timestampExtensions).setSingleValueRef(false);
			}
			return this.timestampExtensions;
		}
	}

	/**
	 * @generated
	 */
	public LongExtensionEntryQueryModelImpl longExtensions() {
		synchronized (this) {
			if (longExtensions == null) {
				this.longExtensions = new LongExtensionEntryQueryModelImpl(this._implementation, "longExtensions"); //$NON-NLS-1$
				getImplementation(this.longExtensions).setSingleValueRef(false);
			}
			return this.longExtensions;
		}
	}

	/**
	 * @generated
	 */
	public LargeStringExtensionEntryQueryModelImpl largeStringExtensions() {
		synchronized (this) {
			if (largeStringExtensions == null) {
				this.largeStringExtensions = new LargeStringExtensionEntryQueryModelImpl(this._implementation, "largeStringExtensions"); //$NON-NLS-1$
				getImplementation(this.largeStringExtensions).setSingleValueRef(false);
			}
			return this.largeStringExtensions;
		}
	}

	/**
	 * @generated
	 */
	public MediumStringExtensionEntryQueryModelImpl mediumStringExtensions() {
		synchronized (this) {
			if (mediumStringExtensions == null) {
				this.mediumStringExtensions = new MediumStringExtensionEntryQueryModelImpl(this._implementation, "mediumStringExtensions"); //$NON-NLS-1$
				getImplementation(this.mediumStringExtensions).setSingleValueRef(false);
			}
			return this.mediumStringExtensions;
		}
	}

	/**
	 * @generated
	 */
	public BigDecimalExtensionEntryQueryModelImpl bigDecimalExtensions() {
		synchronized (this) {
			if (bigDecimalExtensions == null) {
				this.bigDecimalExtensions = new BigDecimalExtensionEntryQueryModelImpl(this._implementation, "bigDecimalExtensions"); //$NON-NLS-1$
				getImplementation(this.bigDecimalExtensions).setSingleValueRef(false);
			}
			return this.bigDecimalExtensions;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.contextId = new UUIDField(_implementation, "contextId"); //$NON-NLS-1$
		allFieldNames.add("contextId"); //$NON-NLS-1$
		allFields.put("contextId", this.contextId); //$NON-NLS-1$
		this.modified = new DateTimeField(_implementation, "modified"); //$NON-NLS-1$
		allFieldNames.add("modified"); //$NON-NLS-1$
		allFields.put("modified", this.modified); //$NON-NLS-1$
		allReferenceNames.add("modifiedBy"); //$NON-NLS-1$
		allReferenceNames.add("stringExtensions"); //$NON-NLS-1$
		allReferenceNames.add("intExtensions"); //$NON-NLS-1$
		allReferenceNames.add("booleanExtensions"); //$NON-NLS-1$
		allReferenceNames.add("timestampExtensions"); //$NON-NLS-1$
		allReferenceNames.add("longExtensions"); //$NON-NLS-1$
		allReferenceNames.add("largeStringExtensions"); //$NON-NLS-1$
		allReferenceNames.add("mediumStringExtensions"); //$NON-NLS-1$
		allReferenceNames.add("bigDecimalExtensions"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("modifiedBy".equals(name)) //$NON-NLS-1$
			return this.modifiedBy();
		if ("stringExtensions".equals(name)) //$NON-NLS-1$
			return this.stringExtensions();
		if ("intExtensions".equals(name)) //$NON-NLS-1$
			return this.intExtensions();
		if ("booleanExtensions".equals(name)) //$NON-NLS-1$
			return this.booleanExtensions();
		if ("timestampExtensions".equals(name)) //$NON-NLS-1$
			return this.timestampExtensions();
		if ("longExtensions".equals(name)) //$NON-NLS-1$
			return this.longExtensions();
		if ("largeStringExtensions".equals(name)) //$NON-NLS-1$
			return this.largeStringExtensions();
		if ("mediumStringExtensions".equals(name)) //$NON-NLS-1$
			return this.mediumStringExtensions();
		if ("bigDecimalExtensions".equals(name)) //$NON-NLS-1$
			return this.bigDecimalExtensions();
		return super.getReference(name);
	}
}

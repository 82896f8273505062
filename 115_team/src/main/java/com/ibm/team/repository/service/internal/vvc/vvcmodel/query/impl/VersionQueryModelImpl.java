package com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.DateTimeField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.impl.ContributorQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.vvc.query.IBaseVersionQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>Version</b></em>'.
 * @generated
 */
public class VersionQueryModelImpl extends SimpleItemQueryModelImpl implements BaseVersionQueryModel.ManyVersionQueryModel, BaseVersionQueryModel.VersionQueryModel, IBaseVersionQueryModel.IManyVersionQueryModel, IBaseVersionQueryModel.IVersionQueryModel {

	private ConfigurationQueryModelImpl configuration;
	private StringField concept;
	private StringField version;
	private StringField storage;
	private BooleanField current;
	private BooleanField deleted;
	private BooleanField unreferenced;
	private DateTimeField creationTime;
	private BooleanField internal;
	private ChangeSetQueryModelImpl changeSet;
	private ContributorQueryModelImpl creator;
	private VersionQueryModelImpl previousVersion;
	private BooleanField ignored;
	private VersionQueryModelImpl previousMergeVersion;
	private UUIDField currentUuid;

	/**
	 * @generated
	 */
	public VersionQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("Version", "com.ibm.team.vvc"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @generated
	 */
	public ConfigurationQueryModelImpl configuration() {
		synchronized (this) {
			if (configuration == null) {
				this.configuration = new ConfigurationQueryModelImpl(this._implementation, "configuration"); //$NON-NLS-1$
			}
			return this.configuration;
		}
	}

	/**
	 * @generated
	 */
	public StringField concept() {
		return this.concept;
	}

	/**
	 * @generated
	 */
	public StringField version() {
		return this.version;
	}

	/**
	 * @generated
	 */
	public StringField storage() {
		return this.storage;
	}

	/**
	 * @generated
	 */
	public BooleanField current() {
		return this.current;
	}

	/**
	 * @generated
	 */
	public BooleanField deleted() {
		return this.deleted;
	}

	/**
	 * @generated
	 */
	public BooleanField unreferenced() {
		return this.unreferenced;
	}

	/**
	 * @generated
	 */
	public DateTimeField creationTime() {
		return this.creationTime;
	}

	/**
	 * @generated
	 */
	public BooleanField internal() {
		return this.internal;
	}

	/**
	 * @generated
	 */
	public ChangeSetQueryModelImpl changeSet() {
		synchronized (this) {
			if (changeSet == null) {
				this.changeSet = new ChangeSetQueryModelImpl(this._implementation, "changeSet"); //$NON-NLS-1$
			}
			return this.changeSet;
		}
	}

	/**
	 * @generated
	 */
	public ContributorQueryModelImpl creator() {
		synchronized (this) {
			if (creator == null) {
				this.creator = new ContributorQueryModelImpl(this._implementation, "creator"); //$NON-NLS-1$
			}
			return this.creator;
		}
	}

	/**
	 * @generated
	 */
	public VersionQueryModelImpl previousVersion() {
		synchronized (this) {
			if (previousVersion == null) {
				this.previousVersion = new VersionQueryModelImpl(this._implementation, "previousVersion"); //$NON-NLS-1$
			}
			return this.previousVersion;
		}
	}

	/**
	 * @generated
	 */
	public BooleanField ignored() {
		return this.ignored;
	}

	/**
	 * @generated
	 */
	public VersionQueryModelImpl previousMergeVersion() {
		synchronized (this) {
			if (previousMergeVersion == null) {
				this.previousMergeVersion = new VersionQueryModelImpl(this._implementation, "previousMergeVersion"); //$NON-NLS-1$
			}
			return this.previousMergeVersion;
		}
	}

	/**
	 * @generated
	 */
	public UUIDField currentUuid() {
		return this.currentUuid;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("configuration"); //$NON-NLS-1$
		this.concept = new StringField(_implementation, "concept"); //$NON-NLS-1$
		allFieldNames.add("concept"); //$NON-NLS-1$
		allFields.put("concept", this.concept); //$NON-NLS-1$
		this.version = new StringField(_implementation, "version"); //$NON-NLS-1$
		allFieldNames.add("version"); //$NON-NLS-1$
		allFields.put("version", this.version); //$NON-NLS-1$
		this.storage = new StringField(_implementation, "storage"); //$NON-NLS-1$
		allFieldNames.add("storage"); //$NON-NLS-1$
		allFields.put("storage", this.storage); //$NON-NLS-1$
		this.current = new BooleanField(_implementation, "current"); //$NON-NLS-1$
		allFieldNames.add("current"); //$NON-NLS-1$
		allFields.put("current", this.current); //$NON-NLS-1$
		this.deleted = new BooleanField(_implementation, "deleted"); //$NON-NLS-1$
		allFieldNames.add("deleted"); //$NON-NLS-1$
		allFields.put("deleted", this.deleted); //$NON-NLS-1$
		this.unreferenced = new BooleanField(_implementation, "unreferenced"); //$NON-NLS-1$
		allFieldNames.add("unreferenced"); //$NON-NLS-1$
		allFields.put("unreferenced", this.unreferenced); //$NON-NLS-1$
		this.creationTime = new DateTimeField(_implementation, "creationTime"); //$NON-NLS-1$
		allFieldNames.add("creationTime"); //$NON-NLS-1$
		allFields.put("creationTime", this.creationTime); //$NON-NLS-1$
		this.internal = new BooleanField(_implementation, "internal"); //$NON-NLS-1$
		allFieldNames.add("internal"); //$NON-NLS-1$
		allFields.put("internal", this.internal); //$NON-NLS-1$
		allReferenceNames.add("changeSet"); //$NON-NLS-1$
		allReferenceNames.add("creator"); //$NON-NLS-1$
		allReferenceNames.add("previousVersion"); //$NON-NLS-1$
		this.ignored = new BooleanField(_implementation, "ignored"); //$NON-NLS-1$
		allFieldNames.add("ignored"); //$NON-NLS-1$
		allFields.put("ignored", this.ignored); //$NON-NLS-1$
		allReferenceNames.add("previousMergeVersion"); //$NON-NLS-1$
		this.currentUuid = new UUIDField(_implementation, "currentUuid"); //$NON-NLS-1$
		allFieldNames.add("currentUuid"); //$NON-NLS-1$
		allFields.put("currentUuid", this.currentUuid); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("configuration".equals(name)) //$NON-NLS-1$
			return this.configuration();
		if ("changeSet".equals(name)) //$NON-NLS-1$
			return this.changeSet();
		if ("creator".equals(name)) //$NON-NLS-1$
			return this.creator();
		if ("previousVersion".equals(name)) //$NON-NLS-1$
			return this.previousVersion();
		if ("previousMergeVersion".equals(name)) //$NON-NLS-1$
			return this.previousMergeVersion();
		return super.getReference(name);
	}
}

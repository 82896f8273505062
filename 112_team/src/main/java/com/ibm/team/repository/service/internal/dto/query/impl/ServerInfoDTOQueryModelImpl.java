package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseServerInfoDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ServerInfoDTO</b></em>'.
 * @generated
 */
public class ServerInfoDTOQueryModelImpl extends AbstractQueryPathModel implements BaseServerInfoDTOQueryModel.ManyServerInfoDTOQueryModel, BaseServerInfoDTOQueryModel.ServerInfoDTOQueryModel {

	private StringField version;
	private NumericField uptime;
	private NumericField maxMemory;
	private NumericField totalMemory;
	private NumericField freeMemory;
	private BooleanField databaseAvailable;
	private StringField vmInfo;
	private BooleanField usingRepositoryRoles;
	private StringField buildId;
	private StringField javaVersion;
	private StringField vmVendor;
	private StringField vmName;
	private StringField vmErrorMessage;
	private StringField publicURI;

	/**
	 * @generated
	 */
	public ServerInfoDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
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
	public NumericField uptime() {
		return this.uptime;
	}

	/**
	 * @generated
	 */
	public NumericField maxMemory() {
		return this.maxMemory;
	}

	/**
	 * @generated
	 */
	public NumericField totalMemory() {
		return this.totalMemory;
	}

	/**
	 * @generated
	 */
	public NumericField freeMemory() {
		return this.freeMemory;
	}

	/**
	 * @generated
	 */
	public BooleanField databaseAvailable() {
		return this.databaseAvailable;
	}

	/**
	 * @generated
	 */
	public StringField vmInfo() {
		return this.vmInfo;
	}

	/**
	 * @generated
	 */
	public BooleanField usingRepositoryRoles() {
		return this.usingRepositoryRoles;
	}

	/**
	 * @generated
	 */
	public StringField buildId() {
		return this.buildId;
	}

	/**
	 * @generated
	 */
	public StringField javaVersion() {
		return this.javaVersion;
	}

	/**
	 * @generated
	 */
	public StringField vmVendor() {
		return this.vmVendor;
	}

	/**
	 * @generated
	 */
	public StringField vmName() {
		return this.vmName;
	}

	/**
	 * @generated
	 */
	public StringField vmErrorMessage() {
		return this.vmErrorMessage;
	}

	/**
	 * @generated
	 */
	public StringField publicURI() {
		return this.publicURI;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.version = new StringField(_implementation, "version"); //$NON-NLS-1$
		allFieldNames.add("version"); //$NON-NLS-1$
		allFields.put("version", this.version); //$NON-NLS-1$
		this.uptime = new NumericField(_implementation, "uptime"); //$NON-NLS-1$
		allFieldNames.add("uptime"); //$NON-NLS-1$
		allFields.put("uptime", this.uptime); //$NON-NLS-1$
		this.maxMemory = new NumericField(_implementation, "maxMemory"); //$NON-NLS-1$
		allFieldNames.add("maxMemory"); //$NON-NLS-1$
		allFields.put("maxMemory", this.maxMemory); //$NON-NLS-1$
		this.totalMemory = new NumericField(_implementation, "totalMemory"); //$NON-NLS-1$
		allFieldNames.add("totalMemory"); //$NON-NLS-1$
		allFields.put("totalMemory", this.totalMemory); //$NON-NLS-1$
		this.freeMemory = new NumericField(_implementation, "freeMemory"); //$NON-NLS-1$
		allFieldNames.add("freeMemory"); //$NON-NLS-1$
		allFields.put("freeMemory", this.freeMemory); //$NON-NLS-1$
		this.databaseAvailable = new BooleanField(_implementation, "databaseAvailable"); //$NON-NLS-1$
		allFieldNames.add("databaseAvailable"); //$NON-NLS-1$
		allFields.put("databaseAvailable", this.databaseAvailable); //$NON-NLS-1$
		this.vmInfo = new StringField(_implementation, "vmInfo"); //$NON-NLS-1$
		allFieldNames.add("vmInfo"); //$NON-NLS-1$
		allFields.put("vmInfo", this.vmInfo); //$NON-NLS-1$
		this.usingRepositoryRoles = new BooleanField(_implementation, "usingRepositoryRoles"); //$NON-NLS-1$
		allFieldNames.add("usingRepositoryRoles"); //$NON-NLS-1$
		allFields.put("usingRepositoryRoles", this.usingRepositoryRoles); //$NON-NLS-1$
		this.buildId = new StringField(_implementation, "buildId"); //$NON-NLS-1$
		allFieldNames.add("buildId"); //$NON-NLS-1$
		allFields.put("buildId", this.buildId); //$NON-NLS-1$
		this.javaVersion = new StringField(_implementation, "javaVersion"); //$NON-NLS-1$
		allFieldNames.add("javaVersion"); //$NON-NLS-1$
		allFields.put("javaVersion", this.javaVersion); //$NON-NLS-1$
		this.vmVendor = new StringField(_implementation, "vmVendor"); //$NON-NLS-1$
		allFieldNames.add("vmVendor"); //$NON-NLS-1$
		allFields.put("vmVendor", this.vmVendor); //$NON-NLS-1$
		this.vmName = new StringField(_implementation, "vmName"); //$NON-NLS-1$
		allFieldNames.add("vmName"); //$NON-NLS-1$
		allFields.put("vmName", this.vmName); //$NON-NLS-1$
		this.vmErrorMessage = new StringField(_implementation, "vmErrorMessage"); //$NON-NLS-1$
		allFieldNames.add("vmErrorMessage"); //$NON-NLS-1$
		allFields.put("vmErrorMessage", this.vmErrorMessage); //$NON-NLS-1$
		this.publicURI = new StringField(_implementation, "publicURI"); //$NON-NLS-1$
		allFieldNames.add("publicURI"); //$NON-NLS-1$
		allFields.put("publicURI", this.publicURI); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

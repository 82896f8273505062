package com.ibm.team.projectmove.internal.projectmovedto.query.impl;

import com.ibm.team.projectmove.internal.projectmovedto.query.BaseProjectMoveStatusDTOQueryModel;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ProjectMoveStatusDTO</b></em>'.
 * @generated
 */
public class ProjectMoveStatusDTOQueryModelImpl extends HelperQueryModelImpl implements BaseProjectMoveStatusDTOQueryModel.ManyProjectMoveStatusDTOQueryModel, BaseProjectMoveStatusDTOQueryModel.ProjectMoveStatusDTOQueryModel {

	private NumericField id;
	private UUIDField statusItemId;
	private EnumField state;
	private StringField sourceRepository;
	private StringField targetRepository;
	private EnumField endPoint;
	private ItemQueryModelImpl projectAreasMoved;
	private EnumField phase;
	private StringField stackTrace;
	private EnumField type;

	/**
	 * @generated
	 */
	public ProjectMoveStatusDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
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
	public UUIDField statusItemId() {
		return this.statusItemId;
	}

	/**
	 * @generated
	 */
	public EnumField state() {
		return this.state;
	}

	/**
	 * @generated
	 */
	public StringField sourceRepository() {
		return this.sourceRepository;
	}

	/**
	 * @generated
	 */
	public StringField targetRepository() {
		return this.targetRepository;
	}

	/**
	 * @generated
	 */
	public EnumField endPoint() {
		return this.endPoint;
	}

	/**
	 * @generated
	 */
	public ItemQueryModelImpl projectAreasMoved() {
		synchronized (this) {
			if (projectAreasMoved == null) {
				this.projectAreasMoved = new ItemQueryModelImpl(this._implementation, "projectAreasMoved"); //$NON-NLS-1$
				getImplementation(this.projectAreasMoved).setSingleValueRef(false);
			}
			return this.projectAreasMoved;
		}
	}

	/**
	 * @generated
	 */
	public EnumField phase() {
		return this.phase;
	}

	/**
	 * @generated
	 */
	public StringField stackTrace() {
		return this.stackTrace;
	}

	/**
	 * @generated
	 */
	public EnumField type() {
		return this.type;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.id = new NumericField(_implementation, "id"); //$NON-NLS-1$
		allFieldNames.add("id"); //$NON-NLS-1$
		allFields.put("id", this.id); //$NON-NLS-1$
		this.statusItemId = new UUIDField(_implementation, "statusItemId"); //$NON-NLS-1$
		allFieldNames.add("statusItemId"); //$NON-NLS-1$
		allFields.put("statusItemId", this.statusItemId); //$NON-NLS-1$
		this.state = new EnumField(_implementation, "state"); //$NON-NLS-1$
		allFieldNames.add("state"); //$NON-NLS-1$
		allFields.put("state", this.state); //$NON-NLS-1$
		this.sourceRepository = new StringField(_implementation, "sourceRepository"); //$NON-NLS-1$
		allFieldNames.add("sourceRepository"); //$NON-NLS-1$
		allFields.put("sourceRepository", this.sourceRepository); //$NON-NLS-1$
		this.targetRepository = new StringField(_implementation, "targetRepository"); //$NON-NLS-1$
		allFieldNames.add("targetRepository"); //$NON-NLS-1$
		allFields.put("targetRepository", this.targetRepository); //$NON-NLS-1$
		this.endPoint = new EnumField(_implementation, "endPoint"); //$NON-NLS-1$
		allFieldNames.add("endPoint"); //$NON-NLS-1$
		allFields.put("endPoint", this.endPoint); //$NON-NLS-1$
		allReferenceNames.add("projectAreasMoved"); //$NON-NLS-1$
		this.phase = new EnumField(_implementation, "phase"); //$NON-NLS-1$
		allFieldNames.add("phase"); //$NON-NLS-1$
		allFields.put("phase", this.phase); //$NON-NLS-1$
		this.stackTrace = new StringField(_implementation, "stackTrace"); //$NON-NLS-1$
		allFieldNames.add("stackTrace"); //$NON-NLS-1$
		allFields.put("stackTrace", this.stackTrace); //$NON-NLS-1$
		this.type = new EnumField(_implementation, "type"); //$NON-NLS-1$
		allFieldNames.add("type"); //$NON-NLS-1$
		allFields.put("type", this.type); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("projectAreasMoved".equals(name)) //$NON-NLS-1$
			return this.projectAreasMoved();
		return super.getReference(name);
	}
}

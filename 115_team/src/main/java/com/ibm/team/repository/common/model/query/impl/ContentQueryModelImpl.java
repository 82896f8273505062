package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.BaseContentQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>Content</b></em>'.
 * @generated
 */
public class ContentQueryModelImpl extends HelperQueryModelImpl implements BaseContentQueryModel.ManyContentQueryModel, BaseContentQueryModel.ContentQueryModel {

	private UUIDField contentId;
	private StringField contentType;
	private StringField characterEncoding;
	private NumericField contentLength;
	private NumericField rawLength;
	private NumericField checksum;
	private NumericField lineDelimiterCount;
	private UUIDField deltaPredecessor;

	/**
	 * @generated
	 */
	public ContentQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public UUIDField contentId() {
		return this.contentId;
	}

	/**
	 * @generated
	 */
	public StringField contentType() {
		return this.contentType;
	}

	/**
	 * @generated
	 */
	public StringField characterEncoding() {
		return this.characterEncoding;
	}

	/**
	 * @generated
	 */
	public NumericField contentLength() {
		return this.contentLength;
	}

	/**
	 * @generated
	 */
	public NumericField rawLength() {
		return this.rawLength;
	}

	/**
	 * @generated
	 */
	public NumericField checksum() {
		return this.checksum;
	}

	/**
	 * @generated
	 */
	public NumericField lineDelimiterCount() {
		return this.lineDelimiterCount;
	}

	/**
	 * @generated
	 */
	public UUIDField deltaPredecessor() {
		return this.deltaPredecessor;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.contentId = new UUIDField(_implementation, "contentId"); //$NON-NLS-1$
		allFieldNames.add("contentId"); //$NON-NLS-1$
		allFields.put("contentId", this.contentId); //$NON-NLS-1$
		this.contentType = new StringField(_implementation, "contentType"); //$NON-NLS-1$
		allFieldNames.add("contentType"); //$NON-NLS-1$
		allFields.put("contentType", this.contentType); //$NON-NLS-1$
		this.characterEncoding = new StringField(_implementation, "characterEncoding"); //$NON-NLS-1$
		allFieldNames.add("characterEncoding"); //$NON-NLS-1$
		allFields.put("characterEncoding", this.characterEncoding); //$NON-NLS-1$
		this.contentLength = new NumericField(_implementation, "contentLength"); //$NON-NLS-1$
		allFieldNames.add("contentLength"); //$NON-NLS-1$
		allFields.put("contentLength", this.contentLength); //$NON-NLS-1$
		this.rawLength = new NumericField(_implementation, "rawLength"); //$NON-NLS-1$
		allFieldNames.add("rawLength"); //$NON-NLS-1$
		allFields.put("rawLength", this.rawLength); //$NON-NLS-1$
		this.checksum = new NumericField(_implementation, "checksum"); //$NON-NLS-1$
		allFieldNames.add("checksum"); //$NON-NLS-1$
		allFields.put("checksum", this.checksum); //$NON-NLS-1$
		this.lineDelimiterCount = new NumericField(_implementation, "lineDelimiterCount"); //$NON-NLS-1$
		allFieldNames.add("lineDelimiterCount"); //$NON-NLS-1$
		allFields.put("lineDelimiterCount", this.lineDelimiterCount); //$NON-NLS-1$
		this.deltaPredecessor = new UUIDField(_implementation, "deltaPredecessor"); //$NON-NLS-1$
		allFieldNames.add("deltaPredecessor"); //$NON-NLS-1$
		allFields.put("deltaPredecessor", this.deltaPredecessor); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}

package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ContentQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * The query model of '<em><b>Content</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseContentQueryModel extends BaseHelperQueryModel {
	public IUUIDField contentId();
	public IStringField contentType();
	public IStringField characterEncoding();
	public INumericField contentLength();
	public INumericField rawLength();
	public INumericField checksum();
	public INumericField lineDelimiterCount();
	public IUUIDField deltaPredecessor();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ContentQueryModel extends BaseContentQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyContentQueryModel extends BaseContentQueryModel, IManyItemQueryModel {
	}
}

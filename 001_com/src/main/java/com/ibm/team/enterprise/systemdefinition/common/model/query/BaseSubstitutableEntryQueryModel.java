/*
 * Query model for substitutable entries, with single and many variants mirroring the DD allocation
 * model. Only kind is exposed as a string field, so value cannot be filtered through this
 * interface.
 */
package com.ibm.team.enterprise.systemdefinition.common.model.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IManyQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

public interface BaseSubstitutableEntryQueryModel extends BaseHelperQueryModel {

	public static interface SubstitutableEntryQueryModel extends BaseSubstitutableEntryQueryModel, ISingleQueryModel {}
	public static interface ManySubstitutableEntryQueryModel extends BaseSubstitutableEntryQueryModel, IManyQueryModel {}

	public IStringField kind();

}

/*
 * Describes the query-side view of a DD allocation. Each method returns a typed field used to
 * build predicates. The nested single and many variants attach this field set to a query that
 * expects one match or many matches.
 */
package com.ibm.team.enterprise.systemdefinition.common.model.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

public interface BaseDDAllocationQueryModel extends BaseHelperQueryModel {

	public static interface DDAllocationQueryModel extends BaseDDAllocationQueryModel, ISingleQueryModel {}
	public static interface ManyDDAllocationQueryModel extends BaseDDAllocationQueryModel, IManyQueryModel {}

	public IStringField name();
	public IBooleanField member();
	public IBooleanField keep();
	public IBooleanField mod();
	public IBooleanField output();
	public IBooleanField publish();
	public IEnumField outputNameKind();
	public IStringField outputName();
	public IStringField condition();
	public IBooleanField sequential();
	public IStringField deployType();
	public IBooleanField usedAsInput();
	public INumericField publishType();
	public INumericField consolidateLog();
	public INumericField compact();
	/**
	 * Navigates into the nested HFS DD so that predicates can test its fields. No field here
	 * covers dataDefinitionEntry or instream, so those DDAllocation properties cannot be filtered
	 * through this interface.
	 */
	public BaseHFSDDQueryModel.HFSDDQueryModel hfs();

}

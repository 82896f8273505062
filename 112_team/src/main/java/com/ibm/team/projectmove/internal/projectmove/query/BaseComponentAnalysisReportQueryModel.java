package com.ibm.team.projectmove.internal.projectmove.query;

import com.ibm.team.projectmove.internal.projectmove.query.impl.ComponentAnalysisReportQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>ComponentAnalysisReport</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseComponentAnalysisReportQueryModel extends BaseSimpleItemQueryModel {
	public IStringField name();
	public BaseProjectMoveStatusQueryModel.ProjectMoveStatusQueryModel moveStatus();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ComponentAnalysisReportQueryModel extends BaseComponentAnalysisReportQueryModel, ISingleItemQueryModel {
		BaseComponentAnalysisReportQueryModel.ComponentAnalysisReportQueryModel ROOT = new ComponentAnalysisReportQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyComponentAnalysisReportQueryModel extends BaseComponentAnalysisReportQueryModel, IManyItemQueryModel {
	}
}

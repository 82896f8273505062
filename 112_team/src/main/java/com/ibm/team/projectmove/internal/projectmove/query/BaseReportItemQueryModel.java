package com.ibm.team.projectmove.internal.projectmove.query;

import com.ibm.team.projectmove.internal.projectmove.query.impl.ReportItemQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>ReportItem</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseReportItemQueryModel extends BaseSimpleItemQueryModel {
	public IEnumField type();
	public BaseComponentAnalysisReportQueryModel.ComponentAnalysisReportQueryModel componentAnalysisReport();
	public INumericField order();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ReportItemQueryModel extends BaseReportItemQueryModel, ISingleItemQueryModel {
		BaseReportItemQueryModel.ReportItemQueryModel ROOT = new ReportItemQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyReportItemQueryModel extends BaseReportItemQueryModel, IManyItemQueryModel {
	}
}

package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.DiagnosticTestResultDTOQueryModelImpl;

/**
 * The query model of '<em><b>DiagnosticTestResultDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseDiagnosticTestResultDTOQueryModel extends BaseHelperQueryModel {
	public IStringField id();
	public IStringField title();
	public IStringField description();
	public IBooleanField error();
	public IBooleanField warning();
	public IDateTimeField executionTime();
	public INumericField executionDuration();
	public IStringField status();
	public INumericField currentProgress();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface DiagnosticTestResultDTOQueryModel extends BaseDiagnosticTestResultDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyDiagnosticTestResultDTOQueryModel extends BaseDiagnosticTestResultDTOQueryModel, IManyItemQueryModel {
	}
}

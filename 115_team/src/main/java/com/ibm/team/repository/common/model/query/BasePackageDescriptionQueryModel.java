package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.PackageDescriptionQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>PackageDescription</b></em>': its queryable properties and references.
 * @generated
 */
public interface BasePackageDescriptionQueryModel extends BaseHelperQueryModel {
	public IStringField nsURI();
	public IStringField javaURI();
	public IStringField version();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface PackageDescriptionQueryModel extends BasePackageDescriptionQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyPackageDescriptionQueryModel extends BasePackageDescriptionQueryModel, IManyItemQueryModel {
	}
}

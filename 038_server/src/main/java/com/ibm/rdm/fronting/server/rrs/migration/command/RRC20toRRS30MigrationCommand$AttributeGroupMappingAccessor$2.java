/*
 * A model maker that returns the model given at construction on every call, so each entity built
 * from it serializes that same model object.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.hp.hpl.jena.rdf.model.Model;

final class RRC20toRRS30MigrationCommand$AttributeGroupMappingAccessor$2 implements IDeltaOperationExecutor.IModelMaker {
	/**
	 * @param outer
	 * @param pinnedModel
	 */
	RRC20toRRS30MigrationCommand$AttributeGroupMappingAccessor$2(
			final RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor outer,
			Model pinnedModel) {
		this.pinnedModel = pinnedModel;
	}
	private final Model pinnedModel;
	@Override
	public Model makeModel() {
		return pinnedModel;
	}
}

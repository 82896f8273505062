/*
 * Reports problems with an attribute value as deltas on the migration resource given at
 * construction, using the title and value also given there. It always asks for enumerated values
 * to be checked.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.ibm.rdm.fronting.server.rrs.migration.ResourceDelta;

final class RRC20toRRS30MigrationCommand$AttributeGroupMappingAccessor$1 implements RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor.PrimCreateAttributeValueHelper {
	/**
	 * @param outer
	 * @param migrationResource
	 * @param title
	 * @param value
	 */
	RRC20toRRS30MigrationCommand$AttributeGroupMappingAccessor$1(
			final RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor outer,
			final BaseMigrationCommand.MigrationResource migrationResource, final String title, final String value) {
		this.migrationResource = migrationResource;
		this.title = title;
		this.value = value;
	}

	final private BaseMigrationCommand.MigrationResource migrationResource;
	final private String title;
	final private String value;
	@Override
	public void enumValueNotFound() {
		migrationResource.addThisDelta(ResourceDelta.enumValueNotFound,title.substring(0, title.indexOf('#')+1)+value);	
	}
	@Override
	public void attributeValueIncorrectType() {
		migrationResource.addThisDelta(ResourceDelta.attributeValueIncorrectType,title);	
	}
	@Override
	public boolean validateEnumeratedValues() {
		return true;
	}
}

/*
 * Supplies the settings for a fallback object type: the title and artifact formats given at
 * construction. addAdditionalAttributes leaves the object type unchanged.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;

final class RRC20toRRS30MigrationCommand$AttributeGroupMappingAccessor$3 implements RRC20toRRS30MigrationCommand.DoMakeFallbackObjectTypeHelper {
	
	private final String title;
	private final RRMType.ArtifactFormats af;
	/**
	 * @param outer
	 * @param dcTitle
	 * @param af
	 */
	RRC20toRRS30MigrationCommand$AttributeGroupMappingAccessor$3(RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor outer, String dcTitle, RRMType.ArtifactFormats af) {
		title=dcTitle;
		this.af=af;
	}
	@Override
	public String getObjectTypeTitle() {
		return title;
	}
	@Override
	public RRMType.ArtifactFormats getObjectTypeArtifactFormatsForDefault() {
		return af;
	}
	@Override
	public void addAdditionalAttributes(ObjectType ot) {
		//No additional properties for the default object type
	}
}

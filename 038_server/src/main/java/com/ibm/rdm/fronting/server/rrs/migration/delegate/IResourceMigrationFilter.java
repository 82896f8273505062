/*
 * Defines the contract for migration filters: the property names under which context objects and
 * collected links are exchanged, and getters for the artifact, HTTP context, migration resource
 * and attribute-group accessor.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand;

import org.xml.sax.XMLFilter;

/**
 * 
 * IResourceMigrationFilter is the SAX XMLFilter interface for ResourceMigrationDelegates
 *
 */
public interface IResourceMigrationFilter extends XMLFilter {

	/**
	 * Each property name is this prefix plus a suffix, giving absolute URIs that stay apart from
	 * the standard SAX property names.
	 */
	static final String PREFIX_URI = "http://www.ibm.com/xmlns/rdm/migration/properties/";
	
	static final String PROP_MIGRATION_RESOURCE = PREFIX_URI
			+ "migrationResource";
	
	static final String PROP_HTTP_CONTEXT = PREFIX_URI
	+ "httpContext";

	static final String PROP_MIGRATION_ARTIFACT = PREFIX_URI
			+ "migrationArtifact";
	
	static final String PROP_ATTRIBUTE_GROUP_MAPPING_ACCESSOR = PREFIX_URI
	+ "attributeGroupMappingAccessor";
	
	/**
	 * BaseResourceXMLFilter answers this name with its list of collected LinkInfo objects.
	 */
	static final String PROP_ARTIFACT_LINKS = PREFIX_URI +
	"artifactLinks";
	
	static final String PROP_MIGRATION_COMMENTS = PREFIX_URI + "migrationComments";

	/**
	 * Gets the migration RRM/RDF artifact representation of the migrated resource.
	 */
	public MigrationArtifact getMigrationArtifact();
	
	/**
	 * Gets the IInternalHttpServiceExecutionContext
	 */
	public IInternalHttpServiceExecutionContext getHttpContext();
	
	/**
	 * Gets the migrationResource
	 */
	public BaseMigrationCommand.MigrationResource getMigrationResource();
	
	/**
	 * Gets the AttributeGroupMappingAccessor
	 * @see RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor
	 */
	public RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor getAttributeGroupMappingAccessor();
	
	

}

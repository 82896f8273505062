/*
 * Holds the per-migration context objects (the resource, its own new artifact, the HTTP context
 * and the attribute-group mapping accessor) and serves them as SAX properties under the
 * IResourceMigrationFilter keys. getProperty answers those four keys and defers every other name
 * to the parent; setProperty refuses the same four and defers the rest.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * ContextFilter maintains properties common to all migration filters
 * 
 *
 */
public class ContextFilter extends AbstractMigrationFilter  {
	
	final BaseMigrationCommand.MigrationResource migrationResource;
	/**
	 * Created with each filter instance, so every ContextFilter carries its own artifact to be
	 * filled.
	 */
	final MigrationArtifact migrationArtifact = new MigrationArtifact();
	final IInternalHttpServiceExecutionContext httpContext;
	final RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor attributeGroupMappingAccessor;    

   public ContextFilter( BaseMigrationCommand.MigrationResource migrationResource, IInternalHttpServiceExecutionContext httpContext,
               RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor attributeGroupMappingAccessor) {	   
		this.migrationResource = migrationResource;     
		this.httpContext = httpContext;
		this.attributeGroupMappingAccessor = attributeGroupMappingAccessor;		
	}

@Override
public Object getProperty(String name) throws SAXNotRecognizedException,
      SAXNotSupportedException {       
      if (IResourceMigrationFilter.PROP_MIGRATION_ARTIFACT.equals(name)) {
         return migrationArtifact;
      } else if (IResourceMigrationFilter.PROP_MIGRATION_RESOURCE.equals(name)) {
         return migrationResource;
      } else if (IResourceMigrationFilter.PROP_HTTP_CONTEXT.equals(name)) {
         return httpContext;
      } else if (IResourceMigrationFilter.PROP_ATTRIBUTE_GROUP_MAPPING_ACCESSOR.equals(name)) {
               return attributeGroupMappingAccessor;
      }
      return super.getProperty(name);
   }
   
   @Override
   public void setProperty(String name, Object value)
         throws SAXNotRecognizedException, SAXNotSupportedException {
      
      if (IResourceMigrationFilter.PROP_MIGRATION_ARTIFACT.equals(name)
            || IResourceMigrationFilter.PROP_MIGRATION_RESOURCE.equals(name)
            || IResourceMigrationFilter.PROP_ATTRIBUTE_GROUP_MAPPING_ACCESSOR.equals(name)
            || IResourceMigrationFilter.PROP_HTTP_CONTEXT.equals(name)) {
         // The four context values can only be supplied through the constructor; any later attempt
         // to replace one fails with this exception, while other property names still reach the
         // parent filter.
         throw new SAXNotSupportedException(
               "Migration Context Properties are Immutable");
      } else {
         super.setProperty(name, value);
      }
   }

}

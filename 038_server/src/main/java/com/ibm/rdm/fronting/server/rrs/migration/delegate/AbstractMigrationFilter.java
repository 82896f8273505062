/*
 * Base SAX filter for a migration pipeline that reads shared objects (HTTP context, migration
 * artifact, migration resource and attribute group mapping accessor) from reader properties under
 * fixed URIs. XMLFilterImpl forwards property lookups to the parent reader, so a parent that holds
 * these properties must be set before any getter is called. A missing or unsupported property
 * becomes an IllegalStateException. The attribute definition lookup combines the migration
 * resource and the HTTP context.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public abstract class AbstractMigrationFilter extends XMLFilterImpl implements IResourceMigrationFilter {

    /**
     * Leaves the parent unset, so every context getter fails until setParent supplies a reader
     * carrying the properties.
     */
    public AbstractMigrationFilter() {
        super();
    }

    /**
     * The given reader is where all property lookups below are resolved.
     */
    public AbstractMigrationFilter(XMLReader parent) {
        super(parent);
    }

    /**
     * @return The context established by the harness
     */
    public IInternalHttpServiceExecutionContext getHttpContext() {
        try {
            // The cast fails with ClassCastException if the property holds another type.
            return (IInternalHttpServiceExecutionContext) this.getProperty("http://www.ibm.com/xmlns/rdm/migration/properties/httpContext"); //$NON-NLS-1$
        } catch (SAXNotRecognizedException e) {
            // Both checked SAX exceptions become the same unchecked error, so callers need not
            // declare them.
            throw new IllegalStateException("Migration Pipeline requires an IInternalHttpServiceExecutionContext context"); //$NON-NLS-1$
        } catch (SAXNotSupportedException e) {
            throw new IllegalStateException("Migration Pipeline requires an IInternalHttpServiceExecutionContext context"); //$NON-NLS-1$
        }
    }

    /**
     * @return The context established by the harness
     */
    public MigrationArtifact getMigrationArtifact() {
        try {
            return (MigrationArtifact) this.getProperty("http://www.ibm.com/xmlns/rdm/migration/properties/migrationArtifact"); //$NON-NLS-1$
        } catch (SAXNotRecognizedException e) {
            throw new IllegalStateException("Migration Pipeline requires a MigrationArtifact context"); //$NON-NLS-1$
        } catch (SAXNotSupportedException e) {
            throw new IllegalStateException("Migration Pipeline requires a MigrationArtifact context"); //$NON-NLS-1$
        }
    }
    
    /**
     * Resolves the URI of a well-known attribute definition through the project type system of the
     * current migration resource.
     */
    protected String getAttributeDefinitionUrl(RRMType.WellKnownAttributeDefinition definition) throws SAXException {
        String url = null;
        try {
            url = this.getMigrationResource().getProjectTypeSystem()
                                    .getWellKnownAttributeDefinition(definition, this.getHttpContext()).getURI();
        } catch (Exception e) {
            throw new SAXException(e);
        }
        return url;
    }

    /**
     * @return The context established by the harness
     */
    public BaseMigrationCommand.MigrationResource getMigrationResource() {
        try {
            // Same fixed-URI lookup pattern as the HTTP context.
            return (BaseMigrationCommand.MigrationResource) this.getProperty("http://www.ibm.com/xmlns/rdm/migration/properties/migrationResource"); //$NON-NLS-1$
        } catch (SAXNotRecognizedException e) {
            throw new IllegalStateException("Migration Pipeline requires a MigrationResource context"); //$NON-NLS-1$
        } catch (SAXNotSupportedException e) {
            throw new IllegalStateException("Migration Pipeline requires a MigrationResource context"); //$NON-NLS-1$
        }
    }

    /**
     * @return The context established by the harness
     */
    public RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor getAttributeGroupMappingAccessor() {
        try {
            // Same fixed-URI lookup pattern as the other getters.
            return (RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor) this.getProperty("http://www.ibm.com/xmlns/rdm/migration/properties/attributeGroupMappingAccessor"); //$NON-NLS-1$
        } catch (SAXNotRecognizedException e) {
            throw new IllegalStateException("Migration Pipeline requires an AttributeGroupMappingAccessor context"); //$NON-NLS-1$
        } catch (SAXNotSupportedException e) {
            throw new IllegalStateException("Migration Pipeline requires an AttributeGroupMappingAccessor context"); //$NON-NLS-1$
        }
    }

}

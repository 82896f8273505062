/*
 * Migrates models by one milestone step, running existing server commands over each model through
 * the shared HTTP context. Link and resource models go through the attribute denormalizer command,
 * and type models go through the matching property appender. Each process method puts its inputs
 * into the context, then creates and calls the command. It then reads the command's MADE_CHANGES
 * flag from the context and records a change on the migration resource when the flag is true. Any
 * exception is turned into a validation error message on that resource instead of being thrown, so
 * one failing model does not stop the caller.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.services.requirements.internal.AttributeDenormilizerCommand;
import com.ibm.rdm.fronting.server.services.types.command.MatchingPropertyAppenderCommand;

import org.eclipse.osgi.util.NLS;

/**
 * Is the delegate for migrating from RRS M12 to M13.
 * 
 *
 */
public class RRSM12toRRSM13MigrationDelegate extends BaseMigrationDelegate {

	public RRSM12toRRSM13MigrationDelegate(
			IInternalHttpServiceExecutionContext httpContext,
			String sourceRepositoryBaseUri, String targetRepositoryBaseUri,
			String sourceFrontingBaseUri, String targetFrontingBaseUri) {
		super(httpContext, sourceRepositoryBaseUri, targetRepositoryBaseUri,
				sourceFrontingBaseUri, targetFrontingBaseUri);
	}
	

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.migration.delegate.BaseMigrationDelegate#processLinkModel(com.hp.hpl.jena.rdf.model.Model, com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand.MigrationResource)
	 */
	@Override
	public void processLinkModel(Model resourceModel, BaseMigrationCommand.MigrationResource migrationResource){
		try{
			// The model is stored under JENA_MODEL before the command is created and called, so
			// the command can find the model it is to work on in the context.
			this.httpContext.putObject(IInternalHttpServiceExecutionContext.JENA_MODEL, resourceModel);
			AttributeDenormilizerCommand attributeDenormilizerCommand =  (AttributeDenormilizerCommand) AttributeDenormilizerCommand.create(this.httpContext, false);
			attributeDenormilizerCommand.call();
			
			// equals is called on the value read back. If getObject returns null, the resulting
			// NullPointerException is caught below and reported as an error for this link.
			if (this.httpContext.getObject(AttributeDenormilizerCommand.MADE_CHANGES).equals(Boolean.TRUE)) {
				migrationResource.addChange("Update Link Model"); //$NON-NLS-1$
			}
		}catch(Exception e){
			// Only a message naming the resource URI is kept; the exception itself is dropped, and
			// the model stays as the command left it.
			migrationResource.setValidationErrorMessage(NLS.bind("Error processing link: {0}", migrationResource.resourceUri)); //$NON-NLS-1$
		}
	
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.migration.delegate.BaseMigrationDelegate#processResourceModel(com.hp.hpl.jena.rdf.model.Model, com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand.MigrationResource)
	 */
	@Override
	public void processResourceModel(Model resourceModel,BaseMigrationCommand.MigrationResource migrationResource) {
		try{
			this.httpContext.putObject(IInternalHttpServiceExecutionContext.JENA_MODEL, resourceModel);
			AttributeDenormilizerCommand attributeDenormilizerCommand =  (AttributeDenormilizerCommand) AttributeDenormilizerCommand.create(this.httpContext, false);
			attributeDenormilizerCommand.call();
			
			// Resources and links share the same command and flag, and differ only in the change
			// text and error text they record.
			if (this.httpContext.getObject(AttributeDenormilizerCommand.MADE_CHANGES).equals(Boolean.TRUE)) {
				migrationResource.addChange("Update Resource Model"); //$NON-NLS-1$
			}
	
		}catch(Exception e){
			migrationResource.setValidationErrorMessage(NLS.bind("Error processing resource: {0}", migrationResource.resourceUri)); //$NON-NLS-1$
		}
	}
	
	
	@Override
	public void processTypeModel(Model resourceModel, BaseMigrationCommand.MigrationResource migrationResource) {
		try{
			/* 
			 * Given a STORED_MODEL and RESOURCE_URI, the matching property appender command updates the type.
			 * */
			this.httpContext.putObject("STORED_MODEL", resourceModel); //$NON-NLS-1$
			this.httpContext.putObject("RESOURCE_URI", migrationResource.resourceUri); //$NON-NLS-1$
			// This command is built directly from the context rather than through a create
			// factory.
			MatchingPropertyAppenderCommand matchingPropertyAppenderCommand = new MatchingPropertyAppenderCommand(this.httpContext);
			matchingPropertyAppenderCommand.call();
			
			if (this.httpContext.getObject(MatchingPropertyAppenderCommand.MADE_CHANGES).equals(Boolean.TRUE)) {
				migrationResource.addChange("Update Type"); //$NON-NLS-1$
			}
	
		}catch(Exception e){
			// Type failures are reported the same way as the others: a validation message with the
			// resource URI, and nothing is thrown.
			migrationResource.setValidationErrorMessage(NLS.bind("Error processing type: {0}", migrationResource.resourceUri)); //$NON-NLS-1$
		}
	}


}

/*
 * Migrates a schema step in which each view is rebuilt through MigrateView and replaced only when
 * the result differs from the incoming model. Type resources are marked for deletion when their
 * context ends with PUBLIC_CONTEXT or when they hold a glossary link type, and bookmarks are left
 * unchanged.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;

import com.ibm.rdm.fronting.server.common.views.GridView;

public class RRSRC0toRRSRC1MigrationDelegate extends BaseMigrationDelegate{

	public RRSRC0toRRSRC1MigrationDelegate(
			IInternalHttpServiceExecutionContext httpContext,
			String sourceRepositoryBaseUri, String targetRepositoryBaseUri,
			String sourceFrontingBaseUri, String targetFrontingBaseUri) {
		super(httpContext, sourceRepositoryBaseUri, targetRepositoryBaseUri, sourceFrontingBaseUri,
				targetFrontingBaseUri);
	}
	
	@Override
	public void processViewModel(Model model, BaseMigrationCommand.MigrationResource migrationResource){
		
		try {
			Model m = RRMModelUtil.deepCopy(model, migrationResource.resourceUri);
			GridView view = new GridView(m);
			MigrateView mv = new MigrateView();
			com.ibm.rdm.fronting.server.common.views.GridView mview = mv.migrate(view);
			
			// A null difference means the migrated view matches the incoming one, so no change or
			// replacement is recorded.
			Model difference = RRMModelUtil.getDifference(model,
					mview.getModel());
			
			if (difference != null){
				migrationResource.addChange("Required view representation update.");
				migrationResource.setReplacementObject(mview.getModel());
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	
	@Override
	public void processTypeModel(Model resourceModel, BaseMigrationCommand.MigrationResource migrationResource) {

		// A public-context type is deleted; the glossary scan below still runs, and it can only
		// set the same action.
		if (migrationResource.getResourceContext() != null && migrationResource.getResourceContext().endsWith("PUBLIC_CONTEXT")){
			migrationResource.setAction(BaseMigrationCommand.MigrationResource.Action.DELETE);
		}
		
		// if glossary ref then delete
		ResIterator props = resourceModel
		.listResourcesWithProperty(DCTerms.title);
		// Every titled resource must carry rdf:type; a missing one ends in a RuntimeException.
		try {
			while (props.hasNext()) {
				Resource subj = props.next();
				Statement stmt = subj.getProperty(RDF.type);
				Statement title = subj.getProperty(DCTerms.title);
				if (stmt.getObject().asResource().getURI().equals(
						RRMType.RmType.LinkType.getResource().getURI())) {
					String t = title.getObject().asLiteral().getString();
					if ("Glossary Term Reference".equals(t)
							|| "Glossary Term".equals(t))
						migrationResource.setAction(BaseMigrationCommand.MigrationResource.Action.DELETE);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Leaves bookmark resources unchanged in this step, whatever their context.
	 */
	@Override
	public void processBookmarkModel(Model resourceModel,
			BaseMigrationCommand.MigrationResource migrationResource) {

		if (migrationResource.getResourceContext() != null && migrationResource.getResourceContext().endsWith("PUBLIC_CONTEXT")){
		}
		
	}

}

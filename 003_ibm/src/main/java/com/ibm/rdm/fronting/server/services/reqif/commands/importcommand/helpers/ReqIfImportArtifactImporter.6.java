package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelation;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelationExtension;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.links.internal.util.LinkModelBuilder;
import com.ibm.rdm.fronting.server.core.links.nls.LinkServiceMessages;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleArtifactCreatorFactory;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleArtifactCreatorFactory;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.linkConstraints.internal.LinkConstraintsUtil;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.LinkResourceFixer;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class ReqIfImportArtifactImporter implements IReqIfImportArtifactImporter {

	private static final PerfLog.Logger logger = ReqIfPackage.logger;
	private ReqIfImportCommonData importData;
	private ReqIfImportArtifactsCommand importCommand;
	private int skippedLinkCnt = 0;
	private LinkConstraintsUtil linkConstraintsUtil = null;

	private SpecRelationUpdateInformation createLink(InternalHttpExecutionContext context, SpecRelation relation, String projectUri, List<String> enumTypes) throws Exception
	{		
		// The link model is built under this placeholder subject URI. The same URI is used later
		// to read the link resource back out of the model.
		String resourceUri = "http://emptyAboutUrlWorkaround"; //$NON-NLS-1$
		Map<String, String> attributes = null;

		LinkModelBuilder builder = new LinkModelBuilder(RRCConstants.Service.Links.getFrontingUrl());

		String subjectElementId = null;
		String subjectElementLabel = null;
		String objectElementId = null;
		String objectElementLabel = null;
		// The extension is optional. Without it, the element ids and labels stay null and the link
		// is built without them.
		SpecRelationExtension specRelationExtension = importData.getPackage().getSpecRelationExtension(relation.getIdentifier());
		if (specRelationExtension != null) {
			subjectElementId = specRelationExtension.getSubjectElementId();
			subjectElementLabel = specRelationExtension.getSubjectElementLabel();
			objectElementId = specRelationExtension.getObjectElementId();
			objectElementLabel = specRelationExtension.getObjectElementLabel();
		}
		
		Model linkModel = builder.buildLinkModel(resourceUri, relation.getSource(), relation.getTarget(), relation.getTypeRef(), attributes,
			subjectElementId, subjectElementLabel, objectElementId, objectElementLabel);

		// Check end points
		SpecObject srcSpecObject = importData.getPackage().getSpecObject(relation.getSource());
		SpecObject targetSpecObject = importData.getPackage().getSpecObject(relation.getTarget());

		// Links are fixed up before the update comparison and the constraint check, so both work
		// on the project-specific URIs rather than the raw ReqIF ones.
		linkModel = importCommand.fixupLinks(resourceUri, linkModel, new LinkResourceFixer(projectUri, context.getConfiguration(), importCommand.linkfixupWarnings, enumTypes, true));

		String urlForIdentifier = importCommand.getUrlForIdentifier(relation.getIdentifier());

		boolean isUpdate = (urlForIdentifier != null);
		boolean needsUpdate = false;
		boolean isUnmapped = importCommand.isUnmapped(relation.getIdentifier());

		// An unmapped relation is always re-imported, even if its content is unchanged.
		if (isUnmapped) {
			needsUpdate = true;
		}
		IReqifImportResourceRecreation recreation = new ReqifImportResourceRecreation(importCommand, importData);
		if (recreation.shouldRecreateReqifResource(relation.getIdentifier())) {
			importData.incrementImportCount();
			// A resource flagged for recreation is not imported here: it is counted as processed
			// and reported as an info status, so the overall import count still advances.
			importCommand.addInfoStatus(
							((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIFCMImport_Parallel_Import_Not_Supported,
							new String[] { "Type", "ReqIF Identifier", "URI" },//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							new String[] { "Links", relation.getIdentifier(), urlForIdentifier }, importCommand.linkStatus);//$NON-NLS-1$
			return null;
		}

		// ============CHECK FOR UPDATE INSTANCE ================
		if (isUpdate && !isUnmapped) {

			// then check if something has changed in the link
			relation.setExistingResource(true);

			try {
				IServiceRequest getlinkCommand = IStorageService.RETRIEVE.create(context.getOauthStorageParams().setConfigurationUri(context.getConfiguration())
																		 .setURI(urlForIdentifier));
				IServiceResponse response = getlinkCommand.execute();
				Model existingModel = (Model) response.getAdapter(Model.class);

				Resource existingResource = existingModel.getResource(urlForIdentifier);
				Resource linkResourcetoUpdate = linkModel.getResource(resourceUri);

				// Compare all links for change
				boolean changed = hasPropertyChanged(existingResource, linkResourcetoUpdate, RDF.subject) || hasPropertyChanged(existingResource, linkResourcetoUpdate, RDF.object)
					|| hasPropertyChanged(existingResource, linkResourcetoUpdate, RDF.predicate);
						
				if (changed) {
					needsUpdate = true;
				}

			} catch (RRSException e) {
				logger.error(RRSNLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[] { urlForIdentifier }), e);
			}
		}
		// An existing link that needs no update counts as imported. New links (no URL for the
		// identifier) and unmapped links never take this branch.
		if (isUpdate && !needsUpdate) {
			// no changes, skip update
			importCommand.addInfoStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_53,
					new String[]{"Type", "ReqIF Identifier", "URI"},//$NON-NLS-1$ //$NON-NLS-2$
					new String[]{"Links", relation.getIdentifier(), urlForIdentifier}, importCommand.linkStatus);//$NON-NLS-1$
			importData.setImportCount(importData.getImportCount() + 1);
			return null;
		} else {
			try {
				boolean linkAllowed = true;
				// Link constraints are checked only when a constraints helper has been set.
				// Otherwise every link is treated as allowed.
				if (linkConstraintsUtil != null) {
					Resource linkResourcetoUpdate = linkModel.getResource(resourceUri);
					String subjectResourceURI   = RDFUtil.getValue(linkResourcetoUpdate, RDF.subject);
					String predicateURI   = RDFUtil.getValue(linkResourcetoUpdate, RDF.predicate);
					String objectResourceURI   = RDFUtil.getValue(linkResourcetoUpdate, RDF.object);
					linkAllowed = linkConstraintsUtil.getDoesInstanceSatisfyLinkConstraints(subjectResourceURI, predicateURI, objectResourceURI, context.getRestParams());
				}
				if (linkAllowed) {
					// Links whose source or target has no usable end point are dropped silently.
					// They are only tallied in skippedLinkCnt, with no status entry.
					if (!isEndPointPresent(srcSpecObject, relation.getSource()) || !isEndPointPresent(targetSpecObject, relation.getTarget())) {
						skippedLinkCnt++;
						return null;
					}
					IServiceRequest isr = importCommand.importResourcesUsingJAF(projectUri, urlForIdentifier, linkModel, isUpdate, isUnmapped);
					// An unmapped link that already has a URL is registered in the current
					// configuration after the import request is built, so it becomes visible there
					// under its existing URL.
					if (isUnmapped && urlForIdentifier != null)
					{
						mapLinkInCurrentConfiguration(urlForIdentifier);
					}
					// The request is returned rather than executed, so the caller runs it, and the
					// import count is not incremented on this path.
					return new SpecRelationUpdateInformation(isr, relation, isUpdate, isUnmapped);
				}
				String msg = ((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Error_Invalid_Link_Request_Not_In_Schema;
				logger.error(NLS.bind(msg, relation.getIdentifier()), null);
				importCommand.addErrorStatus(null, NLS.bind(msg, relation.getIdentifier()), null,
						relation.getIdentifier(), null, null, null, importCommand.linkStatus);
				return null;
			} catch (RRSException e) {
				// A Forbidden error whose message contains the duplicate-link text means the link
				// already exists. It is counted as imported with an info status; any other failure
				// is logged and recorded as an error.
				String msg = ((LinkServiceMessages) RRSNLS.getNLS(LinkServiceMessages.class)).Error_Link_Duplicate;
				if(e instanceof ForbiddenException && e.getLocalizedMessage().contains(msg)) {
					importData.setImportCount(importData.getImportCount() + 1);
					importCommand.addInfoStatus(msg, new String[] { "Type", "ReqIF Identifier", "URI" },
							new String[] { "Links", relation.getIdentifier(), urlForIdentifier }, importCommand.linkStatus);// $NON-NLS-1$
				} else {
					logger.error(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).ProjectTemplatePostRequest_Importing_Resource_Failed, relation.getIdentifier()), e);
					importCommand.addErrorStatus(e, NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).ProjectTemplatePostRequest_Importing_Resource_Failed, relation.getIdentifier()),
							null, relation.getIdentifier(), resourceUri, null, null, importCommand.linkStatus);
				}
				return null;
			}
		}
	}

	/**
	 * The link URL serves as both concept and version URI. The registration is executed
	 * immediately against the importing context's configuration.
	 */
	private void mapLinkInCurrentConfiguration(String linkUrl)
	{
		MappingParameters params = (MappingParameters) importCommand.getRestParams().init(new MappingParameters());
		params.setConfigurationUri(importCommand.getContext().getConfiguration());
		params.setConceptUri(linkUrl);
		params.setVersionUri(linkUrl);
		IMappingService mappingService = (IMappingService) Activator.getInstance().getService(IMappingService.class);
		mappingService.register(params).execute();
	}

	private IModuleArtifactCreatorFactory createModuleArtifactCreatorFactory(IModuleStorage storage) {
		return new ModuleArtifactCreatorFactory(importCommand.getContext(), storage, new NullProgressMonitor());
	}

	/**
	 * Strips every attribute from opening paragraph tags. For example, `<p class="x" id="1">`
	 * becomes `<p>`. Tags written exactly as `<p>` have no space after the name, so they are left
	 * as they are.
	 */
	private String removeParagraphElementAttributes(String html)
	{
		Pattern pattern = Pattern.compile("<p [^>]*>");
		Matcher m = pattern.matcher(html);
		return m.replaceAll("<p>");
		
	}
}

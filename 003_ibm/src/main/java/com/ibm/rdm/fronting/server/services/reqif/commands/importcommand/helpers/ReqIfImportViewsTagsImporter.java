/*
 * Imports the views, tags and tag associations of a parsed ReqIF package into the target project.
 * It uses the parent import command for URL lookup, mapping updates and status reporting, and the
 * shared import data for the package, the counters and the module definition. Views are handled
 * first, then tags, then tag associations, because an association looks up the tag URL that the
 * tag phase records through updateMappingsForNewResource. Each phase queues service requests,
 * keeps maps from each request back to its ReqIF identifier, runs a bulk call and then walks the
 * exchanges to record results as OK or error statuses. The import and total counters on the shared
 * data are reset at the start of each phase and feed that phase's summary status.
 */
package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;

import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.ReqIFView;
import com.ibm.rdm.fronting.server.common.reqif.Tag;
import com.ibm.rdm.fronting.server.common.reqif.TagAssociation;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFViewDefinition;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.nav.BookmarkParams;
import com.ibm.rdm.fronting.server.core.nav.IBookmarkService;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * This class is responsible for importing Views and Tags
 * 
 */

@SuppressWarnings("nls")
public class ReqIfImportViewsTagsImporter implements IReqIfImportViewsTagsImporter {

    private static final Log logger =
            LogFactory.getLog(ReqIfImportViewsTagsImporter.class);

    // data object belonging to parent.
    private ReqIfImportCommonData importData;
    // the parent import artifacts command
    private ReqIfImportArtifactsCommand importCommand;

    /**
     * Stores both references; every counter and definition change made by this class is written to
     * the shared data object rather than to fields of its own.
     */
    public ReqIfImportViewsTagsImporter(ReqIfImportArtifactsCommand theCommand,
            ReqIfImportCommonData theData) {
        this.importCommand = theCommand;
        importData = theData;
    }

    /**
     * Creates the views and tags in the target
     */
    public void importViewsAndTags(IProjectTypeSystem projectTypeSystem) {
        // Order matters: views run before tags, and inside importTags the tags are created before
        // the associations that look up their URLs.
        importViews(projectTypeSystem);
        importTags();
    }

    /**
     * Create the ReqIF Views in the target
     */
    private void importViews(IProjectTypeSystem projectTypeSystem) {

        // Counters start at zero for the view phase; the total counts every view seen, including
        // skipped ones, while the import count covers only successful creates.
        importData.setImportCount(0);
        importData.setTotalCount(0);

        List<ReqIFView> views = importData.getPackage().getViews();

        // use a collection of action ids so that we don't skip any actions
        Map<IServiceRequest, String> requestToId = new HashMap<IServiceRequest, String>();
        // Bulk responses are matched back to their view by the request object, so each queued
        // request is the key in these maps.
        Map<IServiceRequest, String> requestToName = new HashMap<IServiceRequest, String>();
        Map<String, String> viewIdToSpecRef = new HashMap<String, String>();
        List<IServiceRequest> actions = Lists.newArrayList();
        // We need a map of the viewUri vs versionUri here , if versionUri is
		// already not present then we need to create the view else we can't
		// create the view and the mapping for that view.
        final Map<String, String> viewUriToVersionMap = fetchViewVersions();
        // Each view ends in one of three ways: skipped with an info status by the recreation
        // check, skipped because its URL already has a version in the configuration, or queued for
        // creation; all three add one to the total.
        for (ReqIFView view : views) {

            // A view without an identifier gets a generated one so it can still be mapped and
            // reported; the value is written back to the view, so every later lookup in this loop
            // uses it.
            if (view.getIdentifier() == null) {
                logger.error(NLS.bind("No identifier specified for view {0}", //$NON-NLS-1$
                        view.getLongName()));
                String uniqueID = ReqIfImportUtilities.generateAlternateId();
                view.setIdentifier(uniqueID);
            }

			// Check whether this is a re-import of an already reqif imported
			// view; if so, do not create it again.

            String viewUri = importCommand.getUrlForIdentifier(view.getIdentifier());

			// The recreation check comes first; a view flagged by it is skipped with the
			// parallel-import info status even when the version check below would let it be
			// created.
			IReqifImportResourceRecreation viewRecreation = new ReqifImportResourceRecreation(importCommand, importData);
			boolean recreateView = viewRecreation.shouldRecreateReqifResource(view.getIdentifier());

			if (recreateView) {

				importCommand.addInfoStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIFCMImport_Parallel_Import_Not_Supported, "Views", view.getIdentifier(),
						importCommand.getUrlForIdentifier(view.getIdentifier()), null, view.getLongName(), importCommand.viewStatus);

				// increment the total count
				importData.setTotalCount(importData.getTotalCount() + 1);
				continue;
			} else if (importCommand.isExistingIdentifier(view.getIdentifier()) && viewUriToVersionMap.containsKey(viewUri)) {
				// Both conditions are needed: the identifier must be known to the command and its
				// URL must have a version in the map fetched above; a known identifier without a
				// version falls through and the view is created.
				String uri = importCommand.getUrlForIdentifier(view.getIdentifier());
				importCommand.addInfoStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_98, "Views", view.getIdentifier(), uri, null,
						view.getLongName(), importCommand.viewStatus);
				importData.setTotalCount(importData.getTotalCount() + 1);
				continue;
			}
            // The view is turned into an RDF model using the project type system; only views that
            // will be created reach this step.
            Model viewModel = importCommand.extractModelFromView(view,
                    projectTypeSystem);

            // performs the create
			IServiceRequest serviceRequest = IStorageService.CREATE.create(importCommand.getContext().getStorageParams()
					.setContentType(HttpContentTypes.RdfXml.getMimeType()).setModel(viewModel).setURI(RRCConstants.Service.Views.getServiceURI()));
            // The request is only queued here; nothing is stored until the bulk call below.
            actions.add(serviceRequest);
            requestToId.put(serviceRequest, view.getIdentifier());
            requestToName.put(serviceRequest, view.getLongName());
            importData.setTotalCount(importData.getTotalCount() + 1);
        }
        // All queued creates run in one bulk call with the context's core parameters; the call is
        // also made when every view was skipped and the action list is empty.
        Collection<IServiceExchange> responses =
				CoreServices.bulk(
                        importCommand.getContext().getParams()
                                .as(CoreParams.class), actions);
        // A failure reading a response, or in any later step for that view, is caught below, so
        // one failed view does not stop the others from being recorded.
        for (IServiceExchange ex : responses) {
            String reqifId = requestToId.get(ex.getRequest());
            String name = requestToName.get(ex.getRequest());
                try {
                    // The server path URI of the created resource becomes the view's URL, and
                    // updateMappingsForNewResource records it against the ReqIF identifier.
                    String viewUri =
                            ex.getResponse()
                                    .getServerPathURI();
                    importCommand.updateMappingsForNewResource(
                            reqifId, viewUri, null);
                    // get the module id from the view id...
                    // and add to definition value...only if this is part of an
					// import of a module...
                    if (importData.getDefinition() != null) {
                        String specRef = viewIdToSpecRef.get(reqifId);
                        if (specRef != null) {
                            String moduleUri =
									importData.getIdMappingForImport().getPrimaryUriForID(specRef);
                            if (moduleUri != null) {
                                ReqIFViewDefinition viewDefn =
                                        new ReqIFViewDefinition();
                                viewDefn.setViewUri(viewUri);
                                viewDefn.setModule(moduleUri);
                                viewDefn.setUseInAllModules(false);
                                importData.getDefinition()
                                        .getViews().add(viewDefn);
                            }
                        }

                    }
                    // Counted only after the mapping and definition steps succeed, so an exception
                    // in either leaves the view out of the import count.
                    importData.setImportCount(importData.getImportCount() + 1);

                    importCommand.addOKStatus(RRSNLS.getNLS(
                            ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_50,
                            "Views", reqifId, name, viewUri, null,
                            importCommand.viewStatus);
                }

                catch (RuntimeException e) {
                    // The error status carries the exception message and the ReqIF identifier, but
                    // not the view name.
                    importCommand.addErrorStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_51,
                            e.getMessage()), null, new String[] {"Type", "ReqIF Identifier"}, new String[] {"Views", reqifId}, importCommand.viewStatus);
                }

        }

        // The view summary is added as an OK status whatever the counts are; the message gets the
        // import count then the total, while the label pairs put the total first, e.g. 3 views
        // with 1 skipped as existing and 2 created give 2 imported of 3.
        importCommand.addOKStatus(
                NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_52, new String[] {
						String.valueOf(importData.getImportCount()),
						String.valueOf(importData.getTotalCount()) }),
                new String[] { "Total Available", "Total Imported" },
                new String[] { String.valueOf(importData.getTotalCount()),
						String.valueOf(importData.getImportCount()) },
                importCommand.summaryStatus);
    }

	/*
	 * This method is used to fetch the map between viewUri & version uri, if
	 * versionUri is already not present then only we need to create the view
	 * else we can't create the view and the mapping for that view.
	 */
	private Map<String, String> fetchViewVersions() {

		// viewVersion is a map between viewUri Vs versionUri
		Map<String, String> viewVersionsMap = new HashMap<String, String>();
		// Holds the URL of the view being examined while the distinct URL list is built.
		String viewUri = null;
		// get all the views from the reqif package
		if (importData.getPackage().getViews() != null && importData.getPackage().getViews().size() > 0) {

			// The query parameters take their configuration from the import context, so versions
			// are looked up in that configuration only.
			QueryScopeParameters p = importCommand.getContext().getRestParams().init(new QueryScopeParameters());
			p.setConfigurationUri(importCommand.getContext().getConfiguration());

			// Only distinct, non-null URLs are sent: for views a, b, a where b has no URL yet, the
			// list is just the URL of a.
			List<String> uris = new ArrayList<String>();
			for (ReqIFView view : importData.getPackage().getViews()) {
				viewUri = importCommand.getUrlForIdentifier(view.getIdentifier());
				if (!uris.contains(viewUri) && viewUri != null) {
					uris.add(viewUri);
				}
			}
			p.setConceptUris(uris);
			IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(
					IConfigurationCacheService.class);
			// The cache service returns a map from view URL to version URI; importViews only tests
			// containsKey, so a URL absent from the result means the view will be created.
			viewVersionsMap = configurationCacheService.getVersions(p, false);
		}
		// With no views in the package the map stays empty, so every version check in importViews
		// is false.
		return viewVersionsMap;
	}

    /**
     * Import all tags as well as tag associations
     */
    private void importTags() {

        // The work-status flag is set before the tag phase, and the import counter restarts from
        // the value left by the view phase.
        importData.setMustUpdateWorkStatus(true);

        importData.setImportCount(0);

        Map<String, Tag> tags = importData.getPackage().getTags();
        importData.setTotalCount(tags.size());

        if (!tags.isEmpty()) {
            // OK, we have to make a best attempt to ensure that all
            // tags in the reqif package
            // have a unique name in RRC...
            ensureUniqueTagNamesAndRemoveExisting(tags);
            // The helper drops tags that already exist with the same name and description, so the
            // total is read again; with 5 package tags of which 2 match existing ones the total
            // becomes 3.
            importData.setTotalCount(tags.size());
        } else {
            // With no tags in the package, the module definition, if present, is told not to
            // include tags.
            if (importData.getDefinition() != null) {
                // ensure that we have no tags in the defn if none exist in
                // the reqif package
                importData.getDefinition().setIncludeTags(false);
            }
        }
        // Only tags that reuse an existing URL get an entry in the concept map; no entry later
        // marks a newly created concept.
        Map<IServiceRequest, String> requestToId = new HashMap<IServiceRequest, String>();
        Map<IServiceRequest, String> requestToConceptUrl = new HashMap<IServiceRequest, String>();
        List<IServiceRequest> actions = Lists.newArrayList();
        // Iterates the map after the helper has renamed and pruned it, so renamed tags are created
        // under their unique names.
        for (String tagId : tags.keySet()) {
            // A null URL means the tag is new to the target; a non-null one means its identifier
            // already maps to a resource there.
            String urlForIdentifier = importCommand.getUrlForIdentifier(tagId);// might
                                                                    // be
                                                                    // null
                                                                    // ?
            Tag reqifTag = tags.get(tagId);
            com.ibm.rdm.fronting.server.common.tag.Tag tagModel = new com.ibm.rdm.fronting.server.common.tag.Tag();
            tagModel.setTitle(reqifTag.getLongName());
            tagModel.setDescription(reqifTag.getDescription());
            tagModel.setScope(Scope.PUBLIC);
            try {
                // if the uri is already present (for an existing) do not
                // version
                if (urlForIdentifier != null) {
                    // For an existing tag the model carries its URL as its about value, and the
                    // serializer is told so through the boolean argument.
                    tagModel.setAbout(urlForIdentifier);
                }
                // getBytes with a named charset declares a checked exception, which is one reason
                // the block catches Exception.
                byte[] bytes = TagUtil.serializeTag(tagModel, (urlForIdentifier!=null)).getBytes("UTF-8"); //$NON-NLS-1$

                // A new StorageParams object is made for each tag, so the don't-version and
                // concept settings below never carry over to the next tag.
                StorageParams storageParams = importCommand.getContext().getStorageParams().init(new StorageParams());
                storageParams.setContentType(
                        HttpContentTypes.RdfXml.getMimeType())
                        .setStream(new ByteArrayInputStream(bytes))
                        .setURI(RRCConstants.Service.Tags.getServiceURI());
                if (urlForIdentifier != null) {
                    // set dontversion and explicit conceptUri to preserve tags
					// concept uri where this already exists is the target of
					// import.
                    storageParams.setDontVersion(true);
                    storageParams.setConceptUri(urlForIdentifier);
                }
				IServiceRequest serviceRequest = IStorageService.CREATE.create(storageParams);
                actions.add(serviceRequest);
                requestToId.put(serviceRequest, tagId);
                if (urlForIdentifier != null) {
                    requestToConceptUrl.put(serviceRequest,
                            urlForIdentifier);
                }
                importData.setTotalCount(importData.getTotalCount() - 1);

            } catch (Exception e) {
                // A tag whose request could not be built gets an error status without the
                // exception message and is never queued, so it never reaches the response loop.
                importCommand.addErrorStatus(
                        RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_45, null,
                        new String[] { "Type", "ReqIF Identifier" }, new String[] { "Tags",
                                reqifTag.getIdentifier() }, importCommand.tagStatus);
            }
        }
        // The work message is only posted when there is at least one tag request to send.
        if (!actions.isEmpty()) {
            importCommand.updateWork(
                    RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_42);
        }
        // The tag batch itself also runs with don't-version set, on core parameters initialised
        // from the context's storage parameters.
        CoreParams bulkParams = importCommand.getContext().getStorageParams().init(new CoreParams());
        bulkParams.setDontVersion(true);
        Collection<IServiceExchange> responses =
				CoreServices.bulk(bulkParams, actions);

        // Each response is matched back to its tag identifier through the request object.
        for (IServiceExchange ex : responses) {
            String reqifId = requestToId.get(ex.getRequest());
                String tagVersionUri;
                try {
                    tagVersionUri =
                            ex.getResponse()
                                    .getServerPathURI();
                    // use the base uri of the tag
                    tagVersionUri = URIUtil.parse(tagVersionUri).getBaseUri().toString();

                    String tagConceptUri = requestToConceptUrl.get(ex.getRequest());

                    if (tagConceptUri == null) {
                        // there was no tag concept url, a new concept was
						// created; use the version url as the concept url
                        tagConceptUri = tagVersionUri; //version URI == Base URI
                    }
                    else {
                    	// the existing tag concept is kept; register it against
                    	// the version uri just created
                    	MappingParameters mp = (MappingParameters) importCommand.getContext().getRestParams().init(new MappingParameters());
						// The mapping is registered in the context's configuration and executed at
						// once, one service call per existing tag outside the bulk batch; a
						// failure here is caught below and the tag is not counted.
						mp.setConfigurationUri(importCommand.getContext().getConfiguration());
                    	mp.setConceptUri(tagConceptUri);
                    	mp.setVersionUri(tagVersionUri);
						IMappingService mappingService = (IMappingService) Activator.getInstance().getService(IMappingService.class);
						mappingService.register(mp).execute();
					}
                    // update mappings with the report ...
                    importCommand.updateMappingsForNewResource(reqifId, tagConceptUri, null);

                    // The count rises only after the mapping update, so a tag is counted only when
                    // every step for it succeeded.
                    importData.setImportCount(importData.getImportCount() + 1);

					// The OK status reports the concept URI, which for a new tag equals the base
					// version URI.
					importCommand.addOKStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_43, "Tags", reqifId, null,
							tagConceptUri, null, importCommand.tagStatus);
                }

                catch (RuntimeException e) {
                    importCommand.addErrorStatus(
                                    NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_44, e.getMessage()),
                                    null,
                                    new String[] { "Type",
                                            "ReqIF Identifier" },
                                    new String[] { "Tags", reqifId }, importCommand.tagStatus);

                }
        }

        if (importData.getTotalCount() > 0) {
            if (importData.getImportCount() == importData.getTotalCount()) {
                importCommand.addOKStatus(
                        NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_16,
                                new String[] {
                                        String.valueOf(importData.getImportCount()),
                                        String.valueOf(importData.getTotalCount()) }),
                        new String[] { "Total Available", "Total Imported" },
                        new String[] { String.valueOf(importData.getTotalCount()),
                                String.valueOf(importData.getImportCount()) },
                        importCommand.summaryStatus);
            }

            else {
                importCommand.addErrorStatus(
                        NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_17,
                                new String[] {
                                        String.valueOf(importData.getImportCount()),
                                        String.valueOf(importData.getTotalCount()) }),
                        null,
                        new String[] { "Total Available", "Total Imported" },
                        new String[] { String.valueOf(importData.getTotalCount()),
                                String.valueOf(importData.getImportCount()) },
                        importCommand.summaryStatus);
            }
        }

        // The association phase starts again from zero, so its summary is separate from the tag
        // summary.
        importData.setMustUpdateWorkStatus(true);

        importData.setImportCount(0);
        importData.setTotalCount(0);

        List<TagAssociation> tagAssociations = importData.getPackage().getTagAssociations();
        // Associations are resolved through tag URLs registered by the tag phase above, including
        // tags reused from an earlier import.
        for (TagAssociation tagAss : tagAssociations) {

            String tagUri = importCommand.getUrlForIdentifier(tagAss.getTagRef());
            // An association whose tag has no URL is skipped without a status and adds nothing to
            // the total.
            if (tagUri != null) {
                // The request map and action list from the tag phase are cleared and reused,
                // giving one batch per association.
                requestToId.clear();
                actions.clear();

                // Every referenced object is counted, including ones without a URL that are never
                // queued; for 3 references with 1 unresolved and 2 successful updates, the total
                // is 3 and the import count 2.
                importData.setTotalCount(
                        importData.getTotalCount() + tagAss.getSpecObjectRefs().size());
                for (String taggedResourceId : tagAss.getSpecObjectRefs()) {
                    try {
                        String urlForResource =
								importCommand.getUrlForIdentifier(taggedResourceId);
                        if (urlForResource != null) {
                            // Tagging is done as a bookmark update on the resource, carrying the
                            // tag URL, project context and configuration, as the preauthorised
                            // user.
                            BookmarkParams tagParams = new BookmarkParams();
                            tagParams.setTags(new String[] { tagUri });
                            tagParams.setContentType(
                                    HttpContentTypes.RdfXml.getMimeType());
							tagParams.setProjectContext(importData.getProjectUri());
                            tagParams.setResourceURL(urlForResource);
                            tagParams.setScope(Scope.PUBLIC);
                            tagParams.setTagAction(BookmarkParams.TagAction.TAG);
                            tagParams.setPreauthorizedUser();
                            tagParams.setConfigurationUri(importCommand.getContext().getConfiguration());
							IServiceRequest serviceRequest = IBookmarkService.UPDATE.create(tagParams);
                            actions.add(serviceRequest);
                            // Requests are keyed to the association identifier, not the tagged
                            // object, so error statuses name the association.
                            requestToId.put(serviceRequest, tagAss.getIdentifier());
                        }
                    } catch (Exception e) {
                        importCommand.addErrorStatus(
                                NLS.bind(
                                        RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_46,
                                        e.getMessage()),
                                null,
                                new String[] { "Type", "ReqIF Identifier" },
                                new String[] { "Tag Associations", tagAss.getIdentifier() },
                                importCommand.tagAssociationStatus);
                    }
                }
                if (!actions.isEmpty()) {
                    importCommand.updateWork(
                            RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_47);
                }
                // One bulk call per association; unlike the tag batch it uses the context's core
                // parameters without setting don't-version.
                responses = CoreServices.bulk(
                        importCommand.getContext().getParams()
                                .as(CoreParams.class),
                        actions);
                for (IServiceExchange ex : responses) {
                    String reqifId = requestToId.get(ex.getRequest());
                    try {
                        // The response is read first, so a failed bookmark update is reported
                        // and not counted as imported.
                        ex.getResponse();
                        importData.setImportCount(importData.getImportCount() + 1);
                    }
                    catch (RuntimeException e) {
                        importCommand.addErrorStatus(
                                NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_46,
                                        e.getMessage()),
                                null,
                                new String[] { "Type", "ReqIF Identifier" },
                                new String[] { "Tag Associations", reqifId },
                                importCommand.tagAssociationStatus);

                    }
                }

            }

        }

        // A summary appears only if at least one reference was counted; in the example above, 2 of
        // 3 gives the error summary.
        if (importData.getTotalCount() > 0) {
            if (importData.getImportCount() == importData.getTotalCount()) {
                importCommand.addOKStatus(
                        NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_48,
                                new String[] {
                                        String.valueOf(importData.getImportCount()),
                                        String.valueOf(importData.getTotalCount()) }),
                        new String[] { "Total Available", "Total Imported" },
                        new String[] { String.valueOf(importData.getTotalCount()),
                                String.valueOf(importData.getImportCount()) },
                        importCommand.summaryStatus);
            }

            else {
                importCommand.addErrorStatus(
                        NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_49,
                                new String[] {
                                        String.valueOf(importData.getImportCount()),
                                        String.valueOf(importData.getTotalCount()) }),
                        null,
                        new String[] { "Total Available", "Total Imported" },
                        new String[] { String.valueOf(importData.getTotalCount()),
                                String.valueOf(importData.getImportCount()) },
                        importCommand.summaryStatus);
            }
        }

    }

    /**
     * Gives each tag to be imported a unique name in RRC and removes from the
	 * given map the tags that already exist with the same name and description.
     */
    private void ensureUniqueTagNamesAndRemoveExisting(Map<String, Tag> tags) {

        // Removals are collected here and applied after the loop, so the map is not structurally
        // changed while its views are iterated.
        Map<String, Tag> tagsToRemove = new HashMap<String, Tag>();

        IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
        // The query runs in the import project context with auto paging turned on.
        QueryParams params = importCommand.getContext().getQueryParams();
		params.setProjectContext(importData.getProjectUri());

        StringBuilder queryBuilder = ReqIfImportUtilities.buildPublicTagsQuery(importCommand.getContext());
        QueryResults results = null;
        try {
			IServiceResponse queryResponse = queryService.query(params.setAutoPage(true).setQuery(queryBuilder.toString()));
            results = queryResponse.getAdapter(QueryResults.class);
        } catch (RRSException e) {
            // A query failure becomes a bad-request exception whose message ends with the original
            // exception text; it propagates out of importTags, so no tag or association is
            // imported.
            throw RRSException.newBadRequestException(RRSNLS.getNLS(
                    ReqIFServiceMessages.class).ReqIFPackageServiceInternal_27
                    + e.toString());
        }
        HashSet<String> existingTagNames = new HashSet<String>();
        HashMap<String, String> existingTagNamesDescMap = new HashMap<String, String>();
        // Results without a title binding are ignored; for a title returned more than once the set
        // keeps one entry and the map keeps the last description read.
        if (results != null && !results.getResults().isEmpty()) {
            for (Result result : results.getResults()) {
                Binding nameBinding = result.getBindingByName("title"); //$NON-NLS-1$
                Binding descBinding = result.getBindingByName("description"); //$NON-NLS-1$
                if (nameBinding != null) {
                    String existingTagName = nameBinding.getLiteral().getContent();
                    String existingTagDesc = descBinding.getLiteral().getContent();
                    existingTagNames.add(existingTagName);
                    existingTagNamesDescMap.put(existingTagName, existingTagDesc);
                }
            }
        }

        // Tags whose name is not already in use are left unchanged and stay in the import set.
        for (Tag newTag : tags.values()) {
            // OK, if there is an existing tag name  then we need to work out if it is for an existing tag that is being imported.
			// If it is, then we don't want to create a new tag in RRC.
            if (existingTagNames.contains(newTag.getLongName())) {
                // Every package tag with this name is scanned, the tag itself included, so the
                // outcome depends on the first entry found without a URL.
                for(Map.Entry<String, Tag> entry : tags.entrySet()) {
                    if (entry.getValue().getLongName().equals(newTag.getLongName()) ) {

                        String urlForIdentifier = importCommand.getUrlForIdentifier(entry.getKey());

                        // The first matching entry without a known URL renames the tag being
                        // checked and ends the scan, so later matching entries are not examined
                        // for it.
                        if (urlForIdentifier == null) {
                            // not an existing tag, so we don't use an existing tag, we need to create a new tag in RRC with a unique name
                            String uniqueTagName = importCommand.getUniqueName(newTag.getLongName(), existingTagNames);
                            newTag.setLongName(uniqueTagName);
                            break;
                        } else {
                            // identifier maps to a known URL, so check whether the description is the same as the existing tag's
                            if ((newTag.getDescription() != null
                                    && newTag.getDescription().equals(existingTagNamesDescMap.get(newTag.getLongName())))) {
                                // the description is the same, so remove from the import set as we will not create a new one.
                                tagsToRemove.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            }
        }
        // Each scheduled tag is removed using its own identifier as the map key.
        for (Tag existingTag : tagsToRemove.values()) {
            tags.remove(existingTag.getIdentifier());
        }
    }
}

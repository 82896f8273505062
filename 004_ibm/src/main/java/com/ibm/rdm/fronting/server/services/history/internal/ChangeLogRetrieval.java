/*
 * Builds RDF history models that describe how an artifact changed between revisions, for
 * subclasses that also implement full and summary fetches. The public diffTwoVersions creates a
 * model holding one history resource. It then runs a ChangeLogDiffer over the two version URIs and
 * feeds each diff result through the change log loader into that model. Last, it adds paging data
 * for a single page and loads detailed info unless minimal details were requested. Subclasses
 * reuse buildHistoryResource, addPagingInformation and buildPageString for their own paged
 * results.
 */
package com.ibm.rdm.fronting.server.services.history.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.history.VvcRevision;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.history.internal.diff.ChangeLogDiffer;
import com.ibm.rdm.fronting.server.services.history.internal.loader.ChangeLogLoader;
import com.ibm.rdm.fronting.server.services.history.internal.loader.IChangeLogLoader;
import com.ibm.rdm.fronting.server.services.history.internal.loader.ILoaderContext;
import com.ibm.rdm.fronting.server.services.history.internal.loader.LoaderContext;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.json.JSONObject;

import java.util.List;

@SuppressWarnings("deprecation")
abstract class ChangeLogRetrieval {
	
	/**
	 * Both services are looked up from the Activator once, in the constructor.
	 */
	protected IConfig configService;
	protected IServiceInfoRegistry serviceInfoRegistry;

	/**
	 * The execution context is passed to LoaderContext.create on every diffTwoVersions call.
	 */
	protected InternalHttpExecutionContext context;
	
	public abstract Model fetch(HistoryParams historyParams, IChangeLogLoader loader) throws Exception;	
	
    public abstract JSONObject fetchSummary(HistoryParams historyParams, IChangeLogLoader loader) throws Exception;
	
	protected ChangeLogRetrieval(InternalHttpExecutionContext context) {
		this.configService = (IConfig) Activator.getInstance().getService(IConfig.class);
		this.serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
		this.context = context;
	}
	
	/**
	 * Returns the change logs describing the differences between the current and the
	 * previous version of the artifact given by the history parameters.
	 *
	 * @param historyParams
	 * @return
	 * @throws Exception
	 */
	public Model diffTwoVersions(HistoryParams historyParams) throws Exception {

		// A new loader context and loader are made per request, so no loader state carries over
		// between calls.
		ILoaderContext loaderContext = LoaderContext.create(context);
		IChangeLogLoader loader = ChangeLogLoader.getInstance(loaderContext);

		String currentRevUri = null;
		String prevRevUri = null;

		Model rrmModel = RRMModel.initialiseRRMModel();

		Resource allChangeLogsResource = buildHistoryResource(historyParams.getBaseUri(), rrmModel);
		String concept = historyParams.getBaseUri();

		// Either version URI may stay null when the parameters do not supply it; the differ
		// receives it as given.
		if (historyParams.getCurrentVersionUri() != null) {
			currentRevUri = historyParams.getCurrentVersionUri();
		}

		if (historyParams.getPreviousVersionUri() != null) {
			prevRevUri = historyParams.getPreviousVersionUri();
		}

		if (ChangeLogRetrievalFromVVC.logger.isDebugEnabled()) {
			ChangeLogRetrievalFromVVC.logger.debug("Entering rmHistory diffTwoVersions() code for concept URI: " + concept);
			ChangeLogRetrievalFromVVC.logger.debug("    Current: " + currentRevUri);
			ChangeLogRetrievalFromVVC.logger.debug("    Previous: " + prevRevUri);
		}
		
		// Only URIs are known here, so both VvcRevision arguments are null and the version number
		// is fixed at 1.
		int numChangeLogsCreated = diffTwoVersions(historyParams, concept, null, null,
				currentRevUri, prevRevUri, loader, allChangeLogsResource,
				1);
		
		if (ChangeLogRetrievalFromVVC.logger.isDebugEnabled()) {
			ChangeLogRetrievalFromVVC.dumpModel("Final changelogs model from rmHistory diffTwoVersions() request:", rrmModel);
		}
		
		// A single page holding all created change logs, with no next page.
		addPagingInformation(historyParams, numChangeLogsCreated,
				configService, rrmModel, allChangeLogsResource, 1, numChangeLogsCreated, false);

		// Detailed info is loaded after paging so it sees the complete model, including every
		// change log added by the diff.
		if (!historyParams.isDetailsMinimal()) {
			loader.loadDetailedChangeLogInfo(historyParams, rrmModel);
		}
		
		return rrmModel;
	}

	// Diffs the two revisions and loads the base info of each resulting change log
	// into the model of the history resource. Returns the number of change logs created.
    protected int diffTwoVersions(HistoryParams historyParams, String concept, VvcRevision currentRevision,
            VvcRevision previousRevision, String currentRevisionUri, String previousRevisionUri, IChangeLogLoader loader,
            Resource allChangeLogsResource, int versionNumber) throws Exception {
        List<ChangeLogDiffer.ChangeLogDifferResults> differResults = null;

        // The loader's context is handed to the differ so both work against the same request
        // context.
        ChangeLogDiffer differ = ChangeLogDiffer.getInstance(historyParams, concept, currentRevision, previousRevision,
                currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber, loader.getLoaderContext());

        differResults = differ.diff();

        for (ChangeLogDiffer.ChangeLogDifferResults differResult : differResults) {
            Model changeLogResourceModel = differResult.changeLogResourceModel;
            String madeUpChangeLogUri = differResult.changeLogUri;
            
            // allChangeLogsResource.getModel() is the model that receives each change log, so
            // results accumulate in the caller's model.
            loader.loadBaseChangeLogInfo(historyParams, allChangeLogsResource.getModel(), changeLogResourceModel, madeUpChangeLogUri);
        }

        // The count equals the number of differ results, even for results whose loading added
        // nothing.
        return differResults.size();
    }
    
    /**
     * Creates the history resource under a fixed URI that does not depend on baseUri, links it to
     * the artifact, and attaches an empty Seq for change logs.
     */
    protected Resource buildHistoryResource(String baseUri, Model rrmModel) {
		String fullResourceUrl = "http://emptyAboutUrlWorkaround";
		Resource historyResource = rrmModel.createResource(fullResourceUrl, RRMHistory.historyType);

		historyResource.addProperty(RRMHistory.artifactProperty, rrmModel.createResource(baseUri));

		// This Seq resource holds <changeLog> list.
		final Seq seq = rrmModel.createSeq();

		historyResource.addProperty(RRMHistory.changeLogsProperty, seq);

		return historyResource;

	}

    // Adds a next page link, if there is a next page, and the total number of results, if known.
	protected void addPagingInformation(HistoryParams historyParams, Integer totalResults,
			IConfig configService, Model rrmModel, Resource historyResource, int page, int size, boolean hasNextPage) {

		// buildPageString is called only when a next page exists; diffTwoVersions passes false, so
		// it never adds a next link.
		if (hasNextPage) {
			String pageUrl = buildPageString(historyParams, page, size);

			// Used for rel=next.
			historyResource.addProperty(RRMHistory.nextPageProperty, rrmModel
					.createResource(pageUrl));
		}

		// A null total leaves the total results property off; the public diffTwoVersions always
		// passes a boxed count.
		if (totalResults != null) {
			historyResource.addProperty(RRMHistory.totalResultsProperty, String.valueOf(totalResults));
		}
	}
    	
	/**
	 * Query parameters are appended in a fixed order, e.g. details D, uri U, size 10, page 2 give
	 * "<front URL>/<history name>?details=D&uri=U&size=10&page=2".
	 */
	protected String buildPageString(HistoryParams historyParams, int page, int size) {
		String detailsStr = "details=" + historyParams.getDetails();
		detailsStr += "&uri=" + historyParams.getBaseUri();
		detailsStr += "&size=" + size;
		detailsStr += "&page=" + page;

		String pageUrl = configService.getRDMFrontSideURL() + "/" + RRCConstants.Service.History.getFrontingName() + "?"
				+ detailsStr;

		return pageUrl;
	}
}

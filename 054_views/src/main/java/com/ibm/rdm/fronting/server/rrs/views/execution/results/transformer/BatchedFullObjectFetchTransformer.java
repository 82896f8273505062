/*
 * Loads the full artifact data for a list of FullFetch entries with a single batch request instead
 * of one request per entry. createBatchFetchRequest builds one requirement GET command per entry,
 * in list order, and uses versioned URLs when a baseline URL is set. fetch runs the batch and
 * pairs each command's response with the FullFetch at the same index. The context and baselineUrl
 * fields it reads come from the superclass.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer;

import com.ibm.rdm.fronting.server.common.views.ArtifactData;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.BatchRequestCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.baselines.internal.BaselineVersionUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementGetRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * transforms links of a query result to members where the full object is loaded using a batch request 
 * 
 */
public class BatchedFullObjectFetchTransformer extends FullObjectFetchTransformer {

	protected BatchedFullObjectFetchTransformer(
			IInternalHttpServiceExecutionContext context, ViewState viewState, String baselineUrl) {
		super(context, viewState, baselineUrl);
	}
	
	@Override
	public void fetch(List<FullFetch> toFetch) throws Exception {
		// An empty list skips the batch entirely, so no request is sent and nothing is set.
		if (toFetch.size() > 0) {
			BatchRequestCommand batchCmd = createBatchFetchRequest(toFetch);		
			batchCmd.call();

			// populate the ArtifactData on FullFetch objects
			// assumes batch response contains data in same order as batch request
			for(int i = 0; i < batchCmd.getCommands().size(); i++) {
				// Command i is paired with toFetch.get(i) because createBatchFetchRequest adds the
				// commands in the same order as the list.
				IBatchableCommand getRequirementCmd = batchCmd.getCommands().get(i);
				// A response with no entity leaves that entry's artifact data unset.
				if(getRequirementCmd.getContext().getResponse().getEntity() != null) {
					ArtifactData artifactData = createArtifactData(getRequirementCmd.getContext().getResponse());
					toFetch.get(i).setArtifactData(artifactData);
				}
			}
		}
	}

	private BatchRequestCommand createBatchFetchRequest(List<FullFetch> toFetch) throws Exception {
		BatchRequestCommand batchCmd = BatchRequestCommand.create(context, new RequirementServiceInternal());
		// One empty header map is shared by every sub-command.
		Map<String, String> additionalHeaders = new HashMap<String, String>(); 

		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);

		// versioned requirement urls in baseline
		Map<String, String> urlMap = null;

		// The versioned URLs are looked up once for the whole list, not per entry.
		if(baselineUrl != null) {
			List<String> urls = getUrls(toFetch);
			urlMap = BaselineVersionUtil.getInstance().getVersionUrlsInBaseline(context, urls, baselineUrl);
		}
		for(FullFetch fetch : toFetch) {
			String resourceUrl = fetch.getUri();
			if(urlMap != null) {
				// Inside a baseline, the entry's URI is replaced by the version URL mapped to it.
				resourceUrl = urlMap.get(resourceUrl);
			}
			// Each sub-request reuses the access token and correlation id of the incoming request.
			IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForGet(
					internalExecutionService.getAccessTokenFromRequest(context.getRequest()), 
					RRCConstants.Service.Resources, 
					resourceUrl,
					additionalHeaders, 
					internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
			RequirementGetRequest getRequirementCmd = (RequirementGetRequest) RequirementGetRequest.create(commandContext, new RequirementServiceInternal());
			batchCmd.addCommand(getRequirementCmd);
		}
		return batchCmd;
	}

	/**
	 * Returns the URIs in the same order as the fetch list.
	 */
	private List<String> getUrls(List<FullFetch> toFetch) {
		List<String> urls = new ArrayList<String>();
		for(FullFetch fetch : toFetch) {
			urls.add(fetch.getUri());
		}
		return urls;
	}

}

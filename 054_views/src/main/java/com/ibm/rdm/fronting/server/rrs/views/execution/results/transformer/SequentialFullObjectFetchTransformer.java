/*
 * Fetches each resource one after another through a replaceable static ContentLoader and stores
 * the result on its FullFetch. By default the loader runs an internal GET through
 * RequirementServiceInternal and turns the response into ArtifactData. When a baseline URL is set,
 * each URI is first rewritten to its version in that baseline.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer;

import com.ibm.rdm.fronting.server.common.views.ArtifactData;
import com.ibm.rdm.fronting.server.common.views.ContentLoader;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.baselines.internal.BaselineVersionUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.util.InternalContextUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.util.List;

import org.apache.http.HttpResponse;

public class SequentialFullObjectFetchTransformer  extends FullObjectFetchTransformer {



	private static ContentLoader DEFAULT_CONTENT_LOADER = new ContentLoader() {

		@Override
		public ArtifactData getContent(String location, String resourceContext) {
			return loadArtifactFromFrontingServer(location, resourceContext);

		}

	};

	/**
	 * set an alternate content loader
	 * 
	 * @param cl
	 *            the contentLoader to set
	 */
	
	public static void setContentLoader(ContentLoader cl) {
		// Replaces the loader for every instance, since the field is static.
		contentLoader = cl;
	}
	
	/**
	 * Declared after DEFAULT_CONTENT_LOADER, so by static initialization order the default already
	 * exists when assigned here.
	 */
	private static ContentLoader contentLoader = DEFAULT_CONTENT_LOADER;

	protected SequentialFullObjectFetchTransformer(IInternalHttpServiceExecutionContext context, ViewState viewState,
			String baselineUrl) {
		super(context, viewState, baselineUrl);
	}

	@Override
	protected void fetch(List<FullFetch> toFetch) {
		// fetch each resource one after another
		for (FullFetch fetch : toFetch) {
			// A null result leaves the fetch without data, so its solutions get no _obj or _ETag
			// bindings.
			ArtifactData artifactData = getResource(fetch.getUri(), getResourceContext());
			if (artifactData != null) {
				fetch.setArtifactData(artifactData);
			}
		}		
	}
	
	protected ArtifactData getResource(String uri, String resourceContext) {
		if (baselineUrl != null) {
			uri = BaselineVersionUtil.getInstance().getVersionUrlInBaseline(context,uri, baselineUrl);
		}

		return (ArtifactData) contentLoader.getContent(uri,
				resourceContext);
	}
	
	protected static ArtifactData loadArtifactFromFrontingServer(String uri, String resourceContext) {
		try {
			IInternalHttpServiceExecutionContext context = InternalContextUtil.createContext(resourceContext, HttpConstants.HttpMethod.GET, uri);
			RequirementServiceInternal requirementService = new RequirementServiceInternal();
			requirementService.doGetInternal(context);
			HttpResponse response = context.getResponse();
			return createArtifactData(response);
		} catch (Exception e) {
			// A failed request or unreadable body aborts the whole fetch loop, and transform wraps
			// the exception again.
			throw new RuntimeException(e);
		}
		
	}
		
}

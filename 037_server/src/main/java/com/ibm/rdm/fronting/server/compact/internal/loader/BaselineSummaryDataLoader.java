/*
 * Fills a baseline summary by mapping the baseline's front-side URL to its JFS URL, describing
 * that resource into a model, and handing the model to ResourceSummaryDataLoader.initFromModel.
 * The info is filled in place and returned.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.compact.internal.info.BaselineCompactInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class BaselineSummaryDataLoader extends DataLoader<BaselineCompactInfo> {

	private BaselineCompactInfo info;

	public static BaselineSummaryDataLoader getInstance(BaselineCompactInfo info) {
		return new BaselineSummaryDataLoader(info);
	}

	
	protected BaselineSummaryDataLoader(BaselineCompactInfo info) {
		this.info = info;
	}

	public BaselineCompactInfo load(IInternalHttpServiceExecutionContext context) throws Exception {

		String jfsBaselineUrl = BaselineDataLoader.toJfsUrl(info.getUri());
		// An invalid front-side URL has already thrown in toJfsUrl before any describe call is
		// made.
		Model model = describeResource(context, jfsBaselineUrl, null);
		
		ResourceSummaryDataLoader.initFromModel(model, info, jfsBaselineUrl);
		
		return info;
	}

}

/*
 * Computes baseline statistics. The front-side baseline URL is mapped to its JFS URL, then two
 * SPARQL count queries run against that baseline: one counts all artifacts and one counts
 * artifacts whose format is Collection. The results are stored on the info object, which is
 * returned.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.compact.internal.info.BaselineCompactInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.InternalContextUtil;

import java.io.InputStream;

public class BaselineDataLoader extends DataLoader<BaselineCompactInfo> {

	public static BaselineDataLoader getInstance(BaselineCompactInfo info) {
		return new BaselineDataLoader(info);
	}

	private BaselineCompactInfo info;

	protected BaselineDataLoader(BaselineCompactInfo info) {
		this.info = info;
	}

	public BaselineCompactInfo load(IInternalHttpServiceExecutionContext context) throws Exception {

		String jfsBaselineUrl = toJfsUrl(info.getUri());

		info.setNumArtifacts(countNumArtifacts(context, jfsBaselineUrl));
		info.setNumCollections(countNumCollections(context, jfsBaselineUrl));

		return info;
	}

	/**
	 * Maps by swapping prefixes. With a front-side URL F, "F/baselines/abc" becomes the JFS
	 * baselines URL plus "/abc". Any URL without that prefix throws. The summary loader reuses
	 * this method.
	 */
	public static String toJfsUrl(String frontUrl) throws Exception {
		String frontPrefix = Config.getInstance().getRDMFrontSideURL() + "/" + "baselines" + "/"; //$NON-NLS-1$
		if (frontUrl.startsWith(frontPrefix)) {
			String id = frontUrl.substring(frontPrefix.length());
			String url = Config.getInstance().getJFSBaselinesUrl() + "/" + id; //$NON-NLS-1$
			return url;
		} else {
			throw new Exception("Invalid RRS baseline url: " + frontUrl); //$NON-NLS-1$
		}
	}

	private int countNumArtifacts(IInternalHttpServiceExecutionContext context, String baselineUrl) throws Exception {

		// Counts every resource typed rm:Artifact in the baseline.
		String query = ViewNs.getPrefixBlock() + "SELECT (count(*) as ?count)\n" + "WHERE {\n" + //$NON-NLS-1$
				"  ?R1 rdf:type rm:Artifact\n" + "}\n"; //$NON-NLS-1$

		QueryResults results = runQuery(context, query, baselineUrl);
		// Reads the "count" binding of the first result row. An aggregate count query returns
		// exactly one row.
		int count = Integer.parseInt(results.getResults().get(0).getBindingByName("count").getLiteral().getContent()); //$NON-NLS-1$
		return count;
	}

	private int countNumCollections(IInternalHttpServiceExecutionContext context, String baselineUrl) throws Exception {

		return countNumArtifactsWithFormat(context, baselineUrl, RRMType.ArtifactFormats.Collection.getName());

	}

	private int countNumArtifactsWithFormat(IInternalHttpServiceExecutionContext context, String baselineUrl,
			String format) throws Exception {

		// Matches artifacts that have an attribute value whose definition is sameAs the
		// artifact-format type and whose value string ends in "#" plus the format name. The name
		// is put into the regex as is.
		String query = ViewNs.getPrefixBlock()
				+ "SELECT (count(*) as ?count)\n"
				+ "WHERE {\n"
				+ "  ?R1 rdf:type rm:Artifact .\n"
				+ "  ?R1 rm:hasAttrVal ?R1_av .\n"
				+ "  ?R1_ad owl:sameAs <http://www.ibm.com/xmlns/rdm/types/ArtifactFormat> .\n"
				+ "  ?R1_av rm:hasAttrDef ?R1_ad .\n"
				+ "  ?R1_av rdf:value ?R1_af .\n" + "  FILTER(regex(str(?R1_af), \"^.*#" + format + "$\"))\n" + "}\n"; //$NON-NLS-1$

		QueryResults results = runQuery(context, query, baselineUrl);
		int count = Integer.parseInt(results.getResults().get(0).getBindingByName("count").getLiteral().getContent()); //$NON-NLS-1$
		return count;
	}

	private QueryResults runQuery(IInternalHttpServiceExecutionContext context, String query, String baselineUrl)
			throws Exception {
		// The query runs on a context derived from the caller's. Its result is read from that
		// derived context's response entity and parsed into QueryResults.
		IInternalHttpServiceExecutionContext context2 = InternalContextUtil.createContext(context);
		context2.getJFSServices(null).runQuery(query, baselineUrl, true);
		InputStream is = context2.getResponse().getEntity().getContent();
		QueryResultsParser qrp = new QueryResultsParser(is);
		return qrp.getQueryResults();
	}
}

package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.ArtifactData;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.rrs.views.execution.ViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.FullLinkGridViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.LinkGridViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.ITypeModel;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.expr.RqlQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Fetches link data for a list of view solutions and adds the linked artifacts to them as extra columns.
 */
public class LinkFetchTransformer implements ViewQuerySolutionTransformer {
	
	private static Log logger = LogFactory.getLog(LinkFetchTransformer.class);
	
	protected Model model;
	protected IInternalHttpServiceExecutionContext context;
	protected ITypeModel typeModel;
	protected ViewState viewState;
	protected String baselineUrl;
	
	/**
	 * Creates a new instance of the LinkFetchTransformer that will process the given view solution.
	 * @param model the view model
	 * @param context the service execution context
	 * @param typeModel loaded type model data
	 * @param viewState the current view state
	 * @param baselineUrl the baseline url
	 */
	public static LinkFetchTransformer create(Model model, IInternalHttpServiceExecutionContext context, ITypeModel typeModel, ViewState viewState, String baselineUrl) {
		return new LinkFetchTransformer(model,context,typeModel,viewState,baselineUrl);
	}
	
	protected LinkFetchTransformer(Model model, IInternalHttpServiceExecutionContext context, ITypeModel typeModel, ViewState viewState, String baselineUrl) {
		this.model = model;
		this.context = context;
		this.typeModel = typeModel;
		this.viewState = viewState;
		this.baselineUrl = baselineUrl;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.ViewQuerySolutionTransformer#transform(java.util.List)
	 */
	public void transform(List<ViewQuerySolution> solutions) {
		
		// don't do anything if link-fetch is off, or there are no solutions
		if (!viewState.isLinkFetchEnabled() || solutions.size() == 0)
			return;
		
		// build the list of artifacts to fetch link data on
		List<String> toFetch = createFetchList(solutions);
		// Nothing to query when no R1 in the solutions is a fetchable URI.
		if (toFetch.size() == 0)
			return;

		List<String> linkTypes = getLinkTypeList();
		// A null or empty link type list means there is nothing to constrain the link query on, so
		// the solutions are left unchanged.
		if (linkTypes == null || linkTypes.size() == 0)
			return;
		
		if (logger.isInfoEnabled())
			logger.info(Messages.LinkFetchTransformer_0+" "+solutions.size()+Messages.LinkFetchTransformer_1); //$NON-NLS-1$
		
		ViewQueryResults linkQueryResults;
		try {
			long t1 = System.currentTimeMillis();
			linkQueryResults = fetch(toFetch, linkTypes);
			long latencyMs = System.currentTimeMillis() - t1;
			if (logger.isInfoEnabled())
				logger.info(Messages.LinkFetchTransformer_2+solutions.size()+Messages.LinkFetchTransformer_3+latencyMs+Messages.LinkFetchTransformer_4); //$NON-NLS-1$
		} catch (Exception e) {
			// Any failure of the link query is rethrown unchecked, so the transform fails as a
			// whole and no partial link data is added.
			throw new RuntimeException(e);
		}
		
		// now add the new data from the fetched links to the solutions
		addLinkData(solutions, linkQueryResults);
	}

	private List<String> getLinkTypeList() {
		return viewState.getLinkTypesToFetch();
	}
	
	/**
	 * Executes a link-fetch query for the given artifacts and link types.
	 * @param artifacts the list of artifact URIs to fetch (R1's in the view)
	 * @param linkTypeUris the link types to fetch
	 * @return the view query results containing the fetched links
	 */
	private ViewQueryResults fetch(List<String> artifacts, List<String> linkTypeUris) {
		GridView linkView = createLinkView(artifacts, linkTypeUris);
		GridViewState linkViewState = createLinkViewState(artifacts);
	    // The executor is given the same model as this transformer.
	    LinkGridViewExecutor executor = new FullLinkGridViewExecutor(null, context, linkView); 
	    executor.setModel(model);
		// The artifacts to fetch are also passed as the selected objects of the link view state.
		return executor.executeGridViewRequest(null, linkViewState);
	}
	
	private GridViewState createLinkViewState(List<String> artifacts) {
		GridViewState state = new GridViewState();
		String[] selectedObjects = artifacts.toArray(new String[0]);
		state.setSelectedObjects(selectedObjects);
		return state;
	}
	
	/**
	 * Creates a link-fetch grid view for the given artifacts and link types
	 */
	private GridView createLinkView(List<String> artifacts, List<String> linkTypeUris) {
		GridView linkView = new GridView();
		
		// copy the params from the master view into the link view
		Params params = viewState.getParams();
		// The link view carries the master view's params so the link query is evaluated under the
		// same settings.
		linkView.addParams(params);
		
		// set all the ns prefixes on the model because the RqlQuery.parse requires it
		Model viewModel = linkView.getModel();
		ViewNs.setPrefixes(viewModel);
		
		// create string versions of the row and link queries
		String rowQuery = createRowQuery(artifacts);
		String linkQuery = createLinkQuery(linkTypeUris);
		
		// create rql query objects and add them to the view
		RqlQuery rowQueryExpr = RqlQuery.parse(viewModel, rowQuery);
		RqlQuery linkQueryExpr = RqlQuery.parse(viewModel, linkQuery);
		
		linkView.setTitle("");
		linkView.setDescription("");
		linkView.setOfType("GridView");
		linkView.setScope("public");
		linkView.setRowQuery(rowQueryExpr);
		linkView.setLinkQuery(linkQueryExpr);
		
		return linkView;
	}

	/**
	 * Creates an RQL query string for the given artifacts. 
	 */
	private String createRowQuery(List<String> artifacts) {
		StringBuilder rowQuery = new StringBuilder();
		// Builds e.g. "select R1 where R1 in <u1>,<u2>"; the URIs are inserted as given between
		// angle brackets.
		rowQuery.append("select R1 where R1 in "); //$NON-NLS-1$
		int i=0;
		for (String artifact : artifacts) {
			if (i>0)
				rowQuery.append(","); //$NON-NLS-1$
			rowQuery.append("<"); //$NON-NLS-1$
			rowQuery.append(artifact);
			rowQuery.append(">"); //$NON-NLS-1$
			i++;
		}
		return rowQuery.toString();
	}
	
	/**
	 * Creates a link-fetch query string for the given link types.  
	 */
	private String createLinkQuery(List<String> linkTypeUris) {
		StringBuilder linkQuery = new StringBuilder();
		
		linkQuery.append("where\n"); //$NON-NLS-1$
		linkQuery.append("R1 links R2\n"); //$NON-NLS-1$
		
		// Builds e.g. "constrain roles(<t1>.in,<t2>.in)", limiting R1 links R2 to the requested
		// link types.
		linkQuery.append("constrain roles("); //$NON-NLS-1$
		int i=0;
		for (String linkTypeUri : linkTypeUris) {
			if (i>0)
				linkQuery.append(","); //$NON-NLS-1$
			linkQuery.append("<"); //$NON-NLS-1$
			linkQuery.append(linkTypeUri);
			linkQuery.append(">.in"); //$NON-NLS-1$
			i++;
		}
		linkQuery.append(")\n"); //$NON-NLS-1$
		
		return linkQuery.toString();
	}
	
	/**
	 * Returns a list of the unique artifact URIs that are found in the given solutions.
	 */
	private List<String> createFetchList(List<ViewQuerySolution> solutions) {
		Set<String> toFetch = new HashSet<String>();
		for (ViewQuerySolution solution : solutions) {
			// build list of URIs to fetch link data for
			for (String varName : new ArrayList<String>(solution.getVarNames())) {
				if (!varName.equals("R1"))
					continue;
				Binding value = (Binding) solution.get(varName);
				// Only URI bindings of R1 are gathered; rows whose R1 is a literal or blank get no
				// link data.
				if (value.getBindingType().equals(Binding.BINDING_TYPE.URI)) {
					String uri = value.getUri();
					if (isValidFrontUri(uri)) {
						toFetch.add(uri);
					}
				}
			}
		}
		// Collecting into a set drops duplicate R1 URIs, so each artifact is fetched once even
		// when it appears in several rows; the order of the returned list is not defined.
		return new ArrayList<String>(toFetch);
	}
	
	/**
	 * Returns whether the given URI looks like it could possibly be an artifact that the base working context can
	 * fetch data on.
	 */
	private boolean isValidFrontUri(String uri) {
		if (uri == null)
			return false;
		
		// When no front URL is configured every non-null URI is accepted; otherwise the URI must
		// start with that URL and have a resource mapping.
		String frontUrl = getFrontUrl();
		if (frontUrl != null && !uri.startsWith(frontUrl))
			return false;
		
		// for front URL's, verify that a resource mapping exists for this resource
		if (frontUrl != null) {
			try {
				IServiceInfoRegistry serviceInfoReg = (IServiceInfoRegistry)context.getService(IServiceInfoRegistry.class);
				IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(uri, false);
				if (resourceMapping != null)
					return true;
				return false;
			} catch (Exception e) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Adds link data to the given view solutions using the data found in the provided link query results.
	 */
	private void addLinkData(List<ViewQuerySolution> solutions, ViewQueryResults linkQueryResults) {
		// build a map of solutions by R1 URI for faster lookup
		Map<String, List<ViewQuerySolution>> solutionMap = buildSolutionMap(solutions);
		
		//Map used to keep track of how many columns were added to the solution for each linkType and given R2 
		Map<String, Integer> linkColumnCount = new HashMap<String, Integer>(); 
		
		// for each row of the link query results, see if there are rows in the main view model that contain the R2 URI
		Iterator<ViewQuerySolution> it = linkQueryResults.iterator();
		while(it.hasNext()) {
			ViewQuerySolution solution = it.next();
			addLinkData(solutionMap, linkColumnCount, solution); 
		}
	}
	
	/**
	 * For a given row in the link query, check to see if there are rows in the main view model that contain the R2 URI
	 * and if so, add a new column holding the R1 URI, named after the link type (like R1.<linkType>).
	 */
	private void addLinkData(Map<String,List<ViewQuerySolution>> solutionMap, Map<String, Integer> linkColumnCount, ViewQuerySolution solution) {
		
		// get the required data for the given solution row
		Binding r1 = (Binding) solution.get("R1");
		Binding r2 = (Binding) solution.get("R2");
		Binding l1 = (Binding) solution.get("L1");
		Binding linkType = (Binding) solution.get("linkType");
		Binding linkDir = (Binding) solution.get("linkDir");
		
		// Every link row must bind R1, R2, L1, linkType and linkDir; a missing binding, or a
		// linkDir without a literal, fails here with a NullPointerException.
		addLinkData(solutionMap, linkColumnCount, r1.getUri(), r2.getUri(), l1.getUri(), linkType.getUri(), linkDir.getLiteral().getContent());
	}
	
	private void addLinkData(Map<String,List<ViewQuerySolution>> solutionMap, Map<String, Integer> linkColumnCount, String r1, String r2, String l1, String linkType, String linkDir) {
		GenContext ctx = new GenContext(ViewExecutor.getResourceContext(context));
		ctx.setHttpContext(context);
		// Link rows are matched on their R2 against the main rows' R1, so a link row adds a column
		// only to main-view rows whose R1 equals its R2; link rows with no such row are skipped.
		List<ViewQuerySolution> sols = solutionMap.get(r2);
		if (sols == null) // no matching row in the main view
			return;
		// The link type is replaced by its most well-known form before counting and naming, so
		// link types that name the same well-known type share one counter.
		linkType = typeModel.getMostWellKnownLinkType(ctx, linkType);
		// The count is taken per R2 and link type before the name is built, so a second link
		// of the same type to the same R2 gets a "_1" suffix instead of overwriting the first
		// column; the first link gets no suffix. It is taken once per link, so every row with
		// that R2 names the link's column alike.
		int count = incAndRetrieveLinkColumnCount(linkColumnCount, r2, linkType); 
		for (ViewQuerySolution sol : sols) {
			String name = "R1.<" + linkType + ">"; //$NON-NLS-1$ //$NON-NLS-2$
			if (count > 0)
				name = name + "_" + count; //$NON-NLS-1$
			Binding r1Binding = new Binding();
			r1Binding.setName(name);
			r1Binding.setUri(r1);
			r1Binding.setBindingType(Binding.BINDING_TYPE.URI);
			sol.setValue(name, r1Binding);
		}
	}

	private int incAndRetrieveLinkColumnCount(Map<String, Integer> linkColumnCount,
			String r2, String linkType) {
		String key = r2 + "|" + linkType; //$NON-NLS-1$
		Integer count = linkColumnCount.get(key);
		if(count == null )
			count = 0;
		linkColumnCount.put(key, count + 1);
		
		return count;
	}
	
	/**
	 * Partition the list of solutions by R1 URI to make looking up individual solutions much faster.
	 */
	private Map<String, List<ViewQuerySolution>> buildSolutionMap(List<ViewQuerySolution> solutions) {
		// build a map of solutions by r1 URI for faster lookup
		Map<String, List<ViewQuerySolution>> solutionMap = new HashMap<String, List<ViewQuerySolution>>();
		for (ViewQuerySolution sol : solutions) {
			// Every main solution must bind R1 with a URI binding; a row without R1 throws a
			// NullPointerException here.
			Binding r1Binding = (Binding) sol.get("R1");
			String r1 = r1Binding.getUri();
			List<ViewQuerySolution> r1Sols = solutionMap.get(r1);
			if (r1Sols == null) {
				r1Sols = new ArrayList<ViewQuerySolution>();
				solutionMap.put(r1, r1Sols);
			}
			r1Sols.add(sol);
		}
		return solutionMap;
	}

	protected static ArtifactData createArtifactData(HttpResponse response) throws Exception {
		byte[] artifactBytes=   StreamUtil.toBytes(response.getEntity().getContent());
		Header etag = response.getFirstHeader("ETag");
		
		ArtifactData artifact = new ArtifactData();
		// The response body is decoded as UTF-8 whatever charset the response declares.
		artifact.setObject(new String(artifactBytes,CharSet.Utf8.toString()));
		
		// The ETag is optional; without the header the artifact's etag is left unset.
		if (etag!=null)
			artifact.setEtag(etag.getValue());
				
		return artifact;
	}
	
	protected String getResourceContext() {
		String value = null;
		if (context != null) {
			// Returns null when there is no context or the request lacks the owning-context
			// header.
			Header header = context.getRequest().getFirstHeader("net.galbenia.jfs.owning-context");
			if (header != null)
				value = header.getValue();
		}
		return value;
	}
	
	/**
	 * Returns the front end URL from the configuration, or null if it is not available.
	 */
	public String getFrontUrl() {
		String frontUrl = null;
		// Any error reading the configuration is treated as "no front URL", which isValidFrontUri
		// reads as "accept all URIs".
		try {
			IConfig config = Config.getInstance();
			if (config != null)
				frontUrl = config.getRDMFrontSideURL();
		} catch (Exception e) {
			// ignore
		}
		return frontUrl;
	}
}

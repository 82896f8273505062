/*
 * Enriches view query results with the full content of each resource bound to R1. transform builds
 * a fetch list with one FullFetch per distinct accepted URI, each collecting every solution that
 * bound that URI. It hands the list to the subclass's fetch, then writes the fetched body and ETag
 * back into those solutions as new literal bindings. The static sequential flag, set through
 * setSequential, decides in create whether a sequential or a batched subclass is built.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer;

import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.ArtifactData;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.rrs.views.execution.ViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

public abstract class FullObjectFetchTransformer implements ViewQuerySolutionTransformer {

	private static Log logger = LogFactory.getLog(ViewExecutor.class);

	protected IInternalHttpServiceExecutionContext context;
	protected ViewState viewState;
	protected String baselineUrl;
	
	/**
	 * Static and shared by every caller; only instances made by create after a change see the new
	 * value.
	 */
	private static boolean sequential=false;
	
	public static void setSequential(boolean b) {
		sequential = b;
	}
	
	public static FullObjectFetchTransformer create(IInternalHttpServiceExecutionContext context,ViewState viewState,String baselineUrl) {
		if (sequential)
			return new SequentialFullObjectFetchTransformer(context,viewState,baselineUrl);
		else
			return new BatchedFullObjectFetchTransformer(context,viewState,baselineUrl);
	}
	
	protected FullObjectFetchTransformer(IInternalHttpServiceExecutionContext context,ViewState viewState,String baselineUrl) {
		this.context = context;
		this.viewState = viewState;
		this.baselineUrl = baselineUrl;
	}
	
	public void transform(List<ViewQuerySolution> solutions) {
		// When full-object mode is off or there are no rows, nothing is fetched and the list is
		// left untouched.
		if (!viewState.isFullObjectEnabled() || solutions.size() == 0) {
			return;
		}
		if (logger.isInfoEnabled()) {
			logger.info(Messages.FullObjectFetchTransformer_3+solutions.size()+Messages.FullObjectFetchTransformer_4);
		}
		List<FullFetch> toFetch = createFetchList(solutions);
		// Any failure in fetch is rethrown as a RuntimeException, so addFullObjectData is not
		// reached and no solution gains new bindings.
		try {
			long t1 = System.currentTimeMillis();
			fetch(toFetch); // do the actual work
			long latencyMs = System.currentTimeMillis() - t1;
			if (logger.isInfoEnabled()) {
				logger.info(NLS.bind(Messages.FullObjectFetchTransformer_0, new String[]{String.valueOf(solutions.size()),String.valueOf(latencyMs)})); 
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		addFullObjectData(toFetch);
	}

	protected abstract void fetch(List<FullFetch> toFetch) throws Exception;
	
	/**
	 * Two solutions whose R1 is the same URI yield one FullFetch holding both, so that resource is
	 * fetched once. Non-URI bindings and URIs rejected by isValidFrontUri are skipped, and list
	 * order follows first appearance.
	 */
	private List<FullFetch> createFetchList(List<ViewQuerySolution> solutions) {
		// get a list of things to fetch 
		List<FullFetch> toFetch = new ArrayList<FullFetch>();
		Map<String,FullFetch> fetchMap = new HashMap<String,FullFetch>();
		for (ViewQuerySolution solution : solutions) {
			for (String varName: new ArrayList<String>(solution.getVarNames())) {
				if (!varName.equals("R1")) // only add full object for R1 
					continue;
				Binding value = (Binding) solution.get(varName);
				if (value.getBindingType().equals(Binding.BINDING_TYPE.URI)) {
					String uri = value.getUri();
					if (!isValidFrontUri(uri)) {
						// the URI is not valid - for example it wasn't meant for us
						continue;
					}
					FullFetch fetch = fetchMap.get(uri);
					if (fetch == null) {
						fetch = new FullFetch();
						fetch.setVarName(varName);
						fetch.setUri(uri);
						fetchMap.put(uri, fetch);
						toFetch.add(fetch);
					}
					fetch.addSolution(solution);
				}
			}
		}
		return toFetch;
	}
	
	/**
	 * Rejects null. When a front URL is configured, a URI must start with it and have a resource
	 * mapping in the service registry.
	 */
	private boolean isValidFrontUri(String uri) {
		if (uri == null) 
			return false;
		
		// see if it's one of ours 
		String frontUrl = getFrontUrl();
		if (frontUrl != null && !uri.startsWith(frontUrl)) {
			return false;
		}
		
		if (frontUrl != null ) {
			try {
				// make sure a mapping exists 
				IServiceInfoRegistry serviceInfoReg = context
						.getService(IServiceInfoRegistry.class);			
				IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(uri,false);
				if (resourceMapping != null) {
					return true;
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		}
		
		// With no front URL configured, every non-null URI is accepted without a mapping check.
		return true;
	}
	
	private void addFullObjectData(List<FullFetch> fetched) {
		for (FullFetch fetch: fetched) {
			addFullObjectData(fetch);
		}
	}
	
	/**
	 * For each solution sharing the fetched URI, adds a var_ETag binding only when an ETag was
	 * returned, and always adds a var_obj binding, for example R1_ETag and R1_obj, both as
	 * xsd:string literals. A fetch with no artifact data leaves its solutions unchanged.
	 */
	private void addFullObjectData(FullFetch fetch) {
		List<ViewQuerySolution> solutions = fetch.getSolutions();
		String varName = fetch.getVarName();
		ArtifactData artifactData = fetch.getArtifactData();
		for (ViewQuerySolution solution: solutions) {
			if (artifactData == null) {
				continue;
			}
			if (artifactData.getEtag() != null) {
				// etag
				String newName = fetch.getVarName()+"_"+"ETag"; 
				Binding resourceValue = new Binding();
				resourceValue.setName(newName);
				resourceValue.setBindingType(Binding.BINDING_TYPE.LITERAL);
				Literal literal = new Literal();
				literal.setContent(artifactData.getEtag());
				literal.setDatatype(XSD.xstring.getURI());
				resourceValue.setLiteral(literal);
				solution.setValue(newName, resourceValue);
			}
			// add the object
			String newName = varName+"_obj"; 
			Binding resourceValue = new Binding();
			resourceValue.setName(newName);
			resourceValue.setBindingType(Binding.BINDING_TYPE.LITERAL);
			Literal literal = new Literal();
			literal.setContent(artifactData.getObject());
			literal.setDatatype(XSD.xstring.getURI());
			resourceValue.setLiteral(literal);
			solution.setValue(newName, resourceValue);

		}	
	}
	
	/**
	 * Reads the whole response body into memory and decodes it as UTF-8. Only the first ETag
	 * header is kept, and the ETag stays unset if the response has none.
	 */
	protected static ArtifactData createArtifactData(HttpResponse response) throws Exception {
		byte[] artifactBytes = StreamUtil.toBytes(response.getEntity().getContent());
		Header etag =response.getFirstHeader("ETag");
		ArtifactData artifact = new ArtifactData();
		artifact.setObject(new String(artifactBytes,CharSet.Utf8.toString()));
		if (etag != null) {
			artifact.setEtag(etag.getValue());
		}
		return artifact;
	}
	
	/**
	 * Returns the owning-context header of the current request, or null when there is no context
	 * or no such header; subclasses pass it on when loading content.
	 */
	protected String getResourceContext() {
		String value = null;
		if (context != null) {
		 Header header = context.getRequest() .getFirstHeader("net.galbenia.jfs.owning-context");
		 if (header != null)
			 value = header.getValue();
		}
		return value;
	}
	
	/**
	 * Read from configuration on every call. Any error or missing config yields null, which
	 * isValidFrontUri treats as accepting any non-null URI.
	 */
	public String getFrontUrl() {
		String frontUrl = null;
		try {
			IConfig config = Config.getInstance();
			if (config != null) {
				frontUrl = config.getRDMFrontSideURL();
			}
		} catch (Exception e) {
			// ignored; the front URL stays unset
		}
		return frontUrl;
	}

}

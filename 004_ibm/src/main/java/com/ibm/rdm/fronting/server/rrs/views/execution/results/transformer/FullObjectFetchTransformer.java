/*
 * Enriches view query results with data from the full artifact behind each row's resource, when
 * the view state asks for full objects or large text, or the view selects user-defined string
 * attributes. transform decides whether any work is needed, and createFetchList wraps each row's
 * resource URI into a FullFetch holding that row. The subclass's fetch fills in each FullFetch's
 * artifact data, and addFullObjectData then writes the full primary text, untruncated string
 * attribute values, ETag and serialized object back into the rows as xsd:string literals.
 * attrDefinitions is loaded in transform before the join reads it. The static createArtifactData
 * helpers let subclasses build ArtifactData from service responses.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer;

import com.google.common.collect.Lists;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Binding.BINDING_TYPE;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.StringUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.views.ArtifactData;
import com.ibm.rdm.fronting.server.common.views.ArtifactData.ArtifactGone;
import com.ibm.rdm.fronting.server.common.views.ArtifactData.ArtifactNotFound;
import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolutionTransformer;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.rrs.views.execution.Counters;
import com.ibm.rdm.fronting.server.rrs.views.execution.ViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.Var;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.fronting.server.util.Formatter;
import com.ibm.rdm.monitoring.counter.TimeCounter;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;

public abstract class FullObjectFetchTransformer implements ViewQuerySolutionTransformer {

	/**
	 * The logger is obtained under ViewExecutor's category, so these messages appear with that
	 * class's log output.
	 */
	private static Log logger = LogFactory.getLog(ViewExecutor.class);

	/**
	 * Rows may carry primary text under this well-known URI or under the internal URL that
	 * getInternalAdUrlFromWellKnown resolves from it, always as a variable named "R1.<uri>".
	 */
	private static final String PRIMARY_TEXT_URI = "http://www.ibm.com/xmlns/rdm/types/PrimaryText"; //$NON-NLS-1$


	private TransformUtil transformUtil = new TransformUtil();

	protected GenContext genContext;
	protected IViewExecutionTypeModel typeModel;
	protected ViewState viewState;

	/**
	 * Starts empty. transform replaces it only when the view has user-defined string attributes
	 * and a single type system, and addFullObjectData reads it under the same condition, so
	 * otherwise the loop over it does nothing.
	 */
	private List<String> attrDefinitions;

	/**
	 * Implementations must set the artifact data on each FullFetch. Any exception is rethrown
	 * unchecked by transform, and no results are joined.
	 */
	protected abstract void fetch(List<FullFetch> fetches) throws Exception;

	/**
	 * Always returns the batched implementation.
	 */
	public static FullObjectFetchTransformer create(GenContext genContext, IViewExecutionTypeModel typeModel, ViewState viewState) {
		return new BatchedFullObjectFetchTransformer(genContext, typeModel, viewState);
	}

	protected FullObjectFetchTransformer(GenContext genContext, IViewExecutionTypeModel typeModel, ViewState viewState) {
		this.genContext = genContext;
		this.typeModel = typeModel;
		this.viewState = viewState;
		attrDefinitions = Lists.newArrayList();
	}


	/**
	 *  Check if full object, fetch large or user defined string attributes are enabled.
	 *  Collect up the R1 resource uris into a list of FullFetch objects.
	 *  Call fetch on this list.
	 *  Join up the fetched data with the results.
	 */
	public void transform(List<ViewQuerySolution> solutions) {
		// If none of the three modes is on, the solutions are left exactly as the query produced
		// them.
		if(	
				(viewState.isFullObjectEnabled() || viewState.isFetchLargeEnabled()) ||
				(genContext.viewContainsUserDefinedStringAttribute())){

			// An empty result skips the type model lookup, the counter and the fetch.
			if(solutions.size() == 0){
				return;
			}

			if (genContext.viewContainsUserDefinedStringAttribute() && !genContext.spansMultipleTypeSystems()) {
				attrDefinitions = typeModel.getAllAttributeDefintionUrisForProject(genContext);
			}


			if(logger.isDebugEnabled()) {
				logger.debug(NLS.bind(RRSNLS.getNLS(Messages.class).FullObjectFetchTransformer_3,
						String.valueOf(solutions.size())));
			}

			// Builds the list before any fetching; rows that need nothing get no FullFetch.
			List<FullFetch> toFetch = createFetchList(solutions);

			try {
				// Only the fetch is timed. Try-with-resources stops the timer even when fetch
				// throws.
				try(TimeCounter.Run r = Counters.fullObjectFetchTime.start(
						NLS.bind(RRSNLS.getNLS(Messages.class).FullObjectFetchTransformer_3,String.valueOf(solutions.size())))){
					fetch(toFetch);
				}
			} catch (Exception e) {
				// Lets transform keep a signature without checked exceptions.
				throw RMThrowables.propagate(e);
			}

			// Joining runs only after every fetch has completed, so each FullFetch has its
			// artifact data set by now.
			addFullObjectData(toFetch);
		}
	}

	/**
	 *  Collect up the R1 resource uris into a list of FullFetch objects
	 */
	private List<FullFetch> createFetchList(List<ViewQuerySolution> solutions) {
		List<FullFetch> toFetch = new ArrayList<>();
		Map<String,FullFetch> fetchMap = new HashMap<>();

		for(ViewQuerySolution solution: solutions){
			// Given transform's outer check, this branch means only fetch-large is on. A row that
			// already selects primary text under either URI form needs no fetch.
			if(!viewState.isFullObjectEnabled() && !genContext.viewContainsUserDefinedStringAttribute()){
				String internalPrimaryTextUrl = getInternalAdUrlFromWellKnown(PRIMARY_TEXT_URI);
				boolean hasPrimaryTextAlready = solution.get("R1.<"+internalPrimaryTextUrl+">")!=null ||solution.get("R1.<http://www.ibm.com/xmlns/rdm/types/PrimaryText>")!=null;
				if ( hasPrimaryTextAlready ) { continue; }
			}

			FullFetch fetch = null;

			// With reuse enabled, fetch the bound artifact
			if(genContext.isReuseEnabled()) {
				fetch = fetchForSolution("R1.<http://www.ibm.com/xmlns/rdm/rdf/boundArtifact>",solution,fetchMap); //$NON-NLS-1$
			}

			if(fetch==null) {
				if(genContext.viewContainsUserDefinedStringAttribute()) {
					// Does the view contain an attribute which could be truncated? If so, we fetch the full object.
					for(String varName: new ArrayList<String>(solution.getVarNames())) {
						Binding value = (Binding) solution.get(varName);
						if (!value.getBindingType().equals(BINDING_TYPE.LITERAL)) {
							continue; //not a literal
						}

						// Check for truncated string field
						if(!StringUtil.mayHaveBeenTruncated(value.getLiteral().getContent())) {
							continue; //non-truncated value
						}

						fetch = fetchForSolution("R1",solution,fetchMap); //$NON-NLS-1$
						break;
					}
				}else{
					// With full object or fetch-large on and no user-defined strings, R1 is always
					// requested.
					fetch = fetchForSolution("R1",solution,fetchMap); //$NON-NLS-1$
				}
			}

			// Did we find a resource to fetch?
			if(fetch != null) { toFetch.add(fetch); }
		}

		return toFetch;
	}

	/**
	 * Find a field which is a bound uri and convert it into a FullFetch
	 */
	private FullFetch fetchForSolution(String varToFetch, ViewQuerySolution solution, Map<String, FullFetch> fetchMap) {
		// gather URIs to fetch
		// copy names to modify solution
		for(String varName: new ArrayList<String>(solution.getVarNames())) {
			if(! varName.equals(varToFetch)) { // only the requested variable is fetched
				continue;
			}

			Binding value = (Binding) solution.get(varName);
			if (!value.getBindingType().equals(BINDING_TYPE.URI)) {
				continue; //not a uri
			}

			String uri = value.getUri();

			if(!transformUtil.isValidFrontUri(uri)) {
				continue;
			}

			// Reuses a FullFetch already held in fetchMap for this URI; otherwise makes a new one
			// that records the variable name and URI.
			FullFetch fetch = fetchMap.get(uri);
			if(fetch == null) {
				// first time we have seen this; create a FullFetch
				fetch = new FullFetch();
				fetch.setVarName(varName);
				fetch.setUri(uri);
			}
			//add variable 
			fetch.addSolution(solution);

			return fetch;
		}

		return null;
	}

	/**
	 * Joins fetched data with results
	 */
	private void addFullObjectData(List<FullFetch> fetched) {
		for (FullFetch fetch : fetched) {
			addFullObjectData(fetch);
		}
	}

	/**
	 * Primary text is extracted and formatted once per fetch, then copied into each attached row.
	 */
	private void addFullObjectData(FullFetch fetch) {
		List<ViewQuerySolution> solutions = fetch.getSolutions();
		ArtifactData artifactData = fetch.getArtifactData();
		FieldValue selectPrimaryTextField = null;
		String fullPrimaryText = null;
		String internalPrimaryTextUrl = getInternalAdUrlFromWellKnown(PRIMARY_TEXT_URI);

		// look for the R1.<http://www.ibm.com/xmlns/rdm/types/PrimaryText> or <internalAdUrl> select vars
		// If found, get the field value as a fieldvalue object

		selectPrimaryTextField = getSelectPrimaryTextField(internalPrimaryTextUrl);
		// Primary text is extracted only when the view selects it.
		if ( selectPrimaryTextField != null ) {
			fullPrimaryText = extractFullXmlLiteralField(fetch,internalPrimaryTextUrl);
			// Fetch-large keeps the whole XHTML, re-serialized. Full-object-only mode cuts it to a
			// 1024 summary via Formatter.summariseXhtml. With neither mode on, the extracted text
			// is used as is.
			if( viewState.isFetchLargeEnabled()){
				fullPrimaryText = normalisePrimaryText(fullPrimaryText);
			}else
				if(viewState.isFullObjectEnabled()){
					fullPrimaryText = Formatter.summariseXhtml(fullPrimaryText, 1024);
				}
		}


		for (ViewQuerySolution solution : solutions) {
			// A row whose fetch got no artifact data keeps its original values.
			if(artifactData != null){

				if (fullPrimaryText != null) {
					FieldValue field = selectPrimaryTextField;
					addFullXmlLiteralField(solution, fetch, field, fullPrimaryText);
				}
				if(genContext.viewContainsUserDefinedStringAttribute() && !genContext.spansMultipleTypeSystems()) {
					for (String attrDefinition : attrDefinitions) {
						boolean solutionContainsAttribute = solution.get("R1.<" + attrDefinition + ">") != null;
						if (solutionContainsAttribute) {
							AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(new FieldValue("R1.<" + attrDefinition + ">"), genContext);
							// Only custom, non-enum attributes typed xsd:string are replaced,
							// since only those come back as possibly truncated strings.
							if ((ad != null) && !ad.isWellKnown() && !ad.isEnumType() && XSDDatatype.XSDstring.getURI().equals(ad.getType())) {
								String fullValue = extractFullXmlLiteralField(fetch, attrDefinition);

								// A null result, for example from a gone or missing artifact,
								// leaves the truncated value in place.
								if (fullValue != null) {
									addFullXmlLiteralField(solution, fetch, new FieldValue("R1.<" + attrDefinition + ">"), fullValue);
								}
							}
						}
					}
				}

				// The serialized object and ETag columns are added only in full object mode.
				if(viewState.isFullObjectEnabled()){
					addFullObjectFetchData(solution, fetch);

				}
			}
		}
	}

	/**
	 * Search the selected fields for the primary text field
	 */
	private FieldValue getSelectPrimaryTextField(String internalPrimaryTextUrl) {
		// Returns the first select variable matching either name form, or null if the view does
		// not select primary text.
		List<Var> selectVars = genContext.getSelectVars();
		for (Var var : selectVars) {
			FieldValue fv = new FieldValue(var.getName());
			if ( fv.getName().equals("R1.<http://www.ibm.com/xmlns/rdm/types/PrimaryText>") || fv.getName().equals("R1.<" + internalPrimaryTextUrl + ">") ) {
				return fv;
			}
		}
		return null;
	}

	/**
	 * Adds the full field data as an xml string field to the solution.
	 */
	private void addFullXmlLiteralField(ViewQuerySolution solution, FullFetch fetch, FieldValue field, String fullValue) {
		// Overwrites the row's binding under the same variable name, so readers see the full value
		// instead of the truncated one.
		if ( fullValue != null ) {
			String newName = field.getName();
			Binding resourceValue = new Binding();
			resourceValue.setName(newName);
			resourceValue.setBindingType(BINDING_TYPE.LITERAL);
			Literal literal = new Literal();
			literal.setContent(fullValue);
			literal.setDatatype(XSD.xstring.getURI());
			resourceValue.setLiteral(literal);
			solution.setValue(newName, resourceValue);
		}
	}

	/**
	 * Adds the full object data as a new field to the solution.
	 * If the fetch returned etag data, this is added to a new field as well.
	 */
	private void addFullObjectFetchData(ViewQuerySolution solution, FullFetch fetch) {
		// With variable R1, this adds "R1_ETag" only when an ETag exists and always adds "R1_obj".
		String varName = fetch.getVarName();
		ArtifactData artifactData = fetch.getArtifactData();
		// Add etag field if relevant
		if(artifactData.getEtag() != null) {
			String newName = fetch.getVarName()+"_"+"ETag"; //$NON-NLS-1$ //$NON-NLS-2$
			Binding resourceValue = new Binding();
			resourceValue.setName(newName);
			resourceValue.setBindingType(BINDING_TYPE.LITERAL);
			Literal literal = new Literal();
			literal.setContent(artifactData.getEtag());
			literal.setDatatype(XSD.xstring.getURI());
			resourceValue.setLiteral(literal);
			solution.setValue(newName, resourceValue);
		}
		// Add full object field
		String newName = varName+"_obj"; //$NON-NLS-1$
		Binding resourceValue = new Binding();
		resourceValue.setName(newName);
		resourceValue.setBindingType(BINDING_TYPE.LITERAL);
		Literal literal = new Literal();
		// A fetched RDF model is serialized with an empty base URI; otherwise the raw response
		// text is stored.
		if (artifactData.getModelObject() != null) {
			literal.setContent(RDFWriterUtil.serializeModelToString(artifactData.getModelObject(), "")); //$NON-NLS-1$
		} else {
			literal.setContent(artifactData.getObject());
		}
		literal.setDatatype(XSD.xstring.getURI());
		resourceValue.setLiteral(literal);
		solution.setValue(newName, resourceValue);
	}

	/**
	 * Returns null when the view spans several type systems or the type model has no definition
	 * for the well-known URI.
	 */
	private String getInternalAdUrlFromWellKnown(String wellKnownUri) {
		String adUrl = null;
		if ( !genContext.spansMultipleTypeSystems()) {
			AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(new FieldValue("R1.<" + wellKnownUri + ">"), genContext);
			if ( ad != null ) {
				adUrl = ad.getInternalUrl();
			}
		}
		return adUrl;
	}

	/**
	 * Parses the RDF object and extracts the field specified by the input field var.
	 * 
	 * @return the field value
	 */
	private String extractFullXmlLiteralField(FullFetch fetch, String adUrl) {
		return extractFullField(fetch, adUrl);
	}

	/**
	 * Parses the RDF object and extracts the field specified by the input field var.
	 * 
	 * @return the field value
	 */
	private String extractFullField(FullFetch fetch, String adUrl) {
		// Missing, gone and not-found artifacts all yield null, so callers skip the field.
		ArtifactData artifactData = fetch.getArtifactData();
		if (artifactData == null || artifactData instanceof ArtifactGone || artifactData instanceof ArtifactNotFound) {
			return null;
		}
		try {
			// The parser is built from whichever form was fetched: the raw string or the RDF
			// model.
			if(artifactData.getModelObject() == null) {
				FullObjectParser fop = new FullObjectParser(fetch.getUri(), artifactData.getObject());
				return fop.getFullAttributeValue(adUrl);
			} else {
				FullObjectParser fop = new FullObjectParser(fetch.getUri(), artifactData.getModelObject());
				return fop.getFullAttributeValue(adUrl);
			}
		} catch (Exception e) {
			// Parse failures become unchecked exceptions and abort the whole transform.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the whole response stream into memory as the object string and leaves the model unset.
	 */
	protected static ArtifactData createArtifactData(IServiceResponse response)
			throws Exception {
		String content = StreamUtil.readStream((InputStream) response.getAdapter(InputStream.class));
		ArtifactData artifact = new ArtifactData();
		artifact.setObject(content);
		artifact.setEtag(response.getEtag());
		return artifact;
	}

	/**
	 * Builds model-based data. It returns null when the response has no Model adapter.
	 */
	protected static ArtifactData createArtifactData(IServiceExchange x) {
		try {
			Model model = (Model)x.getResponse().getAdapter(Model.class);
			if(model == null) {
				return null;
			}
			String etag = x.getResponse().getEtag();
			ArtifactData artifact = new ArtifactData();
			artifact.setModelObject(model);
			if(etag != null) {
				artifact.setEtag(etag);
			}
			return artifact;
		} catch(GoneException g) {
			return ArtifactData.GONE;
		} catch(NotFoundException n) {
			return ArtifactData.NOT_FOUND;
		}
	}

	/**
	 * A null input passes through unchanged.
	 */
	private String normalisePrimaryText(String xhtml) {
		if (xhtml != null) {
			Document doc = null;
			try {
				doc = XMLUtil.parse(xhtml, true);
			} catch (Exception e) {
				// Unparseable XHTML is only logged, and the original text is returned unchanged.
				logger.warn(e);
			}
			if (doc != null) {
				xhtml = XMLUtil.serializeXHTML(doc);
			}

		}
		return xhtml;
	}
}

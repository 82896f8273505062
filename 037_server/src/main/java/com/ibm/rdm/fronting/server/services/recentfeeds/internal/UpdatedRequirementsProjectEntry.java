/*
 * Builds recent-feed Entry objects for one project's requirements from two sources: rows of the
 * initial SPARQL query, and a Jena model left in the execution context by a change. Both sources
 * sit behind CreateEntryHelper, so one private createEntry assembles Artifact, Content and Entry
 * the same way for each. The change-event helper reads properties off an RDF resource and takes
 * contributor and timestamp from response headers. The query helper reads named columns of a
 * Result. getUrl yields the resource URI that the base class uses to identify an entry.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.recentartifact.Artifact;
import com.ibm.rdm.fronting.server.common.recentartifact.Content;
import com.ibm.rdm.fronting.server.common.recentartifact.Entry;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Config;

import org.apache.http.Header;

public class UpdatedRequirementsProjectEntry extends
		UpdatedResourcesProjectEntry<Entry> {

	/**
	 * The first branch describes an artifact directly. The second binds ?resource to a resource
	 * bound to an artifact, takes every attribute from that bound artifact, and adds the
	 * resource's module and module title. Description and wrapped MIME type are OPTIONAL, so rows
	 * lacking them still match. ${FILTER_FOR_RESOURCES_IN} opens both branches so one filter
	 * limits either path.
	 */
	private static final String LOAD_INITIAL_ENTRIES_QUERY = toString(
			"PREFIX owl:<http://www.w3.org/2002/07/owl#>",
			"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>",
			"PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>",
			"PREFIX xsd:<http://www.w3.org/2001/XMLSchema#>",
			"PREFIX jazz:<http://galbenia.net/xmlns/foundation/1.0/>",
			"PREFIX dc:<http://purl.org/dc/terms/>",
			"PREFIX rmTypes:<http://www.ibm.com/xmlns/rdm/types/>",
			"SELECT DISTINCT ?resource ?contributor ?description ?modified ?identifier ?title ?module ?moduleTitle ?ArtifactFormat ?ofType ?resourceContext ?wrappedResourceMimeType",
			"WHERE {",
			"        { ${FILTER_FOR_RESOURCES_IN}",
			"\t    ?resource rmTypes:ArtifactFormat ?ArtifactFormat .",
			"\t    ?resource rm:ofType ?ofType .",
			"\t    ?resource dc:contributor ?contributor .",
			"       OPTIONAL  {?resource dc:description ?description .}",
			"\t    ?resource dc:identifier ?identifier .",
			"\t    ?resource dc:title ?title .",
			"\t    ?resource dc:modified ?modified .",
			"\t    OPTIONAL  {?resource rm:wrappedResourceMimeType ?wrappedResourceMimeType.}",
			"\t    ?resource jazz:resourceContext ?resourceContext .",
			"\t    ?resource rdf:type rm:Artifact .",
			"\t} UNION { ${FILTER_FOR_RESOURCES_IN}",
			"\t    ?resource rm:boundArtifact ?boundArtifact .",
			"\t    ?boundArtifact rmTypes:ArtifactFormat ?ArtifactFormat .",
			"\t    ?boundArtifact rm:ofType ?ofType .",
			"\t    ?boundArtifact dc:contributor ?contributor .",
			"\t    OPTIONAL  {?boundArtifact dc:description ?description .}",
			"\t    ?boundArtifact dc:identifier ?identifier .",
			"\t    ?boundArtifact dc:title ?title .",
			"\t    ?boundArtifact dc:modified ?modified .",
			"\t    OPTIONAL  {?boundArtifact rm:wrappedResourceMimeType ?wrappedResourceMimeType.}",
			"\t    ?boundArtifact jazz:resourceContext ?resourceContext .",
			"\t    ?boundArtifact rdf:type rm:Artifact .",
			"\t    ?resource rm:module ?module .",
			"\t    ?module dc:title ?moduleTitle .",
			"  }",
			"}"
			
			);
	

	
	public UpdatedRequirementsProjectEntry(String projectUrl) {
		super(projectUrl);
	}

	@Override
	protected String getInitialEntriesQuery() {
		return LOAD_INITIAL_ENTRIES_QUERY;
	}

	@Override
	protected int getDaysModifiedSince() {
		return Config.getInstance().getRDMRecentRequirementsQueryModifiedSinceDuaration();
	}
	
	/**
	 * Copies helper values as they are, nulls included. The resource context is always this
	 * entry's projectUrl rather than any value the source carries.
	 */
	private Entry createEntry(CreateEntryHelper createEntryHelper){
		Artifact artifact = new Artifact();
		artifact.setContributor(createEntryHelper.getContributor());
		artifact.setDescription(createEntryHelper.getDescription());
		artifact.setFormat(createEntryHelper.getFormat());
		artifact.setObjectType(createEntryHelper.getObjectType());
		artifact.setName(createEntryHelper.getName());
		artifact.setResourceUri(createEntryHelper.getResourceUri());
		artifact.setIdentifier(createEntryHelper.getIdentifier());
		artifact.setResourceContextUri(projectUrl);
		artifact.setWrappedResourceMimeType(createEntryHelper.getWrappedResourceMimeType());
		Content c = new Content();
		c.setArtifact(artifact);

		Entry e = new Entry();
		e.setContent(c);
		e.setUpdated(createEntryHelper.getUpdated());
		return e;
	}
	
	
	/**
	 * Common view over a query row or a changed model; any getter may return null when its value
	 * is absent.
	 */
	private interface CreateEntryHelper{
		public String getContributor();
		public String getDescription();
		public String getFormat();
		public String getObjectType();
		public String getName();
		public String getResourceUri();
		public String getIdentifier();
		public String getUpdated();
		public String getWrappedResourceMimeType();
	}
	
	
	
	
	/**
	 * Reads a requirement just changed: RDF attributes come from resource r in the model, and
	 * contributor and timestamp come from the HTTP response headers of the same context.
	 */
	private class ChangeEventCreateEntryHelper implements CreateEntryHelper{
		private Model model;
		private Resource r;
		private IInternalServiceExecutionContext context;
		private String requirementUrl;
		
		public ChangeEventCreateEntryHelper(String requirementUrl, Model model, Resource r, IInternalServiceExecutionContext context){
			this.requirementUrl = requirementUrl;
			this.model = model;
			this.r = r;
			this.context = context;
		}
		
		private String getUrlProperty(Model model, Resource r, RRMType.WellKnownAttributeDefinition attrDef){
			return getUrlProperty(model, r, attrDef.getResource().getURI());
		}
		
		/**
		 * Returns the URI of the object of one r statement for the property, or null when r lacks
		 * it; if several exist, Jena picks which one.
		 */
		private String getUrlProperty(Model model, Resource r, String uri){
			Property p = model.createProperty(uri);
			if(r.hasProperty(p)){
				Statement stmt = r.getProperty(p);
				return stmt.getResource().getURI();
			}
			return null;			
		}
		
		private String getStringProperty(Model model, Resource r, RRMType.WellKnownAttributeDefinition attrDef){
			return getStringProperty(model, r, attrDef.getResource().getURI());
		}
		
		/**
		 * Like getUrlProperty but returns the literal's value as a string, so typed literals such
		 * as dates become their Java toString form.
		 */
		private String getStringProperty(Model model, Resource r, String uri){
			Property p = model.createProperty(uri);
			if(r.hasProperty(p)){
				Statement stmt = r.getProperty(p);
				return stmt.getLiteral().getValue().toString();
			}
			return null;			
		}
		
		/**
		 * Casts the context to the HTTP variant; when a header repeats, only the first value is
		 * used, and null is returned when it is missing.
		 */
		private String getResponseHeader(IInternalServiceExecutionContext context, String headerName){
			Header headers[] = ((IInternalHttpServiceExecutionContext)context).getResponse().getHeaders(headerName);
			if (headers == null || headers.length == 0)
				return null;
			return headers[0].getValue();
		}
		
		
 
		@Override
		public String getContributor() {
			return getResponseHeader(context, "X-Last-Modified-User");
		}

		@Override
		public String getDescription() {
			return getStringProperty(model, r, RRMType.WellKnownAttributeDefinition.Description);
		}

		@Override
		public String getFormat() {
			return getUrlProperty(model, r, RRMType.WellKnownAttributeDefinition.ArtifactFormat);
		}

		@Override
		public String getObjectType() {
			return getUrlProperty(model, r, RRMType.ofType.getURI());
		}

		@Override
		public String getName() {
			return getStringProperty(model, r, RRMType.WellKnownAttributeDefinition.Title);
		}

		@Override
		public String getResourceUri() {
			// Always the URL the caller passed, even when r is a fallback resource found by type.
			return requirementUrl;
		}

		@Override
		public String getIdentifier() {
			return getStringProperty(model, r, RRMType.WellKnownAttributeDefinition.Identifier);
		}

		@Override
		public String getUpdated() {
			return getResponseHeader(context, "X-Last-Modified-XSD");
		}

		@Override
		public String getWrappedResourceMimeType() {
			return getStringProperty(model, r, RRMWrapperResource.wrappedResourceMimeType.getURI());
		}
		
	}
	
	/**
	 * Returns null when the context has no Jena model or no typed resource. The subject is the
	 * resource at requirementUrl when it is typed; otherwise the first resource that has any
	 * rdf:type.
	 */
	public Entry createEntry(String requirementUrl, String resourceUrl, IInternalHttpServiceExecutionContext context){
		Model model = (Model) context.getObject(IInternalServiceExecutionContext.JENA_MODEL);
		if (model != null) {
			// Called only when a model is present; with no model the method returns null and
			// setETag is not called.
			setETag(context);
			Resource r = model.getResource(requirementUrl);
			// Example: if the model describes the requirement under another subject URI,
			// requirementUrl has no rdf:type, so the first typed resource listed is used instead;
			// a model with no typed resource yields null.
			if (!r.hasProperty(RDF.type)) {
				ResIterator it = model.listResourcesWithProperty(RDF.type);
				if (!it.hasNext())
					return null;
				r = it.nextResource();
			}
			return createEntry(new ChangeEventCreateEntryHelper(requirementUrl, model, r, context));
		}
		return null;
	}
	
	/**
	 * Maps each getter to a column of the initial query, through the base class's URL and string
	 * accessors.
	 */
	private class QueryResultCreateRequirementEntryHelper extends QueryResultCreateEntryHelper implements CreateEntryHelper{
		
		public QueryResultCreateRequirementEntryHelper(Result result) {
			super(result);
		}

		@Override
		public String getContributor() {	
			return this.getUrlProperty(RRMType.WellKnownAttributeDefinition.Contributor);
		}

		@Override
		public String getDescription() {	
			return this.getStringProperty(RRMType.WellKnownAttributeDefinition.Description);
		}

		@Override
		public String getFormat() {	
			return this.getUrlProperty(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
		}

		@Override
		public String getObjectType() {	
			// Column names here must match the SELECT variables of LOAD_INITIAL_ENTRIES_QUERY,
			// e.g. ?ofType and ?resource.
			return this.getUrlProperty("ofType");
		}

		@Override
		public String getIdentifier() {	
			return this.getStringProperty(RRMType.WellKnownAttributeDefinition.Identifier);
		}

		@Override
		public String getName() {	
			return this.getStringProperty(RRMType.WellKnownAttributeDefinition.Title);
		}

		@Override
		public String getResourceUri() {	
			return this.getUrlProperty("resource");
		}
		
		@Override
		public String getUpdated() {	
			return this.getStringProperty(RRMType.WellKnownAttributeDefinition.ModifiedOn);	
		}

		@Override
		public String getWrappedResourceMimeType() {
			// Uses the property's local name as the column name, which ties it to the
			// ?wrappedResourceMimeType variable.
			return this.getStringProperty(RRMWrapperResource.wrappedResourceMimeType.getLocalName());	
		}
	}

	@Override
	protected Entry createEntry(Result result) {
		// Called by the base class for each row of the initial query.
		return createEntry(new QueryResultCreateRequirementEntryHelper(result));
	}

	@Override
	protected String getUrl(Entry e) {
		// The resource URI serves as the key that deleteEntry matches against.
		return e.getContent().getArtifact().getResourceUri();
	}


	
}

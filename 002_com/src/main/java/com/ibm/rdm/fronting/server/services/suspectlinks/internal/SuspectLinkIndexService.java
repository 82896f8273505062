/*
 * Maintains an index of suspect-link records in storage and reads them back through SPARQL
 * queries. Adding and deleting build one storage request per link and send them all in a single
 * CoreServices.bulk call as a preauthorized user. Clearing first queries for the record URIs in a
 * tracked resource set and then bulk-deletes them. Both lookups restrict matches to records that
 * are dc:isPartOf the suspect index base URL and rebuild a small RDF model per result row to make
 * each IndexedLink. The clear and lookup methods log failures instead of throwing, so callers may
 * get an empty or partial result.
 */
package com.ibm.rdm.fronting.server.services.suspectlinks.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.suspectlinks.ISuspectLinkIndexService;
import com.ibm.rdm.fronting.server.services.suspectlinks.SuspectModel;
import com.ibm.rdm.fronting.server.services.suspectlinks.indexer.model.internal.IndexedLink;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements {@link ISuspectLinkIndexService} by translating
 * storage/query/core service operations into the
 * semantics required by the indexing service.
 */
public class SuspectLinkIndexService implements ISuspectLinkIndexService {

	private static final Log logger = LogFactory.getLog(SuspectLinkIndexService.class);

	@Override
	public void addIndexedLinks(IndexedLink... links) {
		// Requests are collected first so that every link in the call goes out in one bulk
		// request, not one request per link.
		List<IServiceRequest> bulkCreate = new LinkedList<IServiceRequest>();
		for (IndexedLink link : links) {
			logger.debug("Indexing link "+link);
			StorageParams params = new StorageParams();
			params.setPreauthorizedUser();
			params.setModel(link.toModel());
            params.setContentType("application/rdf+xml");

            // The create target is the suspect index service mapping, not a URI of the link, so
            // each link's model is posted into the index collection.
            IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
            params.setURI(serviceInfoRegistry.getServiceMapping(RRCConstants.Service.SuspectIndex.toString()));

			// CREATE.create only builds the request; nothing is stored until the bulk call below
			// runs.
			bulkCreate.add(IStorageService.CREATE.create(params));
		}

		// With an empty links array the bulk call receives an empty list.
		CoreParams coreParams = new CoreParams();
		coreParams.setPreauthorizedUser();
		CoreServices.bulk(coreParams, bulkCreate);
	}

	@Override
	public void deleteIndexedLinks(IndexedLink... links) {
		List<IServiceRequest> bulkDelete = new LinkedList<IServiceRequest>();
		for (IndexedLink link : links) {
			logger.debug("Deleting indexed link "+link);
			StorageParams params = new StorageParams();
			params.setPreauthorizedUser();
			// Each record is deleted by the URL held on the IndexedLink, not by matching its
			// subject, predicate and object.
			params.setURI(link.getUrl());
			bulkDelete.add(IStorageService.DELETE.create(params));
		}

		CoreParams coreParams = new CoreParams();
		coreParams.setPreauthorizedUser();
		CoreServices.bulk(coreParams, bulkDelete);
	}

	@Override
	public void clearIndexedLinks(String trsUrl) {
		IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);
		// Records count as part of the index only if their dc:isPartOf equals this base URL. For a
		// front-side URL X and service name Y it is "X/Y".
		String baseUrl = config.getRDMFrontSideURL()+"/"+RRCConstants.Service.SuspectIndex.getName();
		StringBuilder sparqlQuery = new StringBuilder();
		sparqlQuery.append("PREFIX dc: <http://purl.org/dc/terms/> \n");
		sparqlQuery.append("PREFIX trs: <"+XmlNamespaces.TRS.getURL()+"> \n");
		sparqlQuery.append("SELECT DISTINCT ?resource \n");
		sparqlQuery.append("WHERE { \n");
		// trsUrl is inserted verbatim inside angle brackets, so it must be a well-formed absolute
		// IRI.
		sparqlQuery.append("?resource trs:trackedResourceSet <"+trsUrl+"> ; \n");
		sparqlQuery.append("dc:isPartOf <"+baseUrl+"> . \n");
		sparqlQuery.append("}");

		try {
			long startDelete = System.currentTimeMillis();
			List<IServiceRequest> bulkDelete = new LinkedList<IServiceRequest>();
	        QueryParams params = new QueryParams();
	        params.setAutoPage(true) // get all the results in one fetch
	              .setProjectContext("globalProjectContext")
	              .setPreauthorizedUser();
	        // Unlike the two lookup methods, this query sets an explicit timeout value and turns
	        // timeout handling on.
	        params.setQueryTimeout(-1L);
	        params.setEnableQueryTimeout("true");
	        params.setQuery(sparqlQuery.toString());
	        IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
	        IServiceResponse response = queryService.query(params);
	        QueryResults results = (QueryResults) response.getAdapter(QueryResults.class);

	        // Each row yields one delete request keyed by the ?resource binding. DISTINCT in the
	        // query keeps a record from being queued twice.
	        for (Result result : results.getResults()) {
	        	logger.debug("Deleting indexed link "+result.getBindingByName("resource").getUri());
	        	StorageParams storageParams = new StorageParams();
	        	storageParams.setPreauthorizedUser();
	        	storageParams.setURI(result.getBindingByName("resource").getUri());
	        	bulkDelete.add(IStorageService.DELETE.create(storageParams));
	        }
	        CoreParams coreParams = new CoreParams();
			coreParams.setPreauthorizedUser();
			// The deletes are sent only after the whole query result has been read, as one batch
			// covering the entire tracked resource set.
			CoreServices.bulk(coreParams, bulkDelete);
			logger.debug("Done deleting indexed links ("+(System.currentTimeMillis()-startDelete)+"ms)");
		} catch (Exception e) {
			// Any exception from the query or the bulk call ends up here. If the query fails, no
			// delete is sent.
			logger.error("Unable to clear indexed links", e);
		}
	}

	/**
	 * Returns the records whose rdf:subject is the given subject within the given tracked resource
	 * set. On any failure it returns the links built so far, which is empty if the query itself
	 * failed.
	 */
	@Override
	public Set<IndexedLink> getIndexedLinksForSubject(String trs, String subject) {
		IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);
		String baseUrl = config.getRDMFrontSideURL()+"/"+RRCConstants.Service.SuspectIndex.getName();
		StringBuilder sparqlQuery = new StringBuilder();
		sparqlQuery.append("PREFIX dc: <http://purl.org/dc/terms/> \n");
		sparqlQuery.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n");
		sparqlQuery.append("PREFIX trs: <"+XmlNamespaces.TRS.getURL()+"> \n");
		sparqlQuery.append("SELECT DISTINCT ?resource ?predicate ?trackedResourceSet ?object \n");
		sparqlQuery.append("WHERE { \n");
		sparqlQuery.append("?resource rdf:subject <"+subject+"> ; \n");
		sparqlQuery.append("dc:isPartOf <"+baseUrl+"> ; \n");
		sparqlQuery.append("trs:trackedResourceSet <"+trs+"> ; \n");
		sparqlQuery.append("rdf:object ?object ; \n");
		sparqlQuery.append("rdf:predicate ?predicate ; \n");
		// This second trackedResourceSet pattern binds the value for each row. A record with
		// several tracked resource sets yields one row per value, and each row becomes a separate
		// IndexedLink model.
		sparqlQuery.append("trs:trackedResourceSet ?trackedResourceSet . \n");
		sparqlQuery.append("}");

		// Duplicate rows collapse according to IndexedLink's own equality.
		Set<IndexedLink> links = new HashSet<IndexedLink>();
		try {
	        QueryParams params = new QueryParams();
	        params.setAutoPage(true) // get all the results in one fetch
	              .setProjectContext("globalProjectContext")
	              .setPreauthorizedUser();
	        params.setQuery(sparqlQuery.toString());
	        IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
	        IServiceResponse response = queryService.query(params);
	        QueryResults results = (QueryResults) response.getAdapter(QueryResults.class);

	        for (Result result : results.getResults()) {
	        	// A fresh model per row keeps one row's subject, predicate and object from mixing
	        	// with another's before fromModel reads it.
	        	Model model = SuspectModel.initializeIndexedLinkModel();
	        	Resource resource = model.createResource(result.getBindingByName("resource").getUri());
	        	resource.addProperty(SuspectModel.trackedResourceSet,
	        			model.createResource(result.getBindingByName("trackedResourceSet").getUri()));
	        	// The subject is not selected by the query, so the method argument is reused.
	        	resource.addProperty(RDF.subject, model.createResource(subject));
	        	resource.addProperty(RDF.predicate, model.createResource(result.getBindingByName("predicate").getUri()));
	        	resource.addProperty(RDF.object, model.createResource(result.getBindingByName("object").getUri()));
	        	links.add(IndexedLink.fromModel(model));
	        }
		} catch (Exception e) {
			logger.error("Unable to fetch indexed links", e);
		}
		return links;
	}

	/**
	 * Matches records that have the URI as either subject or object, across all tracked resource
	 * sets and not only one.
	 */
	@Override
	public Set<IndexedLink> getIndexedLinksForSubjectOrObject(String subjectOrObject) {
		IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);
		String baseUrl = config.getRDMFrontSideURL()+"/"+RRCConstants.Service.SuspectIndex.getName();
		StringBuilder sparqlQuery = new StringBuilder();
		sparqlQuery.append("PREFIX dc: <http://purl.org/dc/terms/> \n");
		sparqlQuery.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n");
		sparqlQuery.append("PREFIX trs: <"+XmlNamespaces.TRS.getURL()+"> \n");
		sparqlQuery.append("SELECT DISTINCT ?resource ?predicate ?trackedResourceSet ?subject ?object \n");
		sparqlQuery.append("WHERE { \n");
		// The UNION only selects candidate records; the patterns after it bind every field. A
		// record with the URI as both subject and object matches both branches, and DISTINCT folds
		// the identical rows.
		sparqlQuery.append("{ ?resource rdf:subject <"+subjectOrObject+"> . } \n");
		sparqlQuery.append(" UNION ");
		sparqlQuery.append("{ ?resource rdf:object <"+subjectOrObject+"> . } \n");
		sparqlQuery.append("?resource dc:isPartOf <"+baseUrl+"> ; \n");
		sparqlQuery.append("rdf:subject ?subject ; \n");
		sparqlQuery.append("rdf:object ?object ; \n");
		sparqlQuery.append("rdf:predicate ?predicate ; \n");
		sparqlQuery.append("trs:trackedResourceSet ?trackedResourceSet . \n");
		sparqlQuery.append("}");

		Set<IndexedLink> links = new HashSet<IndexedLink>();
		try {
	        QueryParams params = new QueryParams();
	        params.setAutoPage(true) // get all the results in one fetch
	              .setProjectContext("globalProjectContext")
	              .setPreauthorizedUser();
	        params.setQuery(sparqlQuery.toString());
	        IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
	        IServiceResponse response = queryService.query(params);
	        QueryResults results = (QueryResults) response.getAdapter(QueryResults.class);

	        for (Result result : results.getResults()) {
	        	Model model = SuspectModel.initializeIndexedLinkModel();
	        	Resource resource = model.createResource(result.getBindingByName("resource").getUri());
	        	resource.addProperty(SuspectModel.trackedResourceSet,
	        			model.createResource(result.getBindingByName("trackedResourceSet").getUri()));
	        	// Here the subject comes from the query, because the argument may have matched as
	        	// the object.
	        	resource.addProperty(RDF.subject, model.createResource(result.getBindingByName("subject").getUri()));
	        	resource.addProperty(RDF.predicate, model.createResource(result.getBindingByName("predicate").getUri()));
	        	resource.addProperty(RDF.object, model.createResource(result.getBindingByName("object").getUri()));
	        	links.add(IndexedLink.fromModel(model));
	        }
		} catch (Exception e) {
			logger.error("Unable to fetch indexed links", e);
		}
		return links;
	}

}

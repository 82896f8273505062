package com.ibm.team.jfs.rdf.internal.jena;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.QueryCancelledException;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.tdb.TDBException;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.hp.hpl.jena.tdb.transaction.DatasetGraphTransaction;
import com.ibm.team.jfs.rdf.internal.jena.nls.Messages;
import com.ibm.team.jfs.rdf.internal.jena.provider.IQueryContext;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.eclipse.osgi.util.NLS;
import org.openjena.atlas.iterator.Filter;
import org.openjena.atlas.iterator.Iter;
import org.openjena.atlas.lib.Tuple;

/**
 * A dynamic filter to narrow down set of quads to one that the repository
 * allows to be queried.
 * 
 */
public class QueryFilter implements Filter<Tuple<NodeId>>, IHybridFilter{

	private final DatasetGraphTransaction datasetGraphTransaction;
	/**
	 * Caches each graph's accept decision by NodeId, so the lookups and checks run once per graph
	 * for the life of this filter.
	 */
	private final HashMap<NodeId, Boolean> knownGraphs = new HashMap<NodeId,Boolean>(); 
	/**
	 * An empty set turns the context check off; it does not mean no context is allowed.
	 */
	private final HashSet<Node> contexts = new HashSet<Node>();
	private final Node appId;

	private final Model[] baselineModels;
	private final Resource[] baselineResources;

	private final Log log;
	private final List<String> qsConfigurations;
	private IQueryFilterExecutor qfExecutor;

	/**
	 * Set from outside by abortQuery; the next accept call throws QueryCancelledException instead
	 * of returning.
	 */
	private boolean abortQuery = false;

	private static final Node CONTEXT_PREDICATE = Node.createURI(JFSConstants.JAZZ_RESOURCE_CONTEXT_ID);
	private static final Node COMPONENT_PREDICATE = Node.createURI(JFSConstants.OSLC_CONFIG_COMPONENT);
	private static final Node APP_ID_PREDICATE = Node.createURI(JFSConstants.JAZZ_APP_ID);
	private static final Node PUBLIC_UUID = Node.createLiteral(IContext.PUBLIC.getUuidValue());
	private static final Property PROP_DC_REFERENCES = ResourceFactory.createProperty(JFSConstants.DC_REFERENCES);
	/**
	 * Unique per instance, from a freshly generated UUID.
	 */
	private String id = new StringBuilder("DynTripleCache").append(UUID.generate().getUuidValue()).toString();

	/**
	 * Prepare a filter for a SPARQL query.
	 * 
	 * @param queryContext the query context supplying the dataset, the
	 * accessible contexts, the app id, the baselines and the query scope
	 * configurations. Null contexts mean all can be accessed.
	 * @param log the log to use for errors
	 * @param cmService the service providing the query scope filter executor
	 */
	public QueryFilter(IQueryContext queryContext, Log log, IInternalConfigurationManagementService cmService) {
		this.datasetGraphTransaction = (DatasetGraphTransaction)queryContext.getDataset().asDatasetGraph();
		this.log = log;

		if (queryContext.getAppID() != null) {
			this.appId = Node.createLiteral(queryContext.getAppID());
		} else {
			this.appId = null;
		}
		this.qsConfigurations = queryContext.getQueryScopeConfigurations();
		try {
			// If the executor lookup fails, the error is only logged and qfExecutor stays null,
			// even though qsConfigurations may be non-null.
			this.qfExecutor = cmService.getQueryFilterExecutor(qsConfigurations);
		} catch (TeamRepositoryException e) {
			this.log.error(e);
		}

		if (queryContext.getContextIDs() != null) {
			for (UUID context : queryContext.getContextIDs()) {
				contexts.add(Node.createLiteral(context.getUuidValue()));
			}
		}
		if (queryContext.getBaselineJPIs() != null) {
			String[] queryBaselineJPIs = queryContext.getBaselineJPIs();
			// Models and resources share an index: baselineResources[i] is the resource named by
			// the i-th JPI inside baselineModels[i].
			this.baselineModels = new Model[queryBaselineJPIs.length];
			this.baselineResources = new Resource[queryBaselineJPIs.length];
			for (int i=0; i<queryBaselineJPIs.length; i++) {
				baselineModels[i] = queryContext.getDataset().getNamedModel(queryBaselineJPIs[i]);
				baselineResources[i] = baselineModels[i].getResource(queryBaselineJPIs[i]);
			}
		} else {
			this.baselineModels = null;
			this.baselineResources = null;
		}
	}

	public void abortQuery() {
		abortQuery = true;
	}

	/**
	 * Determine whether a triple should be in the result. Any quad from a
	 * graph that isn't allowed by the context, app id, baseline and query
	 * scope checks is omitted from the result set. Anything with a
	 * different cardinality (a triple) is accepted without inspection.
	 * 
	 */
	public boolean accept(Tuple<NodeId> nodeIds) {
		if (abortQuery) {
			throw new QueryCancelledException();
		}
		// Only four-element tuples (quads) are filtered; slot 0 is taken as the graph node id.
		if (nodeIds.size() != 4) {
			return true;
		}
		NodeId nodeId = nodeIds.get(0);
		Boolean known = knownGraphs.get(nodeId);
		if (known != null) {
			return known.booleanValue();
		}

		Node graphNode = datasetGraphTransaction.getBaseDatasetGraph().
				getQuadTable().getNodeTupleTable().getNodeTable().getNodeForNodeId(nodeId);

		// The checks short-circuit in this order, so a graph that fails the context check never
		// reaches the baseline or query scope lookups.
		boolean check = (checkContextFor(graphNode)
				&& checkAppIdFor(graphNode)
				&& checkBaselineUrlFor(graphNode)
				&& checkQueryScopeFor(graphNode));
		knownGraphs.put(nodeId, check);
		return check;
	}

	/**
	 * Unlike the tuple form, this overload does not use the cache, so every call repeats all four
	 * checks.
	 */
	public boolean accept(Node graphNode) {
		if (abortQuery) {
			throw new QueryCancelledException();
		}

		return (checkContextFor(graphNode)
				&& checkAppIdFor(graphNode)
				&& checkBaselineUrlFor(graphNode)
				&& checkQueryScopeFor(graphNode));
	}

	private boolean checkAppIdFor(Node graphNode) {
		if (appId == null) {
			return true;
		}			

		Node graphAppId = getAppIdFor(graphNode);
		// Once an app id is requested, a graph with no app id is rejected.
		if (graphAppId == null) {
			return false;
		}

		// A graph tagged with the public UUID as its app id passes for any requested app id.
		if (!(appId.equals(graphAppId) || PUBLIC_UUID.equals(graphAppId))) {
			return false;
		}

		return true;
	}

	private boolean checkBaselineUrlFor(Node graphNode) {
		if (baselineModels == null) {
			return true;
		}

		String graphNodeURI = graphNode.getURI();
		for (int i=0; i<baselineModels.length; i++) {
			Model validBaselineModel = baselineModels[i];
			Resource baselineResource = baselineResources[i];
			RDFNode rdfNode = validBaselineModel.createResource(graphNodeURI);
			// A graph passes if any baseline model has its baseline resource pointing at the graph
			// URI through dc:references.
			if (validBaselineModel.contains(baselineResource, PROP_DC_REFERENCES, rdfNode)) {
				return true;
			}
		}
		return false;
	}

	private boolean checkQueryScopeFor(Node graphNode) {
		if (qsConfigurations == null) {
			return true;
		}

		String graphNodeURI = graphNode.getURI();
		Node componentNode = getComponentFor(graphNode);
		// A missing component, or one that is ambiguous (see getPropertyFor), is passed to the
		// executor as a null URI.
		String componentURI = componentNode == null ? null : componentNode.getURI();

		try {
			return qfExecutor.checkQueryScopeFor(graphNodeURI, componentURI);
		} catch (TeamRepositoryException e) {
			log.error(e);
		}
		return false;
	}

	private boolean checkContextFor(Node graphNode) {
		if (contexts.isEmpty()) {
			return true;
		}

		Node context = getContextFor(graphNode);
		if (context == null) {
			return false;
		}

		return contexts.contains(context);
	}

	private Node getAppIdFor(Node graphNode) {
		return getPropertyFor(graphNode, APP_ID_PREDICATE, 0);
	}

	/**
	 * Get the context ID for a graph node.  This is not just the argument
	 * for contextIDs in the quad.
	 * @param graphNode the graph node to look up context for
	 * @return the context for the graph node, or null if none can be found in
	 * the backing graph impl.
	 */
	private Node getContextFor(Node graphNode) {
		return getPropertyFor(graphNode, CONTEXT_PREDICATE, 0);
	}

	private Node getComponentFor(Node graphNode) {
		return getPropertyFor(graphNode, COMPONENT_PREDICATE, 0, true);
	}

	private Node getPropertyFor(Node graphNode, Node property, int attempts) {
		return getPropertyFor(graphNode, property, attempts, false);
	}

	private Node getPropertyFor(Node graphNode, Node property, int attempts, boolean findUsingSubject) {
		Iterator<Quad> results = null;
		try {
			// Uses the graph node itself as the subject, looking for the property within that
			// graph.
			results = datasetGraphTransaction.find(graphNode, Node.ANY, property, Node.ANY);
			if (results.hasNext()) {
				Node firstResult = null;
				Quad firstResultQuad = null;
				Node nextResultNode = null;
                firstResultQuad = results.next();
                firstResult = firstResultQuad.getObject();
                // Only in findUsingSubject mode are all matches scanned: if any value differs from
                // the first, the result is null. In the other mode the first match is taken
                // without scanning.
                while (findUsingSubject && results.hasNext()) {
                    Quad nextResult = results.next();
                    nextResultNode = nextResult.getObject();
                    if (!firstResult.equals(nextResultNode)) {
                        // returned graph nodes corresponding to a property had different values.
                        return null;
                    }
                }
				return firstResult;
			}
		} catch (ConcurrentModificationException e) {
			log.error(NLS.bind(Messages.getServerString("QueryFilter.TDBException"), graphNode.getURI()), e);
		} catch (TDBException e) {
			log.error(NLS.bind(Messages.getServerString("QueryFilter.TDBException"), graphNode.getURI()), e);
		} finally {
			// Always closes the iterator, including on early return, so the TDB iterator is not
			// left open.
			Iter.close(results);
		}
		return null;
	}

	public String getFilterId() {
		return id;
	}
}

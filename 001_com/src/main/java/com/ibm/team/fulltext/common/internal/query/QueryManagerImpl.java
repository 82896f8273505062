/*
 * Builds Lucene queries from search text, item references or container references, runs them
 * through the index access object from IndexManagerImpl, and turns the hits into sorted scored
 * results. Each public lookup follows the same path: where a language is given it is set on the
 * shared delegating analyzer, a BooleanQuery is built (directly, through pluggable query providers
 * per token type, or through FindRelatedQueryBuilder), and the query goes to execute. execute
 * applies context and owner filters, merges repeated hits, optionally runs a config filter and
 * sorts. Query providers come from the extension registry: registrations are recorded per token
 * type id, instantiated on first use, then cached until the extension is removed. The language
 * override is cleared in a finally block after each call so it does not carry over to the next
 * one.
 */
package com.ibm.team.fulltext.common.internal.query;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.IQueryProvider;
import com.ibm.team.fulltext.common.ITokenGroup;
import com.ibm.team.fulltext.common.internal.TokenGroup;
import com.ibm.team.fulltext.common.internal.analysis.DelegatingAnalyzer;
import com.ibm.team.fulltext.common.internal.analysis.QuoteAnalyzer;
import com.ibm.team.fulltext.common.internal.index.IIndexAccess;
import com.ibm.team.fulltext.common.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.common.internal.result.ResultFactory;
import com.ibm.team.fulltext.common.internal.result.ScoredResultDTO;
import com.ibm.team.fulltext.common.internal.result.URIReferenceDTO;
import com.ibm.team.fulltext.common.internal.util.AnalyzerDebugUtils;
import com.ibm.team.fulltext.common.internal.util.QueryUtils;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Query manager.
 *
 * <p>
 * Implements a singleton.
 * 
 */
public class QueryManagerImpl implements IQueryManager, ExtensionRegistryReaderListener<Object> {
	/**
	 * Applied globally to Lucene's BooleanQuery in the constructor; findByContainerReferences
	 * reads the current limit back to size its batches of references.
	 */
	private static final int MAX_CLAUSE_COUNT = 10000;
	/**
	 * Turns a float score into the long kept in results, so a Lucene score of 0.73421 becomes
	 * 73421; merged duplicate scores are capped at this value.
	 */
	public static final long SCORE_TO_LONG_MULTIPLIER = 100000; // 5 digits of precision

    private static final String QUERY_PROVIDER_EXTENSION_POINT = "queryProvider"; //$NON-NLS-1$
    private static final String QUERY_PROVIDER_CLASS_ATTRIBUTE = "class"; //$NON-NLS-1$
    /**
     * Child element under each queryProvider extension naming a token type the provider handles;
     * its id attribute becomes the key in fQueryProviders.
     */
    private static final String TOKEN_TYPE = "tokenType"; //$NON-NLS-1$
    private static final String TOKEN_TYPE_ID = "id"; //$NON-NLS-1$

	private static QueryManagerImpl fgSingleton;
	/**
	 * Minimum-score factor handed to the index search for duplicate and related lookups, whereas
	 * text search passes 0 and container lookups pass 1.
	 */
	public static float MIN_SCORE_FACTOR_DUPLICATE = 0.3f;

    private static final float DEFAULT_SCORE_FACTOR = 1f;
	/**
	 * Single analyzer shared by all calls; the per-call methods set its overridden language before
	 * querying and reset it to null in finally.
	 */
	private final DelegatingAnalyzer fDelegatingAnalyzer;

	private final IQueryProvider fDefaultQueryProvider;
	/**
	 * Token type id to the extension element that declares it; a later extension declaring the
	 * same id replaces the earlier entry.
	 */
	private final Map<String, IConfigurationElement> fQueryProviders;
	/**
	 * Provider instances created from fQueryProviders, filled on first use in doFind and purged
	 * per token type when the declaring extension is removed.
	 */
	private final Map<String, IQueryProvider> fResolvedQueryProvidersCache;

	/**
	 * Returns the singleton query manager.
	 *
	 * @return Query manager
	 */
	public static IQueryManager getInstance() {
		return fgSingleton;
	}

	static {
		// Created once when the class loads; getInstance only returns this instance.
		fgSingleton = new QueryManagerImpl();
	}

	/**
	 * Constructor.
	 *
	 */
	private QueryManagerImpl() {
		fDefaultQueryProvider = new DefaultQueryProvider();
		fQueryProviders = new ConcurrentHashMap<String, IConfigurationElement>();
		fResolvedQueryProvidersCache = new ConcurrentHashMap<String, IQueryProvider>();
		fDelegatingAnalyzer = new DelegatingAnalyzer(true);

		
		// setMaxClauseCount is a static Lucene setting, so this limit applies to every
		// BooleanQuery in the process, not only those built here; exceeding it raises
		// TooManyClauses, which find turns into an empty result.
		BooleanQuery.setMaxClauseCount(MAX_CLAUSE_COUNT);

		// extension registry
		ExtensionRegistryReader<Object> extensionReader = new ExtensionRegistryReader<Object>(
				"com.ibm.team.fulltext.common", QUERY_PROVIDER_EXTENSION_POINT) { //$NON-NLS-1$
			//trivial subclass.
		};
		// The listener is registered before start so that events raised by start reach this
		// manager.
		extensionReader.addListener(this);
		extensionReader.start();

		// Set analyzer options
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		// The stemming choice is copied from the index manager once, at construction.
		fDelegatingAnalyzer.setUseLanguageStemmer(indexManager.getUseLanguageStemmer());
	}

	@Override
	public void handleExtensionAdded(IConfigurationElement element, Object descriptor) throws Exception {
		// Each tokenType child maps its id to the whole extension element, so one provider can
		// serve several token types; the provider class itself is not loaded here.
		IConfigurationElement[] tokenTypes = element.getChildren(TOKEN_TYPE);
		for (IConfigurationElement tokenType : tokenTypes) {
			String tokenTypeId = tokenType.getAttribute(TOKEN_TYPE_ID);
			fQueryProviders.put(tokenTypeId, element);
		}
	}

	@Override
	public void handleExtensionRemoved(IConfigurationElement element, Object descriptor) throws Exception {
		IConfigurationElement[] tokenTypes = element.getChildren(TOKEN_TYPE);
		for (IConfigurationElement tokenType : tokenTypes) {
			String tokenTypeId = tokenType.getAttribute(TOKEN_TYPE_ID);
			fQueryProviders.remove(tokenTypeId);
			// The cached instance is dropped as well, otherwise doFind would keep using a provider
			// whose extension is gone.
			fResolvedQueryProvidersCache.remove(tokenTypeId);
		}
	}

	/**
	 * Bundle-level events are ignored; only per-extension add and remove change the provider maps.
	 */
	@Override
	public void handleBundleStarted(String bundleSymbolicName, List<IConfigurationElement> elements, List<Object> descriptors) throws Exception {
		//no-op for this registry reader
	}

	@Override
	public void handleBundleStopped(String bundleSymbolicName, List<IConfigurationElement> elements, List<Object> descriptor) throws Exception {
		//no-op for this registry reader
	}


	@Override
	public List<IScoredResult> find(Collection<UUID> context, UUID[] owners, String textArg, String language,
			String[] searchScope, String constrainType, int resultLimit, boolean sortByDate, IConfigFilter configFilter) throws FulltextException {
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		IIndexAccess indexAccess = indexManager.getIndexAccess();
		// Stays the empty list when the query exceeds the BooleanQuery clause limit, because
		// TooManyClauses is caught and swallowed below.
		List<IScoredResult> result = Collections.emptyList();
		try {
			fDelegatingAnalyzer.setOverridenLanguage(language);
			// The stemming cache lives only for this search and is cleared in finally even when
			// doFind throws.
			PorterStemmingCache.initialize();
			result = doFind(context, owners, textArg, searchScope, constrainType, indexAccess, fDelegatingAnalyzer, resultLimit, sortByDate, configFilter);
		} catch (BooleanQuery.TooManyClauses tmc) {
			// too many query clauses - just return no results.
		}
		finally {
			PorterStemmingCache.clear();
			// Reset so the language of this request does not leak into later calls on the shared
			// analyzer.
			fDelegatingAnalyzer.setOverridenLanguage(null);
		}
		return result;
	}


	@Override
	public List<IScoredResult> findByContainerReferences(Set<UUID> contexts, UUID[] owners, URIReference[] containerReferences,
			String[] searchScope, String constrainType, int resultLimit, IConfigFilter configFilter) throws FulltextException {
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		IIndexAccess indexAccess = indexManager.getIndexAccess();
		// An empty array skips the loop entirely, so the method then returns null rather than an
		// empty list.
		int referencesCount = containerReferences.length;
		List<IScoredResult> result = null;

		// query the references in batches of at most maxClauseCount clauses
		int maxClauseCount = BooleanQuery.getMaxClauseCount();

		int currentRefIdx = 0;
		while (currentRefIdx < referencesCount) {
			BooleanQuery query = new BooleanQuery();
			// Example with 25000 references and a limit of 10000: the batches cover indexes 0 to
			// 9999, 10000 to 19999 and 20000 to 24999, each run as its own query.
			int highestRefIdx = Math.min(currentRefIdx + maxClauseCount, referencesCount);
			for (int i = currentRefIdx; i < highestRefIdx; i++) {
				URIReference container = containerReferences[i];
				// Each reference is an optional SHOULD clause on the exact container id, so a
				// document matches if it lists any container in the batch.
				query.add(new BooleanClause(new TermQuery(new Term("_containerId", container.getURI().toString())), BooleanClause.Occur.SHOULD)); //$NON-NLS-1$
			}
			try {
				if (result == null) {
					// resultLimit and sorting apply per batch; later batches are appended as they
					// come, so the combined list is not re-sorted or re-limited, and an item hit
					// in two batches appears twice.
					result = execute(contexts, owners, query, null, searchScope, indexAccess, constrainType, DEFAULT_SCORE_FACTOR, DEFAULT_SCORE_FACTOR, resultLimit, false, configFilter);
				} else {
					result.addAll(execute(contexts, owners, query, null, searchScope, indexAccess, constrainType, DEFAULT_SCORE_FACTOR, DEFAULT_SCORE_FACTOR, resultLimit, false, configFilter));
				}
			} catch (IOException e) {
				// The log details carry an empty text because this search has no free text.
				throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
						getLogDetails(null, null, "", searchScope, constrainType)), e); //$NON-NLS-1$
			} catch (TeamRepositoryException e) {
				throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
						getLogDetails(null, null, "", searchScope, constrainType)), e); //$NON-NLS-1$
			}
			currentRefIdx = highestRefIdx;
		}

		return result;
	}

	/**
	 * Perform find on the specified query.
	 *
	 * @param context The originating context of the request.
	 * @param owners Search context (resources to filter on).
	 * @param textArg Text to query for.
	 * @param searchScope Domains to constrain search to.
	 * @param configFilter
	 * @return Results of query
	 * @throws FulltextException
	 */
	private List<IScoredResult> doFind(Collection<UUID> context, UUID[] owners, String textArg,
			String[] searchScope, String constrainType, IIndexAccess indexAccess, Analyzer analyzer, int resultLimit, boolean sortByDate, IConfigFilter configFilter) throws FulltextException {
		try {
			BooleanQuery bQuery = new BooleanQuery();

			// Trimming first lets a quoted phrase with surrounding spaces still reach the phrase
			// branch.
			textArg = textArg.trim();

			// length > 1 excludes a lone quote character, which both starts and ends with a quote;
			// the text passed on still contains the quote marks.
			if (textArg.startsWith("\"") && textArg.endsWith("\"") && textArg.length() > 1) { //$NON-NLS-1$ //$NON-NLS-2$
				//use make-shift phrase query support
				QuoteAnalyzer quoteAnalyzer = new QuoteAnalyzer(IndexManagerImpl.getInstance().getOptions(true));
				// Slop 0 with in-order spans requires the terms to appear adjacent and in the
				// given order in at least one field.
				DisjunctionMaxQuery spanQuery = createSpanQuery(textArg, quoteAnalyzer, 0);
				bQuery.add(spanQuery, BooleanClause.Occur.MUST);
			} else {
				//full-text search with search provider magic
				ITokenGroup tokenGroup = TokenGroup.createTokenGroup(analyzer, "com.ibm.team.fulltext.service.internal.analysis.DelegatingAnalyzer.ContentWildcardAware", new StringReader(textArg)); //$NON-NLS-1$
				Set<String> tokenTypes = tokenGroup.getTokenTypes();

				// Each distinct token type yields at most one MUST clause, so every kind of token
				// found in the text that produces a clause must be satisfied by a hit.
				for (String tokenType : tokenTypes) {
					IQueryProvider queryProvider = fDefaultQueryProvider;
					// Without a registered extension for the type, the default provider builds the
					// clause; a registered one is instantiated from its class attribute on first
					// use and reused afterwards.
					if (fQueryProviders.containsKey(tokenType)) {
						if (fResolvedQueryProvidersCache.containsKey(tokenType)) {
							queryProvider = fResolvedQueryProvidersCache.get(tokenType);
						} else {
							// createExecutableExtension may throw CoreException, which is wrapped
							// as a FulltextException below; nothing is cached in that case, so the
							// next search tries again.
							queryProvider = (IQueryProvider) fQueryProviders.get(tokenType).createExecutableExtension(QUERY_PROVIDER_CLASS_ATTRIBUTE);
							fResolvedQueryProvidersCache.put(tokenType, queryProvider);
						}
					}
					Query tokenQuery = queryProvider.createQuery(tokenType, analyzer, tokenGroup);
					// Avoid NPE if tokenQuery is null
					if (tokenQuery != null) {
						QueryUtils.conditionalAdd(bQuery, tokenQuery, BooleanClause.Occur.MUST);
					}
				}

				//use span query. Boost name field. Allow 2 term slop.
				DisjunctionMaxQuery spanQuery = createSpanQuery(textArg, analyzer, 2);
				// As a SHOULD clause next to MUST clauses, the proximity match only raises the
				// score of documents already required; it does not exclude any.
				QueryUtils.conditionalAdd(bQuery, spanQuery, BooleanClause.Occur.SHOULD);
			}

			if (constrainType != null) {
				BooleanQuery constrainTypeQuery = new BooleanQuery();
				// Boost 0 keeps the type clause out of the relevance score; it only requires that
				// either the artifact type or a container type equals constrainType.
				constrainTypeQuery.setBoost(0);
				TermQuery artifactTypeQuery = new TermQuery(new Term("_artifactType", constrainType)); //$NON-NLS-1$
				QueryUtils.conditionalAdd(constrainTypeQuery, artifactTypeQuery, BooleanClause.Occur.SHOULD);
				TermQuery containerTypeQuery = new TermQuery(new Term("_containerType", constrainType)); //$NON-NLS-1$
				QueryUtils.conditionalAdd(constrainTypeQuery, containerTypeQuery, BooleanClause.Occur.SHOULD);
				QueryUtils.conditionalAdd(bQuery, constrainTypeQuery, BooleanClause.Occur.MUST);
			}
			// Text search passes 0 as the minimum-score factor and leaves scores unscaled with
			// ratio 1.
			return execute(context, owners, bQuery, null, searchScope, indexAccess, constrainType, 0f, DEFAULT_SCORE_FACTOR, resultLimit, sortByDate, configFilter);
		} catch (IOException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
					getLogDetails(null, null, textArg, searchScope, constrainType)), e);
		} catch (CoreException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
					getLogDetails(null, null, textArg, searchScope, constrainType)), e);
		} catch (TeamRepositoryException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
					getLogDetails(null, null, textArg, searchScope, constrainType)), e);
		}
	}


	/**
	 * Builds one in-order SpanNearQuery per field from the analyzer's tokens for that field and
	 * combines them in a DisjunctionMaxQuery with tie-breaker 0, so a document scores by its
	 * best-matching field only. Fields yielding no tokens are skipped, and if none yield any the
	 * query has no disjuncts. Example with slop 2: tokens a and b match "a x y b" but not "b a",
	 * since order is required.
	 */
	private DisjunctionMaxQuery createSpanQuery(String query, Analyzer analyzer, int slop) throws IOException {
		DisjunctionMaxQuery spanQuery = new DisjunctionMaxQuery(0f);
		String[] fields = new String[] { "_name", "_content", "_meta", "_tags" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (String field : fields) {
			List<SpanQuery> spans = new ArrayList<SpanQuery>();
			// The text is tokenized separately per field, so the term list can differ between
			// fields if the analyzer treats them differently.
			TokenStream tokenStream = analyzer.tokenStream(field, new StringReader(query));
			// The stream reuses this attribute object; after each incrementToken its term() holds
			// the current token.
			TermAttribute termAtt = (TermAttribute) tokenStream.getAttribute(TermAttribute.class);
			while (tokenStream.incrementToken()) {
				spans.add(new SpanTermQuery(new Term(field, termAtt.term())));
			}

			if (!spans.isEmpty()) {
				SpanNearQuery spanNearQuery = new SpanNearQuery(spans.toArray(new SpanQuery[spans.size()]), slop, true);
				spanQuery.add(spanNearQuery);
				// Doubling the name-field span lets a phrase found in the name outweigh the same
				// phrase in content, since the disjunction takes the highest field score.
				if (field == "_name") { //$NON-NLS-1$
					spanNearQuery.setBoost(2);
				}

			}
		}
		return spanQuery;
	}


	/**
	 * Get a query filter which constrains results to the specified set of contexts.
	 *
	 * @param filter to add to.
	 * @param contexts Contexts to constrain.
	 * @param owners Owners to constrain.
	 * @return Filter with contexts (or null if no contexts).
	 */
	private Filter getQueryFilter(BooleanQuery filter, Collection<UUID> contexts, UUID[] owners) {
		BooleanQuery contextsQuery = null;
		// Any one listed context suffices: each UUID becomes a SHOULD clause on _context.
		if(contexts != null && !contexts.isEmpty()) {
			contextsQuery = new BooleanQuery();
			contextsQuery.setBoost(0);
			// Iterate and build query
			Iterator<UUID> contextIter = contexts.iterator();
			while (contextIter.hasNext()) {
				TermQuery contextQuery = new TermQuery(new Term("_context", contextIter.next().getUuidValue())); //$NON-NLS-1$
				QueryUtils.conditionalAdd(contextsQuery, contextQuery, BooleanClause.Occur.SHOULD);
			}
		}

		BooleanQuery ownersQuery = null;
		if (owners != null && owners.length > 0) {
			ownersQuery = new BooleanQuery();
			ownersQuery.setBoost(0);
			// filter on owner
			for (UUID owner : owners) {
				// Any one owner suffices, through a SHOULD clause on _owner per UUID.
				TermQuery ownerQuery = new TermQuery(new Term("_owner", owner.getUuidValue())); //$NON-NLS-1$
				QueryUtils.conditionalAdd(ownersQuery, ownerQuery, BooleanClause.Occur.SHOULD);
			}

			// compatibility mode for case where an old index is being searched against which only has '_context' field
			BooleanQuery oldOwnersQuery = new BooleanQuery();
			oldOwnersQuery.setBoost(0);
			BooleanQuery oldContextsQuery = new BooleanQuery();
			oldContextsQuery.setBoost(0);
			for (UUID owner : owners) {
				TermQuery oldContextQuery = new TermQuery(new Term("_context", owner.getUuidValue())); //$NON-NLS-1$
				QueryUtils.conditionalAdd(oldContextsQuery, oldContextQuery, BooleanClause.Occur.SHOULD);
			}
			// The old-index branch requires a _context term equal to one of the owner UUIDs.
			QueryUtils.conditionalAdd(oldOwnersQuery, oldContextsQuery, BooleanClause.Occur.MUST);
			// constrain to case where owner is missing
			TermRangeQuery allOwnersRangeQuery = new TermRangeQuery("_owner", null, null, true, true); //$NON-NLS-1$
			allOwnersRangeQuery.setBoost(0);
			QueryUtils.conditionalAdd(oldOwnersQuery, allOwnersRangeQuery, BooleanClause.Occur.MUST_NOT);
			// Added as one more SHOULD, so a document passes the owner filter either by a matching
			// _owner or, when it has no _owner at all, by a matching _context.
			QueryUtils.conditionalAdd(ownersQuery, oldOwnersQuery, BooleanClause.Occur.SHOULD);
		}

		if (contextsQuery == null && ownersQuery == null) {
			// unconstrained search
			if(filter != null)
				return new CachingWrapperFilter(new QueryWrapperFilter(filter));
			else
				return null;
		}

		// The caller's filter query is changed in place: the context and owner constraints are
		// added to it as MUST clauses.
		if(filter != null) {
			if (contextsQuery != null)
				QueryUtils.conditionalAdd(filter, contextsQuery, BooleanClause.Occur.MUST);
			if (ownersQuery != null)
				QueryUtils.conditionalAdd(filter, ownersQuery, BooleanClause.Occur.MUST);
   			return new CachingWrapperFilter(new QueryWrapperFilter(filter));
		}

		if (contextsQuery != null && ownersQuery == null) {
			return new CachingWrapperFilter(new QueryWrapperFilter(contextsQuery));
		}

		if (ownersQuery != null && contextsQuery == null) {
			return new CachingWrapperFilter(new QueryWrapperFilter(ownersQuery));
		}

		// both contextQuery and ownerQuery exist
		BooleanQuery contextAndOwnerQuery = new BooleanQuery();
		// Both parts must hold, so a document needs one of the contexts and one of the owners.
		contextAndOwnerQuery.setBoost(0);
		QueryUtils.conditionalAdd(contextAndOwnerQuery, contextsQuery, BooleanClause.Occur.MUST);
		QueryUtils.conditionalAdd(contextAndOwnerQuery, ownersQuery, BooleanClause.Occur.MUST);
		return new CachingWrapperFilter(new QueryWrapperFilter(contextAndOwnerQuery));
	}

	@Override
	public List<IScoredResult> findDuplicateByReference(Collection<UUID> context, UUID[] owners, String id,
			String title, String content, String language, String type, String[] searchScope, int resultLimit, IConfigFilter configFilter) throws FulltextException {
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		IIndexAccess indexAccess = indexManager.getIndexAccess();
		// With neither title nor content the lookup is built from the id alone, without the
		// analyzer, so no language override is set.
		if(title == null && content == null){
		    return doFindDuplicate(context, owners, id, type, searchScope, indexAccess, resultLimit, configFilter);
		}

		try {
			fDelegatingAnalyzer.setOverridenLanguage(language);
			return doFindDuplicate(context, owners, id, title, content, type, searchScope, indexAccess, fDelegatingAnalyzer, resultLimit, configFilter);
		} finally {
			fDelegatingAnalyzer.setOverridenLanguage(null);
		}
    }

    @Override
	public List<IScoredResult> findDuplicate(Collection<UUID> context, UUID[] owners, String title,
			String content, String language, String type, String[] searchScope, int resultLimit, IConfigFilter configFilter) throws FulltextException {
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		IIndexAccess indexAccess = indexManager.getIndexAccess();

		try {
			// The requested language applies to the analyzer only for the duration of this
			// duplicate search.
			fDelegatingAnalyzer.setOverridenLanguage(language);
			return doFindDuplicate(context, owners, title, content, type, searchScope, indexAccess, fDelegatingAnalyzer, resultLimit, configFilter);
		} finally {
			fDelegatingAnalyzer.setOverridenLanguage(null);
		}
	}

    /**
     * The type serves both as the item type for the builder and as the constraint that execute
     * uses to swap hits for matching containers.
     */
    private List<IScoredResult> doFindDuplicate(Collection<UUID> context, UUID[] owners, String id, String otherTypeArg,
			String[] searchScope, IIndexAccess indexAccess, int resultLimit, IConfigFilter configFilter) throws FulltextException {
		try {
			String constrainType = otherTypeArg;
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			QueryUtils.Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(id, otherTypeArg, constrainType, searchScope, indexAccess);
			// Read after buildQuery because the factor depends on the term counts the builder
			// recorded while building.
			float scoreNormalizationFactor = getScoreNormalizationFactor(queryBuilder);
			// The first query drives scoring; the second is the filter query that narrows results
			// without scoring.
			return execute(context, owners, queries.getFirst(), queries.getSecond(), searchScope, indexAccess, constrainType, MIN_SCORE_FACTOR_DUPLICATE, scoreNormalizationFactor, resultLimit, false, configFilter);
		} catch (IOException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
					getLogDetails(id, otherTypeArg, null, searchScope, null)), e);
		} catch (TeamRepositoryException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
					getLogDetails(id, otherTypeArg, null, searchScope, null)), e);
		}
	}

	private List<IScoredResult> doFindDuplicate(Collection<UUID> context, UUID[] owners, String id, String title, String content,
			String otherTypeArg, String[] searchScope, IIndexAccess indexAccess, Analyzer analyzer, int resultLimit, IConfigFilter configFilter) throws FulltextException {
		try {
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			// Variant combining an item id with title and content text, all analyzed with the
			// given analyzer.
			QueryUtils.Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(id, title, content, otherTypeArg, searchScope, indexAccess, analyzer);
			float scoreNormalizationFactor = getScoreNormalizationFactor(queryBuilder);
			return execute(context, owners, queries.getFirst(), queries.getSecond(), searchScope, indexAccess, otherTypeArg, MIN_SCORE_FACTOR_DUPLICATE, scoreNormalizationFactor, resultLimit, false, configFilter);
		} catch (IOException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
					getLogDetails(id, otherTypeArg, title+"\n\n"+content, searchScope, null)), e); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
					getLogDetails(id, otherTypeArg, title+"\n\n"+content, searchScope, null)), e); //$NON-NLS-1$
		}
	}

	private List<IScoredResult> doFindDuplicate(Collection<UUID> context, UUID[] owners, String title, String content,
			String otherTypeArg, String[] searchScope, IIndexAccess indexAccess, Analyzer analyzer, int resultLimit, IConfigFilter configFilter) throws FulltextException {
		try {
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			// Text-only variant with no item id, so the log details report the id as null.
			QueryUtils.Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(title, content, otherTypeArg, searchScope, indexAccess, analyzer);
			float scoreNormalizationFactor = getScoreNormalizationFactor(queryBuilder);
			return execute(context, owners, queries.getFirst(), queries.getSecond(), searchScope, indexAccess, otherTypeArg, MIN_SCORE_FACTOR_DUPLICATE, scoreNormalizationFactor, resultLimit, false, configFilter);
		} catch (IOException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
					getLogDetails(null, otherTypeArg, title+"\n\n"+content, searchScope, null)), e); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
					getLogDetails(null, otherTypeArg, title+"\n\n"+content, searchScope, null)), e); //$NON-NLS-1$
		}
	}

	@Override
	public List<IScoredResult> findRelatedByReference(Collection<UUID> context, String itemID, String otherTypeArg, int resultLimit, IConfigFilter configFilter) throws FulltextException {
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		IIndexAccess indexAccess = indexManager.getIndexAccess();
		return doFindRelated(context, itemID, otherTypeArg, indexAccess, resultLimit, configFilter);
	}

	@Override
	public List<IScoredResult> findRelated(Collection<UUID> context, String title, String content, String language, int resultLimit, IConfigFilter configFilter) throws FulltextException {
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		IIndexAccess indexAccess = indexManager.getIndexAccess();

		try {
			fDelegatingAnalyzer.setOverridenLanguage(language);
			return doFindRelated(context, title, content, indexAccess, fDelegatingAnalyzer, resultLimit, configFilter);
		} finally {
			fDelegatingAnalyzer.setOverridenLanguage(null);
		}
	}

	private List<IScoredResult> doFindRelated(Collection<UUID> context, String itemID, String otherTypeArg,
			IIndexAccess indexAccess, int resultLimit, IConfigFilter configFilter) throws FulltextException {
		try {
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			QueryUtils.Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(itemID, otherTypeArg, null, null, indexAccess);
			float scoreNormalizationFactor = getScoreNormalizationFactor(queryBuilder);
			// Related lookups pass null owners, scope and constraint type, so only the context
			// filter and the builder's filter query narrow the hits, and no container swap
			// happens.
			return execute(context, null, queries.getFirst(), queries.getSecond(), null, indexAccess, null, MIN_SCORE_FACTOR_DUPLICATE, scoreNormalizationFactor, resultLimit, false, configFilter);
		} catch (IOException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
					getLogDetails(itemID, otherTypeArg, null, null, null)), e);
		} catch (TeamRepositoryException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
					getLogDetails(itemID, otherTypeArg, null, null, null)), e);
		}
	}

	private List<IScoredResult> doFindRelated(Collection<UUID> context, String title, String content,
			IIndexAccess indexAccess, Analyzer analyzer, int resultLimit, IConfigFilter configFilter) throws FulltextException {
		try {
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			QueryUtils.Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(title, content, null, null, indexAccess, analyzer);
			float scoreNormalizationFactor = getScoreNormalizationFactor(queryBuilder);
			// Same null owners, scope and constraint as the reference variant, but terms come from
			// the analyzed title and content.
			return execute(context, null, queries.getFirst(), queries.getSecond(), null, indexAccess, null, MIN_SCORE_FACTOR_DUPLICATE, scoreNormalizationFactor, resultLimit, false, configFilter);
		} catch (IOException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
					getLogDetails(null, null, title+"\n\n"+content, null, null)), e); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), //$NON-NLS-1$
					getLogDetails(null, null, title+"\n\n"+content, null, null)), e); //$NON-NLS-1$
		}
	}

	// Normalize score to the 0.1 - 1.0 range based on the ratio of unknown terms.
	private float getScoreNormalizationFactor(FindRelatedQueryBuilder builder) {
		float unknownTermCount = builder.getUnknownTermCount();
		float knownTermCount = builder.getKnownTermCount();
		float allTermCount = unknownTermCount + knownTermCount;
		// With no terms counted there is nothing to weigh, so scores stay unscaled.
		if (allTermCount == 0) {
			return 1.0f;
		}
		float unknownTermRatio = unknownTermCount / allTermCount;
		// Example: 3 unknown and 7 known terms give a ratio of 0.3 and a factor of 0.7; 19 unknown
		// and 1 known give 0.05, raised to the 0.1 floor.
		return Math.max(0.1f, 1.0f - unknownTermRatio);
	}

	/**
	 * Execute a pre-defined query.
	 * 
	 * @param context
	 *            The originating context of the request.
	 * @param owners
	 *            Search context (resources to filter on).
	 * @param query
	 *            Query to execute
	 * @param filterQuery
	 *            Query that should constrain the set of results that form the result set, but not participate in relevance
	 *            ranking within that set. This acts as a filter. May be null.
	 * @param searchScope
	 *            Domains to constrain search to.
	 * @return Results of query
	 * @throws IOException
	 * @throws TeamRepositoryException
	 */
	private List<IScoredResult> execute(Collection<UUID> context, UUID[] owners, Query query, BooleanQuery filterQuery,
			String[] searchScope, IIndexAccess indexAccess, String constrainType, float minScoreFactor, float maxScoreRatio, int resultLimit, boolean sortByDate, IConfigFilter configFilter) throws IOException, TeamRepositoryException {
		// Receives results directly when no config filter is given; otherwise results are grouped
		// by type and reach this list only through configFilter.filter.
		List<IScoredResult> allResults = new ArrayList<IScoredResult>();
		Map<String, List<IScoredResult>> resultsByType = new HashMap<String, List<IScoredResult>>();
		AnalyzerDebugUtils.printQuery(query);
		// The filter from getQueryFilter constrains matches without taking part in scoring; the
		// search returns document and score pairs.
		List<QueryUtils.Pair<Document, Float>> documents = indexAccess.search(searchScope, query, getQueryFilter(filterQuery, context, owners), minScoreFactor, resultLimit);

		// Keyed by reference so repeated hits for the same item, or for the same container after a
		// constraint swap, merge into one result; matching depends on URIReferenceDTO equality.
		Map<URIReferenceDTO, ScoredResultDTO> mapRefToResult = new HashMap<URIReferenceDTO, ScoredResultDTO>(documents.size());
		Map<IScoredResult, String> mapResultToDate = new HashMap<IScoredResult, String>(sortByDate ? documents.size() : 10);
		for (int i = 0; i < documents.size(); i++) {
			Document document = documents.get(i).getFirst();
			String id = document.get("_id"); //$NON-NLS-1$
			String type = document.get("_artifactType"); //$NON-NLS-1$
			String name = document.get("_artifactName"); //$NON-NLS-1$
			String details = document.get("_artifactDetails"); //$NON-NLS-1$
			// Documents without stored details fall back to their _name field.
			if (details == null) {
				details = document.get("_name"); //$NON-NLS-1$
			}
			URIReferenceDTO resultReference = ResultFactory.eINSTANCE.createURIReferenceDTO();
			resultReference.setName(name);
			resultReference.setDetails(details);
			resultReference.setTypeVal(type);
			resultReference.setUriVal(id);

			// Example: a score of 0.734219 times 100000 rounds to 73422.
			long score = Math.round(documents.get(i).getSecond() * SCORE_TO_LONG_MULTIPLIER);

			List<URIReferenceDTO> containerReferences = null;
			String[] containerIds = document.getValues("_containerId"); //$NON-NLS-1$
			// A document without _containerId keeps null container references, which also rules
			// out the constraint swap below.
			if (containerIds != null) {
				containerReferences = new ArrayList<URIReferenceDTO>(containerIds.length);
				String[] containerContexts = document.getValues("_containerContext"); //$NON-NLS-1$
				String[] containerTypes = document.getValues("_containerType"); //$NON-NLS-1$
				String[] containerDetails = document.getValues("_containerDetails"); //$NON-NLS-1$
				String[] containerNames = document.getValues("_containerName"); //$NON-NLS-1$

				for (int j = 0; j < containerIds.length; j++) {
					String containerId = containerIds[j];
					// Context values may be fewer than container ids, so a missing one counts as
					// null; types, details and names are read at the same index j.
					String containerContext = (containerContexts != null && containerContexts.length > j ? containerContexts[j] : null);
					String containerType = containerTypes[j];
					String containerDetail = containerDetails[j];
					String containerName = containerNames[j];

					// A container is kept when it has no context, the request has no context, or
					// its context is one of the requested ones; otherwise it is left out of this
					// result.
					if (containerContext == null || context == null || context.isEmpty() || context.contains(UUID.valueOf(containerContext))) {
						URIReferenceDTO containerReference = ResultFactory.eINSTANCE.createURIReferenceDTO();
						containerReference.setName(containerName);
						containerReference.setDetails(containerDetail);
						containerReference.setTypeVal(containerType);
						containerReference.setUriVal(containerId);
						containerReferences.add(containerReference);
					}

				}
			}

			// if scored id is the result of a constrained search then the
			// container ref corresponding to the constraint
			// becomes the id (if it exists)
			if (constrainType != null && !type.equals(constrainType) && containerReferences != null) {
				for (URIReferenceDTO containerReference : containerReferences) {
					if (containerReference.getTypeVal().equals(constrainType)) {
						resultReference = containerReference;
						containerReferences = null;
						break;
					}
				}
			}

			// Aggregate scores from duplicate results
			ScoredResultDTO existingResult = mapRefToResult.get(resultReference);
			if (existingResult != null) {
				long existingScore = existingResult.getScore();
				// do not use Math.max(score, existingScore) to avoid "suppression" of tokens
				// use lucene scoring like multi and dismax queries do:
                // A score for each matching clause is aggregated and becomes the total document score 
				long newScore = Math.min(SCORE_TO_LONG_MULTIPLIER, score + existingScore);
				existingResult.setScore(newScore);
			} else {
				ScoredResultDTO result = ResultFactory.eINSTANCE.createScoredResultDTO();
				result.setResultValue(resultReference);
				// Only the first hit is scaled by maxScoreRatio; scores merged later are added
				// unscaled. Example: 80000 with a ratio of 0.7 stores 56000.
				result.setScore((long)(score * maxScoreRatio));
				if(containerReferences != null) {
					result.getContainerValues().addAll(containerReferences);
				}
				// With a config filter, results are grouped by their result type instead of being
				// added to allResults here.
				if (configFilter != null) {
					String resultType = result.getResultValue().getTypeVal();
					List<IScoredResult> results = resultsByType.get(resultType);
					if (results == null) {
						results = new ArrayList<IScoredResult>();
						resultsByType.put(resultType, results);
					}
					results.add(result);
				} else {
					allResults.add(result);
				}
				// Registered under the result's own reference, which is the container after a
				// swap, so later hits on that container merge here.
				mapRefToResult.put(result.getResultValue(), result);
				if (sortByDate)	{
					// The index date is kept as a string and later compared as text, so ordering
					// is lexical; results without one count as undated.
					String indexDate = document.get("_indexDate"); //$NON-NLS-1$
					if (indexDate != null) {
						mapResultToDate.put(result, indexDate);
					}
				}
			}
		}


		// Each type's list is handed to configFilter together with allResults, and what ends up in
		// allResults is decided there.
		if (configFilter != null) {
			for (String resultType : resultsByType.keySet()) {
				List<IScoredResult> results = resultsByType.get(resultType);
				configFilter.filter(results, allResults);
			}
		}

		Collections.sort(allResults, new Comparator<IScoredResult>() {
			@Override
			public int compare(IScoredResult o1, IScoredResult o2) {
								
				// With sortByDate, dated results precede undated ones and higher date strings come
				// first; equal dates and undated pairs fall through to the score order.
				if (sortByDate)	{
					// compare date indexed
					String date1 = mapResultToDate.get(o1);
					String date2 = mapResultToDate.get(o2);
					if (date1 != null && date2 != null && !date1.equals(date2)) {
						// Negating compareTo gives descending order, so "b" sorts before "a".
						return date1.compareTo(date2) * -1;
					} else if (date1 != null && date2 == null) {
						return -1;
					} else if (date1 == null && date2 != null) {
						return 1;
					}
				}
				
				// we sort by highest to lowest relevancy score
				if (o1.getScore() == o2.getScore()) {
					return 0;
				} else if (o1.getScore() > o2.getScore()) {
					return -1;
				} else {
					return 1;
				}
			}

		});

		return allResults;
	}

	/**
	 * Builds a one-line description of the request for error messages; null arguments print as
	 * "null" through string concatenation.
	 */
	private String getLogDetails(String itemID, String otherTypeArg, String textArg, String[] scope, String constrainType) {
		String details = ""; //$NON-NLS-1$
		details += " [Text: " + textArg + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		details += " [Constrain Type: " + constrainType + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		details += " [ID: " + itemID + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		details += " [Type: " + otherTypeArg + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		// An empty scope array is reported the same as null, while scope elements are otherwise
		// joined with trailing spaces.
		if (scope != null && scope.length != 0){
			String scopeVal = ""; //$NON-NLS-1$
			for (String element : scope) {
				scopeVal += element+" "; //$NON-NLS-1$
			}
			details += " [Search Scope: " + scopeVal + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		else{
			details += " [Search Scope: null] "; //$NON-NLS-1$
		}
		return details;
	}
}

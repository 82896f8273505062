package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * A query to fetch term artifact metadata.
 * 
 */
public class TermQuery extends XQuery {

	
	public static TermQuery instance = new TermQuery();
	/**
	 * Shared empty result returned when a glossary has no entries; callers must not add to it.
	 */
	private static final ResultSet EMPTY_TERMS_SET = new ResultSet(new HashMap(), TermEntry.class);
	
	public static final String MEDIA_TYPE = "application/x-com.ibm.rdm.ba.term+xml";
	public static final QueryProperty<String> TERM_DEFINITION_PROPERTY = QueryProperty.newStringProperty("definition");
	public static final QueryProperty<String> TERM_STATUS_PROPERTY = QueryProperty.newStringProperty("status");
	public static final QueryProperty<String> TERM_ABBREVIATION_PROPERTY = QueryProperty.newStringProperty("abbreviation");

	public static final QueryProperty<Set<TermLinkObject>> RELATED_TERM_PROPERTY = new TermLinkObjectProperty("relatedTerm");
	public static final QueryProperty<Set<TermLinkObject>> SYNONYM_PROPERTY = new TermLinkObjectProperty("synonym");
	public static final QueryProperty<Set<TermLinkObject>> LINK_PROPERTY = new TermLinkObjectProperty("link");
	
	private boolean filterArchived = true;
	
	public TermQuery() {
		init();
	}
		
	/*
	 * Lets the caller choose whether archived terms are filtered out.
	 */
	public TermQuery(boolean filterArchived) {
		this();
		this.filterArchived = filterArchived;
	}

	private void init() {
		addProperty( 
				ResourceProperties.URL,
				ResourceProperties.NAME,
				ResourceProperties.PATH,
				ResourceProperties.PROJECT
				);
		setEntryClass(TermEntry.class);
	}

	@Override
	void parseResults(ResultSet results, InputStream response) {
		try {
			Node feed;

			feed = JRSResultsParser.read(response);
			TermQueryResultsParser.parseFeed(feed, results);
			
		} catch (Exception e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}

	}
	
	/**
	 * Fetches every term's properties in one batch call instead of running an XQuery. Entries the
	 * fetch does not return as TermEntry are dropped, and a failure yields whatever was gathered
	 * so far.
	 */
	public static ResultSet getGlossaryTermsOptimized(final URL termsURL) {
		ResultSet results = getTermsFeedEntries(termsURL);
		ResultSet termResults = new ResultSet(new HashMap(), TermEntry.class);
		// The new term result set is made before this check and is discarded on the empty path.
		if (results.getEntries().isEmpty())
			return EMPTY_TERMS_SET;

		try {
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(termsURL);
			List<URL> termURLs = new ArrayList<URL>();
			for (int i = 0; i < results.getEntries().size(); i++) {
				// Each feed entry's first content source is resolved against the repository URL,
				// so relative sources become absolute.
				termURLs.add(repo.getUrl().toURI().resolve(results.getEntries().get(i).getContentSrc().get(0)).toURL());
			}
			URL[] urls = termURLs.toArray(new URL[termURLs.size()]);
			FetchProperties.FetchPropertiesMap map = FetchProperties.fetch(urls, null, instance);

			for (URL url : urls) {
				Entry entry = map.get(url);
				if(entry instanceof TermEntry){
					termResults.getEntries().add(entry);
				}
			}
			return termResults;
		} catch (Exception e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
			return termResults;
		}
	}
	
	/**
	 * Given glossary url, return a list of glossary terms.
	 * 
	 * @param termsURL the url of the glossary
	 * @return list of glossary terms.
	 */
	public static ResultSet getGlossaryTerms(final URL termsURL) {
		ResultSet results = getTermsFeedEntries(termsURL);
		if (results.getEntries().isEmpty())
			return EMPTY_TERMS_SET;

		try {
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(termsURL);
			
			XQuery query = new TermQuery();
			// Builds an XQuery clause binding $about to every term path, for example ", $about in
			// ( "/jazz/a", "/jazz/b") " for two entries.
			StringBuffer buf = new StringBuffer(", $about in ( ");
			
			for(int i = 0; i < results.getEntries().size(); i++){
				buf.append("\"");
				String contentSrc = results.getEntries().get(i).getContentSrc().get(0);
				// Sources are cut to the part from "/jazz/" on to match the stored rdf:about; a
				// source without it makes substring throw.
				buf.append(contentSrc.substring(contentSrc.indexOf("/jazz/")));
				buf.append("\"");
				if(i < results.getEntries().size() - 1){
					buf.append(", ");
				}else buf.append(") \n");
			}
			
			query.addForLoop(buf.toString());
			XStringParameter param = new XStringParameter("@rdf:about");
			param.is(new String[] {"$about"});
			param.setIsValueInParen(false);
			query.setRootNode(param);
			query.setRepository(repo);
			
			return query.run(null);
		} catch (Exception e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
			// On failure the raw feed entries are returned, which are Entry objects and not
			// TermEntry.
			return results;
		}
	}

	/**
	 * Given a glossary url, return the entries of the glossary feed.
	 * 
	 * @param termsURL the url of the glossary
	 * @return the entries of the glossary feed.
	 */
	public static ResultSet getTermsFeedEntries(final URL termsURL) {
		ResultSet results = new ResultSet(null, Entry.class);
		try {
			// A fresh one-element token array is passed each call; nothing read back from it is
			// used here.
			InputStream termsFeed = RepositoryClient.INSTANCE.read(termsURL, new Token[1]);
			Node feed = JRSResultsParser.read(termsFeed);
			JRSResultsParser.parseFeed(feed, results);
		} catch (Exception e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		return results;
	}
	
	/**
	 * Given a term url, return a result set containing that term.
	 * 
	 * @param termURL the url of the term
	 * @return a result set with the term, empty if it could not be fetched.
	 */
	public static ResultSet getTerm(String termURL) {
		ResultSet results = new ResultSet(new HashMap(), Entry.class);
		try {
			URL url = new URL(termURL);
			// The cast assumes the shared TermQuery instance makes the fetch build TermEntry
			// objects.
			TermEntry entry = (TermEntry) FetchProperties.fetch(url, null, instance);
			if (entry != null) {
				results.getEntries().add(entry);
			}
		} catch (Exception e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		return results;
	}
	
	/**
	 * Get glossary terms whose name optionally matches the given string.  
	 * The match may be exact, may use wildcards, or just a keyword.
	 * @param exactMatch 
	 * @param value
	 * @param resourceURL used to find the repository to query.
	 * @return a set of terms that match the value parameter
	 */
	public static ResultSet getTermsByName(boolean exactMatch, final String value, URL resourceURL) {
		Query query = getTermsByNameQuery(exactMatch, value, resourceURL);
		return query.run(null);

	}

	public static Query getTermsByNameQuery(boolean exactMatch, final String value, URL resourceURL) {
		Query query=null;
		// Only a leading wildcard on a value of two or more characters skips full-text search, so
		// a lone "*" still goes to full-text search.
		boolean startsWithWildcard=value!=null && value.length()>1 && (value.startsWith("*") || value.startsWith("?"));
		if(!exactMatch && !startsWithWildcard) {
			
			query = new FullTextSearchQuery(value, MimeTypeRegistry.TERM.getMimeType(), null, false, instance);
			query.setRepository(RepositoryList.getInstance().findRepositoryForResource(resourceURL));
			
		}
		else {
			query = new TermQuery();
			QueryParameter<String> termNameParam = new TermNameParameter(exactMatch, value);
			((TermQuery)query).setRootNode(termNameParam);
			query.setRepository(RepositoryList.getInstance().findRepositoryForResource(resourceURL));
		}

		return query;
	}

	/**
	 * Filter to resources of type Term
	 */
	@Override
	protected void addFilter() {
		// The flag keeps repeated runs from adding the MIME type and archived filters twice.
		if (!filterAdded) {
			QueryParameter<String> mimeTypeParam = ResourceQuery.newMimeTypesParameter();
			mimeTypeParam.is(new String[] { MEDIA_TYPE });
			rootNode.addNodes(mimeTypeParam);
			if(filterArchived)
				rootNode.addNodes(XStringParameter.newArchivedParameter(false));
			filterAdded = true;
		}
	}

	
	public XQuery newQueryInstance() {
		return new TermQuery();
	}
	

	private static class TermLinkObjectProperty extends QueryProperty<Set<TermLinkObject>> {

		TermLinkObjectProperty(String id) {
			super(id);
		}

		/**
		 * Link sets are filled by the results parser from XML, never parsed from a single string
		 * value.
		 */
		Set<TermLinkObject> parseValue(ResultSet results, String value) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Orders only by presence: an entry without links sorts first, and two entries that both
		 * have link sets compare equal.
		 */
		int compare(Entry e1, Entry e2) {
			Set<TermLinkObject> set1 = e1.getProperty(this);
			Set<TermLinkObject> set2 = e2.getProperty(this);
			if (set1 == null) 
				return -1;
			if (set2 == null) 
				return 1;
			return 0;
		}

	}

}

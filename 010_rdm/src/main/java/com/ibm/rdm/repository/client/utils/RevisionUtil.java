/*
 * Loads the revision history of a repository resource and pairs each revision with the project
 * baselines taken while it was current. getRevisions strips the query from a resource URL, finds
 * its repository, fetches the revisions feed and parses it through RevisionResults into entries
 * with title, URL, author and modified date. getBaselines(List, Project) then queries the
 * project's baselines, sorts them newest first through Baseline.compareTo and merges them with the
 * entry list in a single pass. Fetch and feed-parse failures are logged through RDMPlatform and
 * reported as null or an empty collection rather than thrown.
 */
package com.ibm.rdm.repository.client.utils;

import com.ibm.rdm.client.api.BaselineServiceClient;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RevisionsServiceClient;
import com.ibm.rdm.client.api.User;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.repository.client.Messages;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RevisionUtil {
	/**
	 * Parses the whole feed eagerly in the constructor; getEntries hands out the list built there,
	 * which callers may change in place, as getRevisions does when it removes entries.
	 */
	static class RevisionResults extends Results {
		
		private List<Entry> list = new ArrayList<Entry>();
		
		public RevisionResults(InputStream inputStream, Map<String, QueryProperty> properties, URI uri) {
			super(Entry.class);
			try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Doctype declarations are rejected and entity references are left unexpanded, so
                // parsing the server response never pulls in external entities.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document xmlDoc = builder.parse(inputStream);
                NodeList entries = findNodes("//feed/entry", xmlDoc); //$NON-NLS-1$
				
                // One Entry is built per feed/entry element; if a title, content, author or
                // updated child is missing, item(0) yields null and the next call throws, ending
                // the loop at the catch below with the entries gathered so far kept.
                for (int i = 0; i < entries.getLength(); i++) {
					Element entryElem = (Element)entries.item(i);
					Entry entry = newEntry();

					Element title = (Element)findNodes("title", entryElem).item(0);
					entry.setTitle(title.getTextContent());

					Element content = (Element)findNodes("content", entryElem).item(0);
					String uriString = content.getAttribute("src");
					if (uriString != null && uriString.length() != 0) {
						URI revisionURI = uri.resolve(uriString);
						entry.setProperty(ResourceProperties.URL, revisionURI);
					}
					
					Element author = (Element)findNodes("author", entryElem).item(0);
					entry.setProperty(ResourceProperties.LAST_MODIFIED_BY,
							ResourceProperties.LAST_MODIFIED_BY.parseValue(this, author.getTextContent()));
					
					Element modifiedDate = (Element)findNodes("updated", entryElem).item(0);
					String currentDate = modifiedDate.getTextContent();
					Date date = QueryProperty.parseDate(currentDate);
					entry.setProperty(ResourceProperties.LAST_MODIFIED, date);

					list.add(entry);
				}
			} catch (Exception ex) {
				// Any failure is logged and leaves the constructor with a partial or empty list
				// instead of propagating.
				RDMPlatform.log("com.ibm.rdm.repository.client", //$NON-NLS-1$
						Messages.RevisionUtil_Could_Not_Load_Revisions, ex, 4);
			}
		}

		@Override
		public List<Entry> getEntries() {
			return list;
		}
	}
	
	/**
	 * Holds one baseline from a query result row; instances order by creation date, newest first.
	 */
	public static class Baseline implements Comparable<Baseline> {
		public String url;
		public String name;
		public String description;
		public Date created;
		private Baseline() {}

		/**
		 * The resource, title and issued bindings are read unconditionally, while description may
		 * be absent and then stays null; issued is parsed with a fixed pattern in the US locale,
		 * so month and day names are expected in English.
		 */
		public static Baseline create(Result result) {
			Baseline baseline = new Baseline();
			baseline.url = result.getBindingByName("resource").getUri();
			baseline.name = result.getBindingByName("title").getLiteral().getContent();
			Binding descriptionBinding = result.getBindingByName("description");
			if (descriptionBinding != null) {
				baseline.description = descriptionBinding.getLiteral().getContent();
			}
			baseline.created = QueryProperty.parseDate("EEE, dd MMM yyyy kk:mm:ss z", //$NON-NLS-1$
					result.getBindingByName("issued").getLiteral().getContent(), Locale.US);

			return baseline;
		}

		/**
		 * Negating the date comparison makes Collections.sort put the most recent baseline first.
		 */
		public int compareTo(Baseline o) {
			return -1 * created.compareTo(o.created);
		}
	}
	
	public static List<Entry> getRevisions(URL url) {
		return getRevisions(url.toString());
	}

	/**
	 * Everything from the first '?' on is dropped, e.g. ".../res/a?revision=2" becomes
	 * ".../res/a", so both the repository lookup and the base URI for resolving revision links use
	 * the bare resource URL.
	 */
	public static List<Entry> getRevisions(String url) {
		url = url.replaceAll("\\?.*", ""); //$NON-NLS-1$ //$NON-NLS-2$
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
		if (repository != null) {
			RestMethodObject rmo = new RestMethodObject();
			// A null body means the call failed; the response text captured in rmo is added to the
			// logged message.
			String revisions = RevisionsServiceClient.getRevisions(url, repository.getJFSRepository(), rmo);
			if (revisions != null) {
				Map<String, QueryProperty> properties = new HashMap<String, QueryProperty>();
				try {
					Results results = new RevisionResults(
							new ByteArrayInputStream(revisions.getBytes("UTF-8")),
							properties, new URI(url));
					// Entries whose getUrl() is null are removed from the list in place, so
					// callers only see revisions that carry a link.
					List<Entry> entries = results.getEntries();
					Iterator<Entry> iter = entries.iterator();
					while (iter.hasNext()) {
						if (iter.next().getUrl() == null) {
							iter.remove();
						}
					}
					return entries;
				} catch (URISyntaxException e) {
					RDMPlatform.log("com.ibm.rdm.repository.client", //$NON-NLS-1$
							Messages.RevisionUtil_Could_Not_Load_Revisions, e, 4);
				} catch (UnsupportedEncodingException e) {
					RDMPlatform.log("com.ibm.rdm.repository.client", //$NON-NLS-1$
							Messages.RevisionUtil_Could_Not_Load_Revisions, e, 4);
				}
			} else {
				RDMPlatform.log("com.ibm.rdm.repository.client", //$NON-NLS-1$
						new RuntimeException(Messages.RevisionUtil_Could_Not_Load_Revisions
								+ ": " + rmo.getResponseText())); //$NON-NLS-1$
			}
		}
		// Reached for an unknown repository, a failed fetch, or a URI or encoding error; callers
		// must handle null.
		return null;
	}

	/**
	 * Maps each revision's resource URL to the baselines taken after that revision and before the
	 * next newer one. A null project is looked up from the first entry's resource URL; if that
	 * fails, the list is empty or no baselines exist, an immutable empty map comes back.
	 */
	public static Map<String, List<Baseline>> getBaselines(List<Entry> versionEntries, Project project) {
		if (versionEntries.size() != 0) {					
			Entry firstEntry = versionEntries.get(0);
			
			if (project == null) { 
    			com.ibm.rdm.repository.client.Project repoClientProject = 	ProjectUtil.getInstance().getProject(firstEntry.getResourceUrl());
    			if (repoClientProject != null) {
    				project = repoClientProject.getJFSProject();
    			}
			}			
			if (project != null) {
				Map<String, List<Baseline>> entriesToBaselines = new HashMap<String, List<Baseline>>();

				List<Baseline> baselines = getBaselines(project, firstEntry.getLastModifiedDate());
				if (!baselines.isEmpty()) {
					// group baselines by revision date
					List<Baseline> baselinesForEntry = new ArrayList<Baseline>();

					// Two-pointer merge that walks entries and baselines in step, both newest
					// first: entries E1 (modified 10:00) and E2 (08:00) with baselines B1 (11:00),
					// B2 (09:00) and B3 (07:00) give E1→[B1] and E2→[B2], while B3, older than
					// every entry, is never assigned.
					Iterator<Entry> entryIter = versionEntries.iterator();
					Iterator<Baseline> baselineIter = baselines.iterator();
					
					Entry entry = entryIter.next();
					Baseline baseline = baselineIter.next();					
					boolean consumedAllBaselines = false;					
					
					while (entry != null) {
						// A baseline not newer than the current entry closes that entry's bucket
						// and moves to the next entry; one with exactly the same timestamp closes
						// nothing, so the pending bucket carries over to the next entry.
						if (consumedAllBaselines || !baseline.created.after(entry.getModifiedDate())) {
							if (consumedAllBaselines && baseline.created.after(entry.getModifiedDate())
								|| baseline.created.before(entry.getModifiedDate())) {
								entriesToBaselines.put(entry.getResourceUrl(), baselinesForEntry);
								baselinesForEntry = new ArrayList<Baseline>();
							}
							if (entryIter.hasNext()) {
								entry = entryIter.next();
							} else {
								entry = null;
							}
						} else {  
							// A newer baseline joins the current bucket; once the last one is
							// taken, the flag makes the branch above close the current bucket and
							// give each remaining older entry an empty list.
							if (baseline != null) {
								baselinesForEntry.add(baseline);
								if (baselineIter.hasNext()) {
									baseline = baselineIter.next();
								} else {
									consumedAllBaselines = true;
								}
							}
						}
					}
					return entriesToBaselines;
				}
			}
		}
		return Collections.EMPTY_MAP;
	}

	private static class BaselineCacheEntry {
		Date date;
		List<Baseline> baselines;

		public BaselineCacheEntry(Date date, List<Baseline> baselines) {
			this.date = date;
			this.baselines = baselines;
		}
	}

	/**
	 * Queries all baselines of the project; on a service exception it logs and returns an
	 * immutable empty list, otherwise a new list sorted newest first.
	 */
	private static List<Baseline> getBaselines(Project project, Date latestDate) {
		QueryResults queryResults;
		try {
			queryResults = BaselineServiceClient.queryForBaselines(
					project.getUrl(), project.getRepository(), new RestMethodObject());
		} catch (Exception e) {
			RDMPlatform.log("com.ibm.rdm.repository.client", e); //$NON-NLS-1$
			return Collections.EMPTY_LIST;
		}
		
		List<Baseline> baselines = new ArrayList<Baseline>();		
		for (Result result : queryResults.getResults()) {
			baselines.add(Baseline.create(result));
		}
		Collections.sort(baselines);
		return baselines;
	}
}

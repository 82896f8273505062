/*
 * Fills the location part of a compact view for the resource named by the request URI. One query
 * to the JFS query endpoint returns the parent folder title and project URI. The project URI is
 * then matched against the project areas to get a name, and the resource's tags, taken from the
 * baseline when there is one, are sorted with public tags first. A single shared instance is used
 * and it holds no per-request state.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.common.tag.Tags;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.info.LocationDetails;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.tags.internal.TagServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;

public class LocationDataLoader extends DataLoader <LocationDetails> {
	
	private static Log logger = LogFactory.getLog(LocationDataLoader.class);
	
	/**
	 * The public static field and getInstance return the same object, so every caller shares this
	 * loader.
	 */
	public static LocationDataLoader instance = new LocationDataLoader();
	
	public static LocationDataLoader getInstance() {
		return instance;
	}
	
	private LocationDataLoader() {
		
	}
	
	@Override
	public LocationDetails load(IInternalHttpServiceExecutionContext context)
		throws Exception {
		LocationDetails locationDetails = new LocationDetails();
		// Holds the folder title at index 0 and the project URI at index 1. Both stay empty
		// strings when the query returns no rows.
		String[] folderTitleAndProjectUrl = getFolderTitleAndProjectUrl(context);
		locationDetails.setFolder(folderTitleAndProjectUrl[0]);
		String projectUrl = folderTitleAndProjectUrl[1];
		locationDetails.setProjectUrl(projectUrl);
		// An empty project URL matches no project area, so the name is left as an empty string.
		locationDetails.setProjectName(getProjectName(context, projectUrl));
		List<Tag> tags = getTagList(context);
		
		// public tags first, then by title
		Collections.sort(tags, new Comparator<Tag>(){

			// A public tag sorts before a private one, and private sorts after public. Any other
			// pair of scopes, including equal ones, is ordered by title, so private "A" against
			// public "Z" puts "Z" first, while two public tags order by title.
			public int compare(Tag t1, Tag t2) {
				Scope scope1 = t1.getScope();
				Scope scope2 = t2.getScope();
				if (scope1.equals(Scope.PUBLIC) && scope2.equals(Scope.PRIVATE))
					return -1;
				if (scope1.equals(Scope.PRIVATE) && scope2.equals(Scope.PUBLIC))
					return 1;
				else {
					return t1.getTitle().compareTo(t2.getTitle());
				}
				
			}
			
		});
		locationDetails.setTags(tags);
		return locationDetails;
	}

	/**
	 * Scans every project area without stopping early. If several share the URL, the last match
	 * wins; with no match the result is "".
	 */
	public String getProjectName(IInternalHttpServiceExecutionContext context, String projectUrl) throws Exception {
		String projectName = "";
		List<JFSProjectAreaResource> projects = context.getService(IProjectAreaService.class).getProjectAreas(context);
		for (JFSProjectAreaResource projectAreaResource : projects) {
			if (projectAreaResource.getUrl().equals(projectUrl)) {
				projectName = projectAreaResource.getName();
			}
		}
		return projectName;
	}
	
	public String[] getFolderTitleAndProjectUrl(IInternalHttpServiceExecutionContext context) throws IOException {
		
		// The URI is escaped so it can sit inside <...> in the query text without breaking it.
		String resourceURI = toIriRef(CompactRenderer.getBaseRequestURI(context));
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append(new StringBuilder("PREFIX rdf: <").append(XmlNamespaces.Rdf.getURL()).append(">\n").toString()); //$NON-NLS-1$
		queryBuilder.append(new StringBuilder("PREFIX jfs: <").append(XmlNamespaces.Jfs.getURL()).append(">\n").toString()); //$NON-NLS-1$
		queryBuilder.append(new StringBuilder("PREFIX dcTerms: <").append(XmlNamespaces.DcTerms.getURL()).append(">\n").toString()); //$NON-NLS-1$
		queryBuilder.append(new StringBuilder("PREFIX rrmNav: <").append(XmlNamespaces.RRMNavigation.getURL()).append(">\n").toString()); //$NON-NLS-1$
		// Both triple patterns must match, so a resource that lacks either a parent folder or a
		// resource context yields no rows, and both values stay empty.
		queryBuilder.append("SELECT ?folderTitle ?projectUri WHERE {\n"); //$NON-NLS-1$
		queryBuilder.append(new StringBuilder("\t<").append(resourceURI).append("> jfs:resourceContext ?projectUri .\n").toString());
		queryBuilder.append(new StringBuilder("\t<").append(resourceURI).append("> rrmNav:parent ?folderUri .\n").toString());
		queryBuilder.append("\t?folderUri dcTerms:title ?folderTitle .\n"); //$NON-NLS-1$
		queryBuilder.append("}"); //$NON-NLS-1$
		
		String queryString = queryBuilder.toString();
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
	
		String parentFolder = ""; //$NON-NLS-1$
		String projectUri = "";
		
		HttpResponse queryResponse = null;
		String baseline = CompactRenderer.getBaseline(context);
		
		try	{
			// The query goes to the JFS query URL for the request's baseline, and the incoming
			// request is passed along with it.
			queryResponse = httpClient.query(Config.getInstance().getJFSQueryUrl(context,baseline), queryString,context.getRequest());
	        InputStream contentStream = queryResponse.getEntity().getContent();	
	        QueryResultsParser qp = new QueryResultsParser(contentStream);
	        QueryResults queryResults = qp.getQueryResults();
	
	        // Only the first result row is read; any further rows are ignored.
	        if (queryResults!=null && queryResults.getResults().size() > 0) {
	            Binding folderTitleBinding = queryResults.getResults().get(0).getBindingByName("folderTitle"); //$NON-NLS-1$
	            parentFolder = folderTitleBinding.getLiteral().getContent();
	            Binding projectUrlBinding = queryResults.getResults().get(0).getBindingByName("projectUri");
	            projectUri = projectUrlBinding.getUri();
	        }
		} catch (Exception e) {
			logger.error(e);
			// Every failure, including parse errors, is logged and then rethrown as an IOException
			// that carries only the message.
			throw new IOException(e.getLocalizedMessage());
		}
		finally {
			try {
				// Runs even when the query threw and queryResponse is still null. Errors here are
				// only logged so they do not replace the result or the original exception.
				httpClient.finalizeResponse(queryResponse);
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return new String[]{parentFolder, projectUri};
	}

	/**
	 * Percent-encodes control characters, space and the characters <>"{}|^`\ as two uppercase hex
	 * digits, so a space becomes %20 and '<' becomes %3C. All other characters, including an
	 * existing '%', are copied unchanged.
	 */
	private static String toIriRef(String uri) {
		StringBuilder sb = new StringBuilder(uri.length());
		for (char c : uri.toCharArray()) {
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				sb.append('%').append(String.format("%02X", (int) c)); //$NON-NLS-1$
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public List<Tag> getTagList(
			IInternalHttpServiceExecutionContext context)
			throws Exception, IOException, URISyntaxException {
		//get the tags of the resource, in the baseline if there is one
		String baseline = CompactRenderer.getBaseline(context);
		String resourceURI = CompactRenderer.getBaseRequestURI(context);
		// With no baseline the current tags are fetched; otherwise the tags as they were in that
		// baseline. The returned string is then parsed as UTF-8.
		String tagString = baseline ==null?TagServiceUtil.doGetTagsForResource(resourceURI, context):TagServiceUtil.doGetTagsForResourceInBaseline(resourceURI, baseline, context);
		Tags tags = TagUtil.deserializeTags(new ByteArrayInputStream(tagString.getBytes(CharSet.Utf8.toString())));
		return tags.getTag();
	}
}

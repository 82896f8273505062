/*
 * Rewrites URLs found in migrated resource attributes so they point at the new server layout.
 * Project-area and user URLs become relative to a shared host or absolute on the target
 * repository, and each base part they replaced is counted; getSourceRepositoryBaseUri later picks
 * the most frequent base as the source server. Other URLs become a relative file path when they
 * are relative or self-referencing https links, and otherwise stay as they are. The
 * attribute-level fixUrl methods apply a string fixer to matching attributes and mark the resource
 * for update when a value changes.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.helpers.AttributesImpl;

public class UrlFixer {

	
	private static final String PROCESS_PROJECT_AREA_SEGEMNTS = "/process/project-areas/";
	private static final String USERS_SEGMENT = "/users/";
	private static final String JTS_PROJECT_PATTERN = "^(.+?)" +PROCESS_PROJECT_AREA_SEGEMNTS+"(.+?)$";
	private static final String JTS_USER_PATTERN = "^(.+?)" +USERS_SEGMENT +"(.+?)$";
	private static final java.util.regex.Pattern JTS_PROJECT_URI_PATTERN = java.util.regex.Pattern.compile(JTS_PROJECT_PATTERN);
	private static final java.util.regex.Pattern JTS_USER_URI_PATTERN = java.util.regex.Pattern.compile(JTS_USER_PATTERN);
	/**
	 * Splits off the first path segment: /rdm/resources/x gives groups rdm and resources/x.
	 */
	private static final java.util.regex.Pattern FILE_SEGEMNT_PATTERN = java.util.regex.Pattern.compile("^/(.+?)/(.+?)$");

	private final boolean frontingAndRepositoryServersCoLocated;
	private final String jazzContextRoot;
	private final String targetRepositoryBaseUri;
	private final String rrsContextRoot;
	/**
	 * Counts, per replaced base URI, how many URLs were rewritten; it keeps growing across calls
	 * and is read by getSourceRepositoryBaseUri.
	 */
	private final Map<String, Integer>baseUriCount = new HashMap<String, Integer>();
	
	public UrlFixer(boolean frontingAndRepositoryServersCoLocated, String jazzContextRoot, String targetRepositoryBaseUri, String rrsContextRoot) {
		this.frontingAndRepositoryServersCoLocated = frontingAndRepositoryServersCoLocated;
		this.jazzContextRoot = jazzContextRoot;
		this.targetRepositoryBaseUri = targetRepositoryBaseUri;
		this.rrsContextRoot = rrsContextRoot;
	}
	
	public String fixUrl(String rawUrl) {
		java.util.regex.Matcher projectMatch = JTS_PROJECT_URI_PATTERN.matcher(rawUrl);
		java.util.regex.Matcher userMatch = JTS_USER_URI_PATTERN.matcher(rawUrl);
		boolean isJts =     projectMatch.matches()
				|| userMatch.matches();
		if (isJts) {
			String matchedSegment = null;
			java.util.regex.Matcher matchedMatcher = null;
			// A URL matching both patterns is treated as a project-area URL.
			if (projectMatch.matches()) {
				matchedSegment = PROCESS_PROJECT_AREA_SEGEMNTS;
				matchedMatcher = projectMatch;
			} else {
				matchedSegment = USERS_SEGMENT;
				matchedMatcher = userMatch;
			}
			// With co-location and jazzContextRoot jts, the example above becomes
			// ../../jts/process/project-areas/_p1.
			StringBuilder fixedUrl = new StringBuilder();
			if (frontingAndRepositoryServersCoLocated) {
				// both co-located, we can use relative url
				fixedUrl.append("../../");
				fixedUrl.append(jazzContextRoot);
			} else {
 				// servers are not co-located, we have to append the absolute url of the target repository server
				fixedUrl.append(targetRepositoryBaseUri);
			}
			String baseUri = matchedMatcher.group(1);
			Integer count = baseUriCount.get(baseUri);
			if(count == null){
				count = new Integer(0);
			}
			baseUriCount.put(baseUri, new Integer(count.intValue() + 1));
			fixedUrl.append(matchedSegment);
			fixedUrl.append(matchedMatcher.group(2));
			return fixedUrl.toString();
		} else {
			// handle internal file references
			StringBuilder fileSegment = new StringBuilder();
			try {
				URI rdmUrl = new URI(rawUrl);
				// A relative URL keeps only its path; an absolute one is rewritten only when it is
				// https and its path starts with the RRS context root, otherwise it is returned
				// untouched.
				if (!rdmUrl.isAbsolute()) {
					fileSegment.append(rdmUrl.getPath());
				} else {
					// handle self-referencing URLs
					if ("https".equals(rdmUrl.getScheme())
							&& rdmUrl.getPath() != null
							&& rdmUrl.getPath().startsWith("/"+rrsContextRoot)) {
						fileSegment.append(rdmUrl.getPath());
					} else {
						return rawUrl;	
					}
				}

				if (rdmUrl.getQuery() != null) {
					fileSegment.append("?"+rdmUrl.getQuery());
				}

				if (rdmUrl.getFragment() != null) {
					fileSegment.append("#"+rdmUrl.getFragment());
				}
				
				String stringValue = fileSegment.toString();
				java.util.regex.Matcher matcher = FILE_SEGEMNT_PATTERN.matcher(stringValue);
				if (!matcher.matches()){
					return rawUrl;
				}
				// Drops the first segment: /rdm/resources/x?r=2 becomes ../resources/x?r=2. A path
				// without a leading slash or without a second segment does not match, and the raw
				// URL is returned.
				return "../"+matcher.group(2);

			} catch (URISyntaxException e) {
			}
			// Reached only when the URL could not be parsed, which leaves it unchanged.
			return rawUrl;	
		}
		
	}
	
	public String getSourceRepositoryBaseUri(){
		String originalbaseUri = null;
		int maxCount = 0;
		List<String> baseUriCandidates = new ArrayList<String>();
			// Only counted bases that do not start with .. and that parse as a java.net.URL become
			// candidates.
			for(String baseUri : baseUriCount.keySet()) {
				if (baseUri.startsWith("..")) {
					continue;
				}
				try {
					new URL(baseUri);
					baseUriCandidates.add(baseUri);
				} catch (MalformedURLException e) {
				}
			}
			for (String baseUri : baseUriCandidates) {
				// The target base is returned only when it is the sole candidate; alongside others
				// it is skipped. Among the rest the highest count wins, with ties going to
				// whichever the HashMap iteration reaches first, and no candidates gives null.
				if (baseUri.equals(targetRepositoryBaseUri) && baseUriCandidates.size() == 1){
					return targetRepositoryBaseUri;
				}
				if (baseUri.equals(targetRepositoryBaseUri) && baseUriCandidates.size() > 1){
					continue;
				}else {
					if (baseUriCount.get(baseUri) > maxCount){
						maxCount = baseUriCount.get(baseUri);
						originalbaseUri = baseUri;
					}
				}
			}
		return originalbaseUri;
	}

		/**
		 * Adapts this instance's string fixUrl to the delegate form used by the static method.
		 */
		public void fixUrl(BaseMigrationCommand.MigrationResource migrationResource, AttributesImpl attributes, String qName) {
			fixUrl(migrationResource, attributes, qName, new IURLFixerDelegate() {
				
				@Override
				public String fixUrl(String url) {
					return UrlFixer.this.fixUrl(url);
				}
			});;
		}
		
		public static void  fixUrl(BaseMigrationCommand.MigrationResource migrationResource, AttributesImpl attributes, String qName, IURLFixerDelegate urlFixer) {
			for (int i = 0; i < attributes.getLength(); i++){
				// Each attribute whose qName matches is rewritten at its own index; a null or
				// unchanged result leaves both the attribute and the action alone.
				if (qName.equals(attributes.getQName(i))){
					String value = attributes.getValue(qName);
					String fixedUrl = urlFixer.fixUrl(value);
					if (fixedUrl != null && !fixedUrl.equals(value)){
						attributes.setValue(i, fixedUrl);
						// Only a resource with no planned action is promoted to UPDATE; an action
						// already set is kept.
						if (migrationResource.getAction() == BaseMigrationCommand.MigrationResource.Action.NONE) {
							migrationResource.setAction(BaseMigrationCommand.MigrationResource.Action.UPDATE);
						}
					}
				}
			}
		}

		public interface IURLFixerDelegate {
			public String fixUrl(String url);
		}
}

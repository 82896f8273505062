package com.ibm.team.repository.service.tests.internal.urlmapping;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIEmbeddedURLItem;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IRepositoryItemURLRewriter;

/**
 * A test rewriter extension for the mapping service API
 */
public class RepositoryItemURLRewriterTestExtension implements IRepositoryItemURLRewriter<JPIEmbeddedURLItem> {
	
	// Markers for the URLs embedded in the text
	private static final String START_URL_MARKER = "START_URL"; //$NON-NLS-1$
	
	private static final String END_URL_MARKER = "END_URL"; //$NON-NLS-1$
	
	public RepositoryItemURLRewriterTestExtension() {
	}

	@Override
	public void rewriteItemOnFetch(IJPIMappingService mappingService, JPIEmbeddedURLItem item)
			throws TeamRepositoryException {
		String textWithEmbeddedUrls = item.getTextWithEmbeddedURLs();
		// Locate and extract the embedded JPI or URL
		String jpi = locateJPIOrURL(textWithEmbeddedUrls);
		if(jpi!=null) {
			String url = mappingService.jpiToUrl(jpi);
			// Text is replaced only when the mapping changes the value, so unmapped text is not
			// rewritten.
			if(!url.equals(jpi)) { // not the same url and jpi
				// replace swaps every occurrence of the JPI text in the whole string, including
				// any outside the markers.
				textWithEmbeddedUrls = textWithEmbeddedUrls.replace(jpi, url);
				item.setTextWithEmbeddedURLs(textWithEmbeddedUrls);
			}
		}
	}

	@Override
	public void rewriteItemOnSave(IJPIMappingService mappingService, JPIEmbeddedURLItem item)
			throws TeamRepositoryException {
		String textWithEmbeddedUrls = item.getTextWithEmbeddedURLs();
		// Locate and extract the embedded JPI or URL
		String url = locateJPIOrURL(textWithEmbeddedUrls);
		// Text without a well-formed marker pair is saved unchanged.
		if(url!=null) {
			String jpi = mappingService.urlToJpi(url);
			if(!jpi.equals(url)) { // not the same url and jpi
				// Saving turns the URL between the markers into its JPI; fetching reverses this,
				// so the text round-trips.
				textWithEmbeddedUrls = textWithEmbeddedUrls.replace(url, jpi);
				item.setTextWithEmbeddedURLs(textWithEmbeddedUrls);
			}
		}
	}
	
	/**
	 * Attempts to locate an embedded URL or JPI in the given text
	 * @param textWithEmbeddedUrls
	 * @return the embedded URL or JPI or <code>null</code>
	 */
	private String locateJPIOrURL(String textWithEmbeddedUrls) {
		// Only the first START and first END marker are used, so only one embedded value per text
		// is handled.
		String jpi = null;
		int startIndex = textWithEmbeddedUrls.indexOf(START_URL_MARKER);
		int endIndex = textWithEmbeddedUrls.indexOf(END_URL_MARKER);
		// An END marker placed before START gives null instead of throwing from substring.
		// Example: "aSTART_URLxEND_URL" yields "x".
		if(startIndex > -1 && endIndex > -1 && endIndex > startIndex) {
			// The value between the markers may be empty, which is not null, so it is still passed
			// to the mapping service.
			jpi = textWithEmbeddedUrls.substring(startIndex + START_URL_MARKER.length(), endIndex);
		}
		return jpi;
	}
	
}

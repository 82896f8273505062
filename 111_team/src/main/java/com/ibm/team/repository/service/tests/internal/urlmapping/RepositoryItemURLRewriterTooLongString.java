/*
 * Rewriter for JPISimpleItemTooLongString that converts the uriNoAnnotation field in both
 * directions. On save it stores the result of urlToJpi, and on fetch it stores the result of
 * jpiToUrl. A null field is left untouched in both directions, so neither mapping call ever
 * receives null.
 */
package com.ibm.team.repository.service.tests.internal.urlmapping;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItemTooLongString;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IRepositoryItemURLRewriter;

/**
 * A test rewriter extension for the mapping service API
 */
public class RepositoryItemURLRewriterTooLongString implements IRepositoryItemURLRewriter<JPISimpleItemTooLongString> {

	public RepositoryItemURLRewriterTooLongString() {
	}

	@Override
	public void rewriteItemOnFetch(IJPIMappingService mappingService, JPISimpleItemTooLongString item)
			throws TeamRepositoryException {
		String jpiSimpleItem = item.getUriNoAnnotation();
		if (jpiSimpleItem != null) {
			String urlSimpleItem = mappingService.jpiToUrl(jpiSimpleItem);
			item.setUriNoAnnotation(urlSimpleItem);
		}
	}

	@Override
	public void rewriteItemOnSave(IJPIMappingService mappingService, JPISimpleItemTooLongString item)
			throws TeamRepositoryException {
		String urlSimpleItem = item.getUriNoAnnotation();
		if (urlSimpleItem != null) {
			String jpiSimpleItem = mappingService.urlToJpi(urlSimpleItem);
			// The field is overwritten on every call, even when urlToJpi returns the same string.
			item.setUriNoAnnotation(jpiSimpleItem);
		}
	}

}

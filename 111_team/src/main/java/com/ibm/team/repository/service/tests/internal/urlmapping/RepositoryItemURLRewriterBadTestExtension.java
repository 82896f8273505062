/*
 * Rewriter for JPISimpleItemBadExtension items that never changes the item and instead throws
 * TeamRepositoryException when its uri carries a marker. On save it checks the raw uri for the
 * save marker. On fetch it first converts the uri with the mapping service's urlToJpi and checks
 * that result for the fetch marker.
 */
package com.ibm.team.repository.service.tests.internal.urlmapping;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItemBadExtension;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IRepositoryItemURLRewriter;

/**
 * A test rewriter extension for the mapping service API
 */
public class RepositoryItemURLRewriterBadTestExtension implements IRepositoryItemURLRewriter<JPISimpleItemBadExtension> {
	
	private static final String BAD_EXTENSION_EXCEPTION_STRING_SAVE = "ExceptionSave";   //$NON-NLS-1$
	
	private static final String BAD_EXTENSION_EXCEPTION_STRING_FETCH = "ExceptionFetch";   //$NON-NLS-1$
	
	public RepositoryItemURLRewriterBadTestExtension() {
	}

	@Override
	public void rewriteItemOnFetch(IJPIMappingService mappingService, JPISimpleItemBadExtension item)
			throws TeamRepositoryException {
		String jpi = mappingService.urlToJpi(item.getUri());
		// Matching is by substring, so the fetch fails only if the converted JPI still contains
		// the marker text.
		if(jpi.contains(BAD_EXTENSION_EXCEPTION_STRING_FETCH))
			throw new TeamRepositoryException("expected exception calling rewriteItemOnFetch"); //$NON-NLS-1$
	}

	@Override
	public void rewriteItemOnSave(IJPIMappingService mappingService, JPISimpleItemBadExtension item)
			throws TeamRepositoryException {
		// This check runs on the raw uri before any mapping, so the mapping service plays no part
		// in the save failure.
		if(item.getUri().contains(BAD_EXTENSION_EXCEPTION_STRING_SAVE))
			throw new TeamRepositoryException("expected exception calling rewriteItemOnSave"); //$NON-NLS-1$
	}
	
}

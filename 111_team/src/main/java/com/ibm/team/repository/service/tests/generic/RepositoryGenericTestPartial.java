/*
 * Narrows the generic partial test to the single namespace URI "com.ibm.team.repository" and,
 * through the factory override, supplies a GenericHelperPartial built from the five services it is
 * handed.
 */
package com.ibm.team.repository.service.tests.generic;

import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.util.HashSet;
import java.util.Set;

public class RepositoryGenericTestPartial extends GenericTestPartial{

	public RepositoryGenericTestPartial(String name) {
		super(name);
	}

	@Override
	protected Set getNsURIsToTest() {
		// A new set is built on every call, so a caller can change it without affecting later
		// results.
		Set nsURIs = new HashSet();
		nsURIs.add("com.ibm.team.repository");
		return nsURIs;
	}

	@Override
	protected GenericHelperPartial createGenericHelper(
			IUnlockedRepositoryItemService repo, ICounterService counterSvc,
			IQueryService query, IContentService content,
			IRepositoryImportService repoImport) {
		return new GenericHelperPartial(repo, counterSvc, query, content, repoImport);
	}
}

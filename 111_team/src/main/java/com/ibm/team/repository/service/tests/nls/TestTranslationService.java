/*
 * Service implementation for the translation tests. Both methods delegate to the inherited
 * AbstractService message lookup. getClientMessageFromTestBundle pins the bundle name to the test
 * bundle, the same name Messages reads locally.
 */
package com.ibm.team.repository.service.tests.nls;

import com.ibm.team.repository.service.AbstractService;

public class TestTranslationService extends AbstractService implements ITestTranslationService {

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.AbstractService#getClientMessage(java.lang.String, java.lang.String)
	 */
	@Override
	public String getClientMessage(String bundleName, String key) {
		// Delegates unchanged so the inherited lookup can be called through
		// ITestTranslationService.
		return super.getClientMessage(bundleName, key);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.tests.nls.ITestTranslationService#getClientMessageFromTestBundle(java.lang.String)
	 */
	@Override
	public String getClientMessageFromTestBundle(String key) {
		return getClientMessage("com.ibm.team.repository.service.tests.nls.TestTranslationMessages", key);
	}

}

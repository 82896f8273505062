/*
 * Remote service contract used by the tests to fetch translated client messages.
 */
package com.ibm.team.repository.service.tests.nls;

public interface ITestTranslationService {
	public String getClientMessageFromTestBundle(String key);

	public String getClientMessage(String bundleName, String key);
}

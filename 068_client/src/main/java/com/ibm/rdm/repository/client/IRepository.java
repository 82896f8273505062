/*
 * Repository abstraction whose only contract is returning its URL.
 */
package com.ibm.rdm.repository.client;

import java.net.URL;

public interface IRepository {
	URL getUrl();
}

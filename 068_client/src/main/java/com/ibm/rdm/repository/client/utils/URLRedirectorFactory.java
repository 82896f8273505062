/*
 * Factory contract that produces a URLRedirector for a given server URL.
 */
package com.ibm.rdm.repository.client.utils;

import java.net.URL;

public interface URLRedirectorFactory {

	public URLRedirector create(URL server);
}

/*
 * Supplies, for one resource URL, the Callable a crawler runs to produce that resource's status
 * message.
 */
package com.ibm.rdm.client.api.dataTools;

import com.ibm.rdm.client.api.Repository;

import java.util.concurrent.Callable;

public interface ICrawlerTaskBuilder {
	public Callable<String> getTask(final Repository repository, final String url);
}

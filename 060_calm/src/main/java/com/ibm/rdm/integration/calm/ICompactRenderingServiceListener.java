/*
 * Receives the results of CompactRenderingService fetches, one call per URI, on the fetching job's
 * thread.
 */
package com.ibm.rdm.integration.calm;

import com.ibm.rdm.fronting.server.common.xml.jfs.CompactRenderingDocument;

import java.net.URI;

public interface ICompactRenderingServiceListener {

	public void compactRenderingAvailable(URI uri,CompactRenderingDocument document);
	public void compactRenderingUnavailable(URI uri);
	
}

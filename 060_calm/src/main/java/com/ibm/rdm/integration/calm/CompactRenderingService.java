/*
 * Fetches compact renderings of remote CALM resources in background jobs and reports the results
 * to registered listeners. Requested URIs are grouped by the repository that serves them, and each
 * group gets one job. A cached rendering is reused only while a HEAD request confirms that its
 * ETag is unchanged; otherwise it is fetched again with GET. Listeners hear of each URI as
 * available or unavailable from the job's thread.
 */
package com.ibm.rdm.integration.calm;

import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.xml.jfs.CompactRenderingDocument;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CompactRenderingService {

	private static final String COMPACT_RENDERING_ACCEPT_HEADER = "application/x-jazz-compact-rendering";
	/**
	 * Passed as the capacity of the rendering cache.
	 */
	private static final int MAX_STORAGE_SIZE = 500;
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static CompactRenderingService instance;
	private Map<URI,CompactRenderingDocument> compactRenderings;
	private List<ICompactRenderingServiceListener> listeners;

	private CompactRenderingService(){
		// Both collections are wrapped as synchronized because jobs read and write the cache and
		// fire listeners from their own threads.
		this.compactRenderings = Collections.synchronizedMap(new LimitedSizeHashMap<URI,CompactRenderingDocument>(MAX_STORAGE_SIZE));
		this.listeners = Collections.synchronizedList(new LinkedList<ICompactRenderingServiceListener>());
	}

	public static CompactRenderingService getInstance(){
		if (instance == null){
			instance = new CompactRenderingService();
		}
		return instance;
	} 
	
	public void addListener(ICompactRenderingServiceListener listener){
		// The same listener is not registered twice.
		if (!this.listeners.contains(listener))
			this.listeners.add(listener);
	}
	
	public void removeListener(ICompactRenderingServiceListener listener){
		this.listeners.remove(listener);
	}
	
	private void notifyListeners(URI uri,CompactRenderingDocument document){
		// Iterates a copy, so a listener can add or remove listeners during the callback without a
		// ConcurrentModificationException.
		List<ICompactRenderingServiceListener> listeners = new LinkedList<ICompactRenderingServiceListener>(this.listeners);
		for(ICompactRenderingServiceListener listener:listeners){
			listener.compactRenderingAvailable(uri,document);
		}
	}

	private void notifyListeners(URI unavailableUri){
		List<ICompactRenderingServiceListener> listeners = new LinkedList<ICompactRenderingServiceListener>(this.listeners);
		for(ICompactRenderingServiceListener listener:listeners){
			listener.compactRenderingUnavailable(unavailableUri);
		}		
	}
	
	
	/**
	 * URIs with no reachable repository are dropped and no listener hears about them.
	 * CalmRepository objects are used as map keys, so each distinct repository gets exactly one
	 * job.
	 */
	public void fetchCompactRendering(OSLCLinkType linkType,URI... remoteUris){
		Map<CalmRepository, List<URI>> repoToRemoteUris = new HashMap<CalmRepository, List<URI>>();
		for (int i=0 ; i<remoteUris.length; i++ ) {
			URI remoteUri = remoteUris[i];
			// Can create and register a new repository connection on the caller's thread.
			CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(remoteUri,linkType);
			if (repo != null){
				List<URI> uris = repoToRemoteUris.get(repo);
				if (uris == null){
					uris = new LinkedList<URI>();
					repoToRemoteUris.put(repo, uris);
				}
				uris.add(remoteUri);
			}
		}
		for(CalmRepository repo:repoToRemoteUris.keySet()){
			CompactRenderingJob job = new CompactRenderingJob(repo,repoToRemoteUris.get(repo));
			job.schedule();
		}
	}
	
	private class CompactRenderingJob extends Job{

		private CalmRepository repository;
		private List<URI> remoteUris;
		
		public CompactRenderingJob(CalmRepository repository, List<URI> remoteUris) {
			super(CalmMessages.CalmOutgoingLinkFigure_RenderingLinkJobTitle);
			this.repository = repository;
			this.remoteUris = remoteUris;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			List<URI> unavailableUris = new LinkedList<URI>();
			for(URI uri:this.remoteUris){
				CompactRenderingDocument document = compactRenderings.get(uri);
				if (document != null){
					try {
						RestResponse response = this.repository.doHead(uri);
						// A missing response, a non-200 status, a missing ETag or a different ETag
						// all discard the cached copy so it is fetched again.
						if (response == null || response.getResponseCode() != HttpURLConnection.HTTP_OK || response.getETag() == null || (!response.getETag().equals(document.getETag())))
							document = null;
					} catch (IOException e) {
						RDMPlatform.log("com.ibm.rdm.integration.calm", e);
						document = null;
					}
				}
				if (document == null){
					RestResponse response = null;
					try {
						response = this.repository.doGet(uri, "Accept", COMPACT_RENDERING_ACCEPT_HEADER);
					} catch (IOException e) {
						RDMPlatform.log("com.ibm.rdm.integration.calm", e);
					}
					// The new rendering is cached with the response's ETag for later HEAD checks.
					if (response != null && response.getResponseCode() == HttpURLConnection.HTTP_OK){
						document = new CompactRenderingDocument(response.getStream(),response.getETag());
						compactRenderings.put(uri,document);
					} else
						unavailableUris.add(uri);
				}
				if (document != null)
					notifyListeners(uri,document);
			}
			for(URI uri:unavailableUris){
				notifyListeners(uri);
			}
			// Reports success even when URIs were unavailable; failures reach listeners only
			// through their callbacks.
			return Status.OK_STATUS;
		}
		
		
	}
	
}

/*
 * Keeps one shared list of CalmRepository connections and returns the connection whose URI best
 * matches a remote resource. When nothing matches, it creates a connection for the resource and
 * registers it. Every read and write of the list holds a lock on the list, so lookup, creation and
 * registration cannot interleave across threads.
 */
package com.ibm.rdm.integration.calm;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class CalmRepositoryRegistry {

	private static List<CalmRepository> repositories = new ArrayList<CalmRepository>();
	
	/**
	 * The URI must be absolute or IllegalArgumentException is thrown. Candidates are limited to
	 * registered repositories of the requested link type, and CalmUtil picks the closest one by
	 * scheme, host, port and shared path prefix.
	 */
	public static CalmRepository findRepositoryFor(URI completeUri,OSLCLinkType linkType){
		if (!completeUri.isAbsolute())
			throw new IllegalArgumentException("Uri has to be absolute");
		synchronized(repositories){
			List<URI> uris = new LinkedList<URI>();
			for(CalmRepository repository:repositories){
				if (repository.getLinkType().equals(linkType))
					uris.add(repository.getUri());
			}
			URI match = CalmUtil.getClosestMatchingURI(completeUri,uris);
			if (match != null){
				String matchStr = match.toString();
				for(CalmRepository repository:repositories){
					// The match is found by string form, so the first registered repository with
					// an equal URI string is returned.
					if (matchStr.equals(repository.getUri().toString())){
						return repository;
					}
				}	
			}
			CalmRepository repository = null;
			try {
				// With no match, a repository is built on the full resource URI. A
				// CalmConnectionException is logged at INFO level, and then null is returned and
				// nothing is registered.
				switch(linkType){
				case ImplementedBy:
					repository = new CMCalmRepository(completeUri);
					break;
				case ValidatedBy:
					repository = new QMCalmRepository(completeUri);
					break; 
				default:
					throw new RuntimeException("No CalmRepository for link type: "+linkType);
				}
			} catch (CalmConnectionException e) {
				RDMPlatform.log("com.ibm.rdm.integration.calm", "CalmRepository not be created for: "+completeUri, null,IStatus.INFO);
			}
			if (repository != null)
				register(repository);
			
			return repository;
		}
	}
	
	public static List<CalmRepository> getRepositories(){
		synchronized(repositories){
			// Returns a copy, so callers can iterate it without holding the lock.
			return new ArrayList<CalmRepository>(repositories);
		}
	}
	
	/**
	 * Appends the repository and does not check for duplicates.
	 */
	public static void register(CalmRepository repository){
		synchronized(repositories){
			repositories.add(repository);
		}
		
	}
}

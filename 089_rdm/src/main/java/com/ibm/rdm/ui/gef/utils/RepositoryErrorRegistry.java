package com.ibm.rdm.ui.gef.utils;

import com.ibm.rdm.repository.client.Repository;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Tracks when errors occur on particular repositories.
 */
public class RepositoryErrorRegistry {
	
	public static class RepositoryError {
		
		public long timestamp;
		public Throwable exception;
		
		public RepositoryError(long timestamp, Throwable e) {
			this.timestamp = timestamp;
			this.exception = e;
		}	
	}
	

	public static RepositoryErrorRegistry INSTANCE = new RepositoryErrorRegistry();
	
	/**
	 * Identity keys: two equal but distinct Repository instances are tracked separately.
	 */
	private Map<Repository, RepositoryError> errors = new IdentityHashMap<Repository, RepositoryError>();

	private RepositoryErrorRegistry() {}
	
	
	public synchronized void errorReported(Repository repo, Throwable e) {		
		// Keeps only the most recent error per repository, replacing the earlier one.
		errors.put(repo, new RepositoryError(System.currentTimeMillis(), e));
	}
	
	/**
	 * @param repository repository to check for error
	 * @param timestamp timestamp to check
	 * @return error if an exception occurred at or after the specified
	 * timestamp
	 */
	public synchronized RepositoryError getErrorSince(Repository repository, long timestamp) {
		RepositoryError repositoryError = errors.get(repository);
		// The comparison is inclusive, so an error recorded at exactly the given timestamp is
		// returned.
		if (repositoryError == null || repositoryError.timestamp < timestamp) {
			return null;
		}
		return repositoryError;
	}
}

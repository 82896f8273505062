package com.ibm.rdm.ui.repository;

import com.ibm.rdm.repository.client.Repository;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * This class keeps track of recent repository errors so that other components
 * may know if an error occurred since some timestamp and then notify the user of 
 * the error. 
 */
public class RepositoryErrorRegistry {
    
    public static class RepositoryError {
        public long timestamp;
        public Exception exception;
        
        public RepositoryError(long timestamp, Exception exception) {
            this.timestamp = timestamp;
            this.exception = exception;
        }
    }

    
    public static RepositoryErrorRegistry INSTANCE = new RepositoryErrorRegistry();
    
    /**
     * Keyed by identity, so two distinct Repository objects never share an entry even if equals()
     * says they match; only the latest error per repository is kept.
     */
    private Map<Repository, RepositoryError> errors = new IdentityHashMap<Repository, RepositoryError>();
    
    private RepositoryErrorRegistry() {
    }

    /**
     * Reports that a repository has encountered an error. This can be optionally
     * called if a component catches an exception while working with the repository.
     * 
     * @param repo
     * @param e
     */
    public synchronized void errorReported(Repository repo, Exception e) {
        // A later report for the same repository replaces the earlier one, so older errors are
        // lost.
        errors.put(repo, new RepositoryError(System.currentTimeMillis(), e));
    }
    
    /**
     * Returns a repository error if one has occurred since timestamp, otherwise
     * returns null.
     * @param repository
     * @param timestamp
     * @return {@link RepositoryError} or null
     */
    public synchronized RepositoryError getErrorSince(Repository repository, long timestamp) {
        RepositoryError repositoryError = errors.get(repository);
        // The bound is inclusive: an error stamped exactly at the given timestamp still counts.
        if (repositoryError != null && repositoryError.timestamp >= timestamp) {
            return repositoryError;
        }
        return null;
    }
}

/*
 * Describes one change to a repository list, pairing a Type (added, removed or changed) with the
 * affected repository; the constructor is private, so events come only from the three static
 * factories.
 */
package com.ibm.rdm.repository.client.utils;

import com.ibm.rdm.repository.client.Repository;

public class RepositoryListEvent {
	
	public enum Type {
		Repository_Added,
		Repository_Removed,
		Repository_Changed
	}

	/**
	 * Public and not final, so any listener receiving the event can read or reassign these fields
	 * directly.
	 */
	public Type type;
	public Repository repository;

	private RepositoryListEvent(Type type, Repository r) {
		this.type = type;
		this.repository = r;
	}

	public static RepositoryListEvent newRepositoryAddedEvent(Repository r) {
		return new RepositoryListEvent(Type.Repository_Added, r);
	}

	public static RepositoryListEvent newRepositoryRemovedEvent(Repository r) {
		return new RepositoryListEvent(Type.Repository_Removed, r);
	}
	
	public static RepositoryListEvent newRepositoryChangedEvent(Repository r) {
		return new RepositoryListEvent(Type.Repository_Changed, r);
	}
}

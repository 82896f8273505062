/*
 * Stand-in for the storage server's data-migration client (com.ibm.team.jfs.app.migration): the
 * callback that a data migration hands every revision of a storage area to.
 */
package com.ibm.team.jfs.app.migration;

import org.apache.http.HttpResponse;

public interface IDataMigrationTransformer {

	/**
	 * Called once per revision, oldest revision of a resource first.
	 * @param response the storage server's answer to the GET of the revision (its body is buffered)
	 */
	void process(HttpResponse response, RevisionInfo revisionInfo) throws Exception;

	/**
	 * What the storage server says about one revision of a resource.
	 */
	public static class RevisionInfo {
		public final String storageAreaName;
		public final String resourceUrl;
		public final String revisionUrl;
		public final String revisionId;
		public final String contentType;
		public final String creator;
		public final String created;
		public final String contributor;
		public final String modified;
		public final String owningContext;
		public final boolean isArchived;
		public final boolean isCurrent;
		/** The number of resources in the storage area being migrated. */
		public final int totalResources;
		/** The position (from 1) of this revision's resource among them. */
		public final int currentResource;

		public RevisionInfo(String storageAreaName, String resourceUrl, String revisionUrl, String revisionId,
				String contentType, String creator, String created, String contributor, String modified,
				String owningContext, boolean isArchived, boolean isCurrent, int totalResources, int currentResource) {
			this.storageAreaName = storageAreaName;
			this.resourceUrl = resourceUrl;
			this.revisionUrl = revisionUrl;
			this.revisionId = revisionId;
			this.contentType = contentType;
			this.creator = creator;
			this.created = created;
			this.contributor = contributor;
			this.modified = modified;
			this.owningContext = owningContext;
			this.isArchived = isArchived;
			this.isCurrent = isCurrent;
			this.totalResources = totalResources;
			this.currentResource = currentResource;
		}
	}
}

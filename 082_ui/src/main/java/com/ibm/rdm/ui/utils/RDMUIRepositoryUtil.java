/*
 * Resets a repository and then clears the user, user-image, folder and private tag caches kept for
 * it, so later lookups reload them.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.tag.util.TagUtil;

public class RDMUIRepositoryUtil {
	
	public static void resetRepository(Repository repo) {
	    repo.reset();
		RepositoryUtil.getInstance().clearUserCache(repo);
		UserImageUtil.INSTANCE.clearImagesForRepository(repo);
		FolderUtil.clearCachesFor(repo);
		TagUtil.getInstance().clearPrivateCacheFor(repo.getJFSRepository());
	}
}
